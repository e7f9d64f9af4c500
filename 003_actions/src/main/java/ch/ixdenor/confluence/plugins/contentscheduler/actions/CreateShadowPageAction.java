/*
 * Adds a schedule step to normal page creation. doSchedule runs the inherited add and, only on
 * SUCCESS, switches scheduled content records from the draft id to the saved page's id. It then
 * moves the page into the shadow space. validate rejects the request when the current space is the
 * shadow space itself.
 */
package ch.ixdenor.confluence.plugins.contentscheduler.actions;

import ch.ixdenor.confluence.plugins.contentscheduler.services.ScheduledContentService;
import ch.ixdenor.confluence.plugins.contentscheduler.shadowspace.SchedulerShadowService;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.CreatePageAction;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

import lombok.Setter;

/**
 * Creates a page and moves it to the shadow space, so that it is kept out of the target
 * space until it gets published.
 *
 */
public class CreateShadowPageAction extends CreatePageAction {

    @Setter
    private ScheduledContentService scheduledContentService;
    @Setter
    private SchedulerShadowService schedulerShadowService;

    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String doSchedule() throws Exception {
        // Saving must happen first so that getPage returns the stored page; a failed or input
        // result is returned as is, with no shadow move.
        String returnCodeAdd = super.doAdd();
        if (SUCCESS.equals(returnCodeAdd)) {
            AbstractPage page = this.getPage();
            // Example: a draft with id 10 saved as page 42 has its records re-keyed from 10 to 42;
            // equal ids need no update.
            if (page.getId() != this.getDraftId()) {
                scheduledContentService.updateLegacyScheduledContentDraftId(getDraftId(), page.getId());
            }
            scheduledContentService.moveToShadowSpace(page);
        }

        return returnCodeAdd;
    }

    @Override
    public void validate() {
        super.validate();

        // The shadow space cannot also be the target space.
        if (schedulerShadowService.getSpace().equals(getSpace())) {
            addActionError(getText("ch.ixdenor.confluence.plugins.contentscheduler.editor.wrongspace"));
        }
    }
}
