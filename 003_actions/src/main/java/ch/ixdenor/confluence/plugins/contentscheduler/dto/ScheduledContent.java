package ch.ixdenor.confluence.plugins.contentscheduler.dto;

import ch.ixdenor.confluence.plugins.contentscheduler.rest.ContentStatus;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;

import lombok.Getter;

/**
 * A row of the scheduled content screens: the page (null if it is gone), its status and its target space.
 */
@Getter
public class ScheduledContent {

    private final AbstractPage page;

    private final ContentStatus contentStatus;

    private final String targetSpaceKey;

    public ScheduledContent(ch.ixdenor.confluence.plugins.contentscheduler.dao.ScheduledContent dao, PageManager pageManager) {
        this.page = pageManager.getAbstractPage(dao.getContentId());
        this.contentStatus = ContentStatus.valueOf(dao.getContentStatus());
        this.targetSpaceKey = dao.getTargetSpaceKey();
    }
}
