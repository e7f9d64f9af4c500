/*
 * Adds a schedule step to normal blog post creation. doSchedule first runs the inherited add. Only
 * when that returns SUCCESS does it switch any scheduled content record from the draft id to the
 * saved post's id, then move the post into the shadow space. validate also refuses creation when
 * the current space is the shadow space.
 */
package ch.ixdenor.confluence.plugins.contentscheduler.actions;

import ch.ixdenor.confluence.plugins.contentscheduler.services.ScheduledContentService;
import ch.ixdenor.confluence.plugins.contentscheduler.shadowspace.SchedulerShadowService;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.actions.CreateBlogPostAction;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

import lombok.Setter;

/**
 * Creates a blog post and moves it to the shadow space, so that it is kept out of the target
 * space until it gets published.
 *
 */
public class CreateShadowBlogAction extends CreateBlogPostAction {

    @Setter
    private ScheduledContentService scheduledContentService;
    @Setter
    private SchedulerShadowService schedulerShadowService;

    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String doSchedule() throws Exception {
        // The parent add must run first, because it saves the post that getBlogPost returns; any
        // result other than SUCCESS is passed back unchanged and nothing is moved.
        String returnCodeAdd = super.doAdd();
        if (SUCCESS.equals(returnCodeAdd)) {
            BlogPost blogPost = this.getBlogPost();
            // Records keyed by the draft id are moved to the saved post's id before the move, so
            // they still match; when both ids are equal this step is skipped.
            if (blogPost.getId() != getDraftId()) {
                scheduledContentService.updateLegacyScheduledContentDraftId(getDraftId(), blogPost.getId());
            }
            scheduledContentService.moveToShadowSpace(blogPost);
        }

        return returnCodeAdd;
    }

    @Override
    public void validate() {
        super.validate();

        // Content created directly in the shadow space is rejected with an action error.
        if (schedulerShadowService.getSpace().equals(this.getSpace())) {
            this.addActionError(getText("ch.ixdenor.confluence.plugins.contentscheduler.editor.wrongspace"));
        }
    }
}
