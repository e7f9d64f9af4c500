package ch.ixdenor.confluence.plugins.contentscheduler.services;

import ch.ixdenor.confluence.plugins.contentscheduler.dao.ShortUrl;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Short URL codes of content. A code is recorded when first given, so only given codes resolve.
 */
public class ShortUrlService {

    private final ActiveObjects ao;

    public ShortUrlService(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * The code of the content's short URL: the content id in base 36, the same on each call.
     */
    public String getShortUrl(long contentId) {
        return ao.executeInTransaction(() -> {
            ShortUrl[] found = ao.find(ShortUrl.class, Query.select().where("CONTENT_ID = ?", contentId));
            if (found.length > 0) {
                return found[0].getCode();
            }
            String code = Long.toString(contentId, Character.MAX_RADIX);
            ao.create(ShortUrl.class, new DBParam("CONTENT_ID", contentId), new DBParam("CODE", code));
            return code;
        });
    }

    /**
     * The content id of a code, or null for a code never given.
     */
    public Long getContentId(String code) {
        ShortUrl[] found = ao.find(ShortUrl.class, Query.select().where("CODE = ?", code));
        return found.length > 0 ? found[0].getContentId() : null;
    }
}
