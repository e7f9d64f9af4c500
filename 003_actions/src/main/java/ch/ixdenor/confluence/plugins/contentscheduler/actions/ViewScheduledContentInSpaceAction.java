/*
 * Lists the scheduled content of one space. The framework requires a space and view permission on
 * it before the action runs. With a valid license the service returns the records of this space
 * that the user may access, and each becomes a ScheduledContent DTO. Otherwise the list stays null
 * and SUCCESS is still returned. isPermitted gives the view a stricter check, and the breadcrumb
 * places the page under space administration.
 */
package ch.ixdenor.confluence.plugins.contentscheduler.actions;

import ch.ixdenor.atlassian.plugins.administration.api.license.LicenseStatus;
import ch.ixdenor.confluence.plugins.contentscheduler.dto.ScheduledContent;
import ch.ixdenor.confluence.plugins.contentscheduler.manager.UtilManager;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ScheduledContentService;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ShortUrlService;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbAware;
import com.atlassian.confluence.util.breadcrumbs.SpaceAdminActionBreadcrumb;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.struts.xsrf.SimpleXsrfTokenGenerator;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * Action listing the scheduled content of a space.
 *
 */
public class ViewScheduledContentInSpaceAction extends AbstractSpaceAction implements SpaceAware, BreadcrumbAware {

    /**
     * Null until viewScheduledContentInSpace runs with a valid license.
     */
    @Getter
    public List<ScheduledContent> scheduledContents;

    @Setter
    private ScheduledContentService scheduledContentService;

    @Setter
    private ShortUrlService shortUrlService;

    @Setter
    private UtilManager utilManager;

    @Setter
    private PageManager pageManager;

    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String viewScheduledContentInSpace() {
        if (utilManager.getLicenseStatus().isValidLicense()) {
            // The space comes from the space-aware base action and the user is passed on, so the
            // service can limit the result to both.
            scheduledContents = scheduledContentService.getScheduledContentOfSpace(getAuthenticatedUser(), this.space)
                    .stream()
                    .map(dao -> new ScheduledContent(dao, pageManager))
                    .collect(Collectors.toList());
        }
        // SUCCESS even without a valid license, leaving the list null for the view to handle.
        return SUCCESS;
    }

    /**
     * Get the short Url of a scheduled content item.
     * @param draftId The id of the draft of the scheduled content item.
     * @return The short Url of the scheduled content item.
     */
    public String getShortUrlOfCeo(long draftId) {
        // Uses the draft id as the lookup key for the short URL.
        return shortUrlService.getShortUrl(draftId);
    }

    public LicenseStatus getLicenseStatus() {
        return utilManager.getLicenseStatus();
    }

    @Override
    public Breadcrumb getBreadcrumb() {
        // Places the page in the space administration trail of this space.
        return new SpaceAdminActionBreadcrumb(this, space);
    }

    @Override
    public boolean isSpaceRequired() {
        // A request without a space is not handled by this action.
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        // Only users who can view the space reach the action method.
        return true;
    }

    /**
     * Check if the user has permission to access this page.
     * @return true if the user has permissions
     */
    public boolean isPermitted() {
        // Stricter than view permission: true only when the current user holds SETSPACEPERMISSIONS
        // in this space. Nothing in this class enforces it, so the result is for the view to use.
        return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, getAuthenticatedUser());
    }

    public String getAtlToken() {
        // Token for XSRF-protected follow-up requests, generated from the active request on every
        // call.
        return new SimpleXsrfTokenGenerator().generateToken(getActiveRequest());
    }

    public String getBaseUrl() {
        // Base URL from the global settings, used by the view for absolute links.
        return getGlobalSettings().getBaseUrl();
    }
}
