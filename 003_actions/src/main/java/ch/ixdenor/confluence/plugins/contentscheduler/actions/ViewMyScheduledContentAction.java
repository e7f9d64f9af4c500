/*
 * Lists the scheduled content that the logged-in user may access, as part of the user profile
 * area. With a valid license, the service filters records by the authenticated user and each
 * record is wrapped in a ScheduledContent DTO. With an invalid license the list is set to empty
 * instead. The other getters give the view short URLs by draft id, license status, an XSRF token
 * and the base URL.
 */
package ch.ixdenor.confluence.plugins.contentscheduler.actions;

import ch.ixdenor.atlassian.plugins.administration.api.license.LicenseStatus;
import ch.ixdenor.confluence.plugins.contentscheduler.dto.ScheduledContent;
import ch.ixdenor.confluence.plugins.contentscheduler.manager.UtilManager;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ScheduledContentService;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ShortUrlService;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.struts.xsrf.SimpleXsrfTokenGenerator;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * Action listing the scheduled content accessible to the current user.
 *
 */
public class ViewMyScheduledContentAction extends AbstractUserProfileAction {

    /**
     * Filled by viewMyScheduledContent; before that call it is null.
     */
    @Getter
    public List<ScheduledContent> scheduledContents;

    @Setter
    private ScheduledContentService scheduledContentService;

    @Setter
    private ShortUrlService shortUrlService;

    @Setter
    private UtilManager utilManager;

    /**
     * Unlike the other services it can also be read through a getter; ComponentImport marks it as
     * a component imported from the host application.
     */
    @Getter
    @Setter
    @ComponentImport
    private PageManager pageManager;

    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String viewMyScheduledContent() {
        if (utilManager.getLicenseStatus().isValidLicense()) {
            // Access filtering is done by the service from the authenticated user; this action
            // does no further permission check on the items.
            scheduledContents = scheduledContentService.getAccessibleScheduledContentForUser(getAuthenticatedUser())
                    .stream()
                    .map(dao -> new ScheduledContent(dao, pageManager))
                    .collect(Collectors.toList());
        } else {
            // Unlike the all-content and space views, an invalid license yields an empty list, not
            // null, so the view can iterate without a null check.
            scheduledContents = new LinkedList<>();
        }
        return SUCCESS;
    }

    /**
     * Get the short Url of a scheduled content item.
     * @param draftId The id of the draft of the scheduled content item.
     * @return The short Url of the scheduled content item.
     */
    public String getShortUrlOfCeo(long draftId) {
        // Takes the draft id, the same id scheduled records are keyed by after creation.
        return shortUrlService.getShortUrl(draftId);
    }

    public LicenseStatus getLicenseStatus() {
        return utilManager.getLicenseStatus();
    }

    public String getAtlToken() {
        // A fresh generator is made per call and the token is built from the current request.
        return new SimpleXsrfTokenGenerator().generateToken(getActiveRequest());
    }

    public String getBaseUrl() {
        return getGlobalSettings().getBaseUrl();
    }
}
