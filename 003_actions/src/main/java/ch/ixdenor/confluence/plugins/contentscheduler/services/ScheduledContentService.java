package ch.ixdenor.confluence.plugins.contentscheduler.services;

import ch.ixdenor.confluence.plugins.contentscheduler.dao.ScheduledContent;
import ch.ixdenor.confluence.plugins.contentscheduler.rest.ContentStatus;
import ch.ixdenor.confluence.plugins.contentscheduler.shadowspace.SchedulerShadowService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Schedule entries on Active Objects, one per page or blog post, keyed by its content id.
 */
public class ScheduledContentService {

    private static final String VIEW_SPACE_PERMISSION = "VIEWSPACE";

    private final ActiveObjects ao;

    private final PageManager pageManager;

    private final SpaceManager spaceManager;

    private final SpacePermissionManager spacePermissionManager;

    private final SchedulerShadowService schedulerShadowService;

    public ScheduledContentService(ActiveObjects ao, PageManager pageManager, SpaceManager spaceManager,
            SpacePermissionManager spacePermissionManager, SchedulerShadowService schedulerShadowService) {
        this.ao = ao;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.spacePermissionManager = spacePermissionManager;
        this.schedulerShadowService = schedulerShadowService;
    }

    /**
     * @return The entry of the content, or null if it has none
     */
    public ScheduledContent getScheduledContent(Long contentId) {
        ScheduledContent[] found = ao.find(ScheduledContent.class, Query.select().where("CONTENT_ID = ?", contentId));
        return found.length > 0 ? found[0] : null;
    }

    public List<ScheduledContent> getAllScheduledContent() {
        return Arrays.asList(ao.find(ScheduledContent.class, Query.select().order("ID ASC")));
    }

    /**
     * The entries whose page the user may view.
     */
    public List<ScheduledContent> getAccessibleScheduledContentForUser(ConfluenceUser user) {
        return mayView(user, getAllScheduledContent());
    }

    /**
     * The entries whose target is the space and whose page the user may view.
     */
    public List<ScheduledContent> getScheduledContentOfSpace(ConfluenceUser user, Space space) {
        return mayView(user, Arrays.asList(ao.find(ScheduledContent.class,
                Query.select().where("TARGET_SPACE_KEY = ?", space.getKey()).order("ID ASC"))));
    }

    /**
     * Entries recorded under the draft id move to the content id.
     */
    public void updateLegacyScheduledContentDraftId(long draftId, long contentId) {
        ao.executeInTransaction(() -> {
            for (ScheduledContent entry : ao.find(ScheduledContent.class, Query.select().where("CONTENT_ID = ?", draftId))) {
                entry.setContentId(contentId);
                entry.save();
            }
            return null;
        });
    }

    /**
     * Records the page as not live with its space as target, then moves it into the shadow space.
     */
    public void moveToShadowSpace(AbstractPage page) {
        String notLive = ContentStatus.SCHEDULED.name();
        ao.executeInTransaction(() -> {
            ScheduledContent entry = getScheduledContent(page.getId());
            if (entry == null) {
                entry = ao.create(ScheduledContent.class,
                        new DBParam("CONTENT_ID", page.getId()),
                        new DBParam("CONTENT_STATUS", notLive));
            }
            entry.setContentStatus(notLive);
            entry.setTargetSpaceKey(page.getSpaceKey());
            entry.save();
            return entry;
        });
        page.setSpace(schedulerShadowService.getSpace());
        pageManager.saveContentEntity(page);
    }

    /**
     * A page waiting in the shadow space is viewed where it gets published, so the user needs view
     * permission on the entry's target space; an entry whose page is gone is left out.
     */
    private List<ScheduledContent> mayView(ConfluenceUser user, List<ScheduledContent> entries) {
        return entries.stream()
                .filter(entry -> pageManager.getAbstractPage(entry.getContentId()) != null
                        && spacePermissionManager.hasPermission(VIEW_SPACE_PERMISSION,
                                spaceManager.getSpace(entry.getTargetSpaceKey()), user))
                .collect(Collectors.toList());
    }
}
