package ch.ixdenor.confluence.plugins.congrats.manager;

import ch.ixdenor.confluence.plugins.congrats.rest.model.DateResourceModel;
import ch.ixdenor.confluence.plugins.congrats.utils.Utilities;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.enums.EnumConverter;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * The cache manager to store congratulations information.
 * 
 * 
 */
public class CongratsCacheManager {

  /** The cache name constant. */
  private static final String CACHE_NAME_CONGRATS_DATA = CongratsCacheManager.class.getName() + ".cache.congratsData";

  /** The logger. */
  private final Logger logger = Logger.getLogger(this.getClass());

  /** The cache manager. */
  private final CacheManager cacheManager;

  /** The cache to store information. */
  private final Cache cache;

  /** The XStream instance to convert objects to XML. */
  private XStream xStream;

  /**
   * the constructor.
   * 
   * @param cacheManager the cache manager
   */
  public CongratsCacheManager(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
    // Entries surviving from an earlier instance are dropped, so every read starts from an empty
    // cache.
    this.cache = this.cacheManager.getCache(CACHE_NAME_CONGRATS_DATA);
    this.cache.removeAll();
    this.xStream = new XStream();
    // Uses this class's loader so the model classes can be resolved when XML is read back.
    this.xStream.setClassLoader(this.getClass().getClassLoader());
    this.xStream.registerConverter(new EnumConverter());
  }

  /**
   * Gets the list of congrats information from the cache with the given key.
   * 
   * @param key the cache key
   * @return the list
   */
  public List<DateResourceModel> getListFromCache(String key) {
    List<DateResourceModel> list = null;

    Object cachedObject = cache.get(key);
    // Returns null on a miss, on a non-string entry, or on XML that fails to parse. Parse errors
    // are only logged.
    if (cachedObject != null && cachedObject instanceof String) {
      String cachedString = (String) cachedObject;
      try {
        list = (List<DateResourceModel>) xStream.fromXML(cachedString);
      } catch (Exception ex) {
        logger.error(ex.getMessage());
      }
    }
    return list;
  }

  /**
   * Sets the given congrats information with the given cache key.
   * 
   * @param key the cache key
   * @param congratsList the congrats information
   */
  public void setCache(String key, List<DateResourceModel> congratsList) {
    try {
      // The list is stored as an XML string, not as objects. A serialization failure is only
      // logged, and nothing is cached.
      String xmlCacheList = xStream.toXML(congratsList);
      cache.put(key, xmlCacheList);
    } catch (Exception ex) {
      logger.error(ex.getMessage());
    }
  }

  /**
   * Builds the cache key.
   * 
   * @param start the date start
   * @param end the date end
   * @param userTimeZone the user time zone
   * @param maxEntries the max entries
   * @param events the events
   * @return the cache key
   */
  public static String buildCacheKey(Date start, Date end, TimeZone userTimeZone, Integer maxEntries, String events) {
    // The key is formatted start + end + max + events with no separators. Because both dates use
    // the user's zone, the same instants can give different keys for users in different zones.
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(Utilities.formatDate(start, userTimeZone));
    stringBuilder.append(Utilities.formatDate(end, userTimeZone));
    stringBuilder.append(maxEntries);
    stringBuilder.append(events);
    return stringBuilder.toString();
  }

  /**
   * Invalidate cache.
   */
  public void invalidateCache() {
    cache.removeAll();
  }
}
