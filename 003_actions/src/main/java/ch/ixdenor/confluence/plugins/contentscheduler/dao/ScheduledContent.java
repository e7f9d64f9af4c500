package ch.ixdenor.confluence.plugins.contentscheduler.dao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Table SCHEDULED_CONTENT: one schedule entry per page or blog post.
 */
@Preload
@Table("SCHEDULED_CONTENT")
public interface ScheduledContent extends Entity {

    /**
     * @return The id of the page or blog post
     */
    @NotNull
    long getContentId();
    void setContentId(long contentId);

    /**
     * @return The name of a ContentStatus constant
     */
    @NotNull
    String getContentStatus();
    void setContentStatus(String contentStatus);

    /**
     * @return The key of the space the content is published in
     */
    String getTargetSpaceKey();
    void setTargetSpaceKey(String targetSpaceKey);
}
