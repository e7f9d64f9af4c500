package ch.ixdenor.confluence.plugins.contentscheduler.dao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Table SHORT_URL: the short URL code given out for a content id.
 */
@Preload
@Table("SHORT_URL")
public interface ShortUrl extends Entity {

    @NotNull
    long getContentId();
    void setContentId(long contentId);

    @NotNull
    String getCode();
    void setCode(String code);
}
