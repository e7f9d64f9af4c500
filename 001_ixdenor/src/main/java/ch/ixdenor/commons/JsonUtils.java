/*
 * Flattens a Gson object tree into a flat map of string values, and fetches and parses a JSON
 * object from a URL with optional HTTP basic authentication. The public flattening call starts the
 * two private overloads, which call each other: the object overload walks entries and the element
 * overload descends into objects and arrays or stores a primitive. The fetch method reads the
 * whole response body into memory, parses it, and returns null when an I/O error occurs.
 */
package ch.ixdenor.commons;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;

public class JsonUtils {

  public static Map<String, String> parseJsonToMap(JsonObject json) {
    return parseJsonToMap(json, new HashMap<>(), null);
  }

  /**
   * Every level writes into the one map passed in, so a later entry with the same flattened key
   * overwrites an earlier one.
   */
  private static Map<String, String> parseJsonToMap(JsonObject json, Map<String, String> map, String prefix) {
    Iterator<Map.Entry<String, JsonElement>> entries = json.entrySet().iterator();
    while(entries.hasNext()) {
      Map.Entry<String, JsonElement> entry = entries.next();
      parseJsonToMap(entry.getKey(), entry.getValue(), map, prefix);
    }

    return map;
  }

  /**
   * Only the immediate parent key becomes the prefix, not the full path: {"a":{"b":{"c":1}}} gives
   * "bC"="1", and {"tags":["x","y"]} gives "tags0"="x" and "tags1"="y". JSON nulls are skipped.
   */
  private static Map<String, String> parseJsonToMap(String key, JsonElement element, Map<String, String> map, String prefix) {
    if(element.isJsonObject()) {
      parseJsonToMap(element.getAsJsonObject(), map, key);
    } else if(element.isJsonArray()) {
      JsonArray asJsonArray = element.getAsJsonArray();
      for(int i = 0; i < asJsonArray.size(); i++) {
        JsonElement arrayElem = asJsonArray.get(i);
        parseJsonToMap(i + "", arrayElem, map, key);
      }
    } else if(!element.isJsonNull()) {
      if(prefix != null) {
        map.put(prefix + WordUtils.capitalize(key), element.getAsString());
      } else {
        map.put(key, element.getAsString());
      }
    }

    return map;
  }

  public static JsonObject getJsonFromUrl(String urlString, String username, String password) {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      URL url = new URL(urlString);
      URLConnection uc = url.openConnection();
      
      // The header is added only when both username and password are non-blank; otherwise the
      // request goes without credentials.
      if(StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
        //setting basic auth
        String userpass = username + ":" + password;
        // Any line breaks are removed from the encoded text so that the header value stays on one
        // line.
        String basicAuth = "Basic " + new String(new Base64().encode(userpass.getBytes())).replaceAll("\n", "");
        uc.setRequestProperty("Authorization", basicAuth);
      }
      
      try (InputStream in = uc.getInputStream()) {
        IOUtils.copy(in, output);
      }

      JsonParser jsonParser = new JsonParser();
      // Only IOException is caught, so malformed JSON or a body that is not a JSON object surfaces
      // as a runtime exception instead of null.
      return jsonParser.parse(output.toString()).getAsJsonObject();
    } catch(IOException e) {
      Logger logger = Logger.getLogger(JsonUtils.class.getCanonicalName());
      logger.error("Error parsing the content of " + urlString, e);

      return null;
    }
  }

}
