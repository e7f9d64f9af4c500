/*
 * Builds the list of all scheduled content for display, plus helper getters for the view. With a
 * valid license, every record from the service is wrapped in a ScheduledContent DTO built with the
 * page manager. With an invalid license the list is not set, stays null, and SUCCESS is still
 * returned. The view also reads read-only mode, short URLs by content id, license status, an XSRF
 * token for the active request and the base URL.
 */
package ch.ixdenor.confluence.plugins.contentscheduler.actions;

import ch.ixdenor.atlassian.plugins.administration.api.license.LicenseStatus;
import ch.ixdenor.confluence.plugins.contentscheduler.dto.ScheduledContent;
import ch.ixdenor.confluence.plugins.contentscheduler.manager.UtilManager;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ScheduledContentService;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ShortUrlService;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.struts.xsrf.SimpleXsrfTokenGenerator;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

public class ViewAllScheduledContentAction extends ConfluenceActionSupport {

    /**
     * Null until viewAllScheduledContent runs with a valid license.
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
    private AccessModeCompatService accessModeCompatService;

    @Setter
    private PageManager pageManager;

    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String viewAllScheduledContent() {
        if (utilManager.getLicenseStatus().isValidLicense()) {
            // Each stored record becomes one DTO, in the order the service returns them; the page
            // manager is passed in so the DTO can look up page data.
            scheduledContents = scheduledContentService.getAllScheduledContent()
                    .stream()
                    .map(dao -> new ScheduledContent(dao, pageManager))
                    .collect(Collectors.toList());
        }
        // SUCCESS is returned whatever the license status, so the view must handle a null list.
        return SUCCESS;
    }

    public boolean isReadOnlyMode() {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    /**
     * Looks up the short URL the service keeps for the given content id.
     */
    public String getShortUrlOfCeo(long ceoId) {
        return shortUrlService.getShortUrl(ceoId);
    }

    public LicenseStatus getLicenseStatus() {
        return utilManager.getLicenseStatus();
    }

    public String getAtlToken() {
        // Creates a new generator on each call; the token is tied to the active request.
        return new SimpleXsrfTokenGenerator().generateToken(getActiveRequest());
    }

    public String getBaseUrl() {
        return getGlobalSettings().getBaseUrl();
    }
}
