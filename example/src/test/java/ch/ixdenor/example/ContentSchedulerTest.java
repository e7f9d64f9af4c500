/*
 * Drives the content scheduler add-on against the example host that HostTest starts once for the
 * whole class, calling its actions and services directly rather than over HTTP. Most tests
 * schedule pages through schedulePage, which runs CreateShadowPageAction's validate and doSchedule
 * as a request would, then check where the content landed and what ScheduledContentService
 * recorded for it. The host's spaces, content, entries and permission grants last for the whole
 * class, so a test sees what earlier ones left and must compare against that rather than against
 * an empty store. The logged-in user is a thread-local that tests set and that is cleared after
 * each.
 */
package ch.ixdenor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ixdenor.confluence.plugins.contentscheduler.actions.CreateShadowBlogAction;
import ch.ixdenor.confluence.plugins.contentscheduler.actions.CreateShadowPageAction;
import ch.ixdenor.confluence.plugins.contentscheduler.actions.ShortUrlAction;
import ch.ixdenor.confluence.plugins.contentscheduler.actions.ViewAllScheduledContentAction;
import ch.ixdenor.confluence.plugins.contentscheduler.actions.ViewMyScheduledContentAction;
import ch.ixdenor.confluence.plugins.contentscheduler.actions.ViewScheduledContentInSpaceAction;
import ch.ixdenor.confluence.plugins.contentscheduler.dao.ScheduledContent;
import ch.ixdenor.confluence.plugins.contentscheduler.rest.ContentStatus;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ScheduledContentService;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ShortUrlService;
import ch.ixdenor.confluence.plugins.contentscheduler.shadowspace.SchedulerShadowService;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.breadcrumbs.SpaceAdminActionBreadcrumb;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContentSchedulerTest extends HostTest {
  /**
   * The single action error expected when validation is asked to schedule into the shadow space
   * itself.
   */
  private static final String WRONG_SPACE = "Content cannot be scheduled in the shadow space. Please choose another space.";

  @AfterEach
  void logOut() {
    // Clears the user set by a test so the next test, on the same shared host, starts with nobody
    // logged in.
    AuthenticatedUserThreadLocal.set(null);
  }

  @Test
  void schedulesNewPage() throws Exception {
    ScheduledContentService service = host.getBean(ScheduledContentService.class);
    Space shadow = host.getBean(SchedulerShadowService.class).getSpace();
    // The first scheduled page serves as the draft; its entry id is kept to show that the next
    // scheduling takes that entry over.
    long draftId = schedulePage("DEMO", 0).getId();
    int draftEntry = service.getScheduledContent(draftId).getID();

    // Scheduling with the draft's id must reuse the draft's entry: the new page gets the same
    // entry id, and the draft no longer has an entry.
    AbstractPage page = schedulePage("DEMO", draftId);
    // The page itself lives in the shadow space; only the entry records DEMO as the space it is
    // meant for.
    assertEquals(shadow, page.getSpace());
    ScheduledContent entry = service.getScheduledContent(page.getId());
    assertTrue(ContentStatus.isNotLive(ContentStatus.valueOf(entry.getContentStatus())));
    assertEquals("DEMO", entry.getTargetSpaceKey());
    assertEquals(draftEntry, entry.getID());
    assertNull(service.getScheduledContent(draftId));

    // Only validate is run here, with no doSchedule, so the test checks that the shadow space key
    // alone yields exactly the one error.
    CreateShadowPageAction refused = host.createAction(CreateShadowPageAction.class);
    refused.setSpaceKey(shadow.getKey());
    refused.validate();
    assertEquals(List.of(WRONG_SPACE), refused.getActionErrors());
  }

  @Test
  void schedulesNewBlogPost() throws Exception {
    ScheduledContentService service = host.getBean(ScheduledContentService.class);
    Space shadow = host.getBean(SchedulerShadowService.class).getSpace();
    // A scheduled page is used as the draft of a blog post, and the draft's entry must again
    // vanish once the post is scheduled.
    long draftId = schedulePage("DEMO", 0).getId();
    CreateShadowBlogAction action = host.createAction(CreateShadowBlogAction.class);
    action.setTitle("News");
    action.setSpaceKey("DEMO");
    action.setDraftId(draftId);
    action.validate();
    assertEquals(List.of(), action.getActionErrors());
    assertEquals("success", action.doSchedule());
    assertEquals(shadow, action.getBlogPost().getSpace());
    assertEquals("DEMO", service.getScheduledContent(action.getBlogPost().getId()).getTargetSpaceKey());
    assertNull(service.getScheduledContent(draftId));

    CreateShadowBlogAction refused = host.createAction(CreateShadowBlogAction.class);
    refused.setSpaceKey(shadow.getKey());
    refused.validate();
    assertEquals(List.of(WRONG_SPACE), refused.getActionErrors());
  }

  @Test
  void shortUrlWithoutPageGivesErrorOrNotPublished() {
    ShortUrlService urls = host.getBean(ShortUrlService.class);
    // Saved content that is not a page, so its short code points to something that exists but is
    // not a published page.
    ContentEntityObject noPage = new ContentEntityObject();
    host.getBean(PageManager.class).saveContentEntity(noPage);
    // A blank code and a code never handed out both resolve to error, while codes made for an
    // arbitrary id or for the non-page content resolve to notpublished.
    assertEquals("error", shortUrl(" "));
    assertEquals("error", shortUrl("never-given"));
    assertEquals("notpublished", shortUrl(urls.getShortUrl(987_654_321L)));
    assertEquals("notpublished", shortUrl(urls.getShortUrl(noPage.getId())));
  }

  @Test
  void shortUrlFollowsTheScheduleOfThePage() throws Exception {
    long pageId = host.getPage().getId();
    ViewAllScheduledContentAction view = host.createAction(ViewAllScheduledContentAction.class);
    // Asking twice for the same id must give the same code, so codes are stable per content id.
    String code = view.getShortUrlOfCeo(pageId);
    assertEquals(code, view.getShortUrlOfCeo(pageId));
    ShortUrlAction action = host.createAction(ShortUrlAction.class);
    action.setShortUrl(code);
    assertEquals("success", action.shortUrl());
    // The action exposes the resolved content id, here the host's live page.
    assertEquals(pageId, action.contentId);

    long scheduled = schedulePage("DEMO", 0).getId();
    String scheduledCode = view.getShortUrlOfCeo(scheduled);
    // The code of a freshly scheduled page resolves to notpublished while its entry is not live.
    assertEquals("notpublished", shortUrl(scheduledCode));
    ScheduledContent entry = host.getBean(ScheduledContentService.class).getScheduledContent(scheduled);
    // Marking the entry LIVE and saving it is enough for the same code to resolve to success.
    entry.setContentStatus(ContentStatus.LIVE.name());
    entry.save();
    assertEquals("success", shortUrl(scheduledCode));
  }

  @Test
  void screensShowNoListWithoutLicence() throws Exception {
    schedulePage("DEMO", 0);
    // Even with an entry present and admin logged in, the all and in-space screens leave their
    // lists null and the personal screen gives an empty list, each still returning success.
    AuthenticatedUserThreadLocal.set(user("admin"));
    ViewAllScheduledContentAction all = host.createAction(ViewAllScheduledContentAction.class);
    assertEquals("success", all.viewAllScheduledContent());
    assertNull(all.getScheduledContents());
    ViewMyScheduledContentAction mine = host.createAction(ViewMyScheduledContentAction.class);
    assertEquals("success", mine.viewMyScheduledContent());
    assertEquals(List.of(), mine.getScheduledContents());
    ViewScheduledContentInSpaceAction inSpace = host.createAction(ViewScheduledContentInSpaceAction.class);
    inSpace.setSpace(host.getPage().getSpace());
    assertEquals("success", inSpace.viewScheduledContentInSpace());
    assertNull(inSpace.getScheduledContents());
  }

  @Test
  void serviceListsEntriesByUserAndSpace() throws Exception {
    ScheduledContentService service = host.getBean(ScheduledContentService.class);
    Space demo = host.getPage().getSpace();
    Space other = host.getBean(SpaceManager.class).createSpace("OTHER", "Other");
    // Entries left by earlier tests on the shared host are captured first, so the check below
    // expects exactly these followed by the two new ids in creation order.
    List<Long> before = contentIds(service.getAllScheduledContent());
    long inDemo = schedulePage("DEMO", 0).getId();
    long inOther = schedulePage("OTHER", 0).getId();
    List<Long> all = new ArrayList<>(before);
    all.addAll(List.of(inDemo, inOther));
    assertEquals(all, contentIds(service.getAllScheduledContent()));

    // Alice can view DEMO only, so she sees the DEMO entry but not the OTHER one; bob has no grant
    // and sees nothing; admin sees both.
    host.getBean(SpacePermissionManager.class).grantPermission("VIEWSPACE", demo, user("alice"));
    List<Long> alices = contentIds(service.getAccessibleScheduledContentForUser(user("alice")));
    assertTrue(alices.contains(inDemo));
    assertFalse(alices.contains(inOther));
    assertEquals(List.of(), service.getAccessibleScheduledContentForUser(user("bob")));
    assertTrue(contentIds(service.getAccessibleScheduledContentForUser(user("admin"))).containsAll(List.of(inDemo, inOther)));

    // OTHER was created in this test, so its only entry is the one scheduled here, while DEMO may
    // also hold entries from other tests.
    assertEquals(List.of(inOther), contentIds(service.getScheduledContentOfSpace(user("admin"), other)));
    List<Long> ofDemo = contentIds(service.getScheduledContentOfSpace(user("admin"), demo));
    assertTrue(ofDemo.contains(inDemo));
    assertFalse(ofDemo.contains(inOther));
  }

  @Test
  void spaceScreenBreadcrumbAndPermission() {
    Space demo = host.getPage().getSpace();
    ViewScheduledContentInSpaceAction action = host.createAction(ViewScheduledContentInSpaceAction.class);
    action.setSpace(demo);
    // The breadcrumb must be a space admin breadcrumb tied to this very action and space.
    SpaceAdminActionBreadcrumb breadcrumb = assertInstanceOf(SpaceAdminActionBreadcrumb.class, action.getBreadcrumb());
    assertSame(action, breadcrumb.getAction());
    assertSame(demo, breadcrumb.getSpace());
    assertTrue(action.isSpaceRequired());
    assertTrue(action.isViewPermissionRequired());

    AuthenticatedUserThreadLocal.set(user("admin"));
    // Admin is permitted and bob is not; alice is permitted once granted SETSPACEPERMISSIONS on
    // DEMO, and that grant stays on the host for later tests.
    assertTrue(action.isPermitted());
    AuthenticatedUserThreadLocal.set(user("bob"));
    assertFalse(action.isPermitted());
    AuthenticatedUserThreadLocal.set(user("alice"));
    host.getBean(SpacePermissionManager.class).grantPermission("SETSPACEPERMISSIONS", demo, user("alice"));
    assertTrue(action.isPermitted());
  }

  /** Schedules a new page as the request would, checking that validation passes. */
  private static AbstractPage schedulePage(String spaceKey, long draftId) throws Exception {
    CreateShadowPageAction action = host.createAction(CreateShadowPageAction.class);
    action.setTitle("Scheduled");
    action.setSpaceKey(spaceKey);
    // A draft id of 0 schedules a page without taking over any draft's entry.
    action.setDraftId(draftId);
    action.validate();
    // Any validation error fails the calling test here, before doSchedule runs.
    assertEquals(List.of(), action.getActionErrors());
    assertEquals("success", action.doSchedule());
    return action.getPage();
  }

  /**
   * Resolves a code through a fresh action and returns its result name, such as success, error or
   * notpublished.
   */
  private static String shortUrl(String code) {
    ShortUrlAction action = host.createAction(ShortUrlAction.class);
    action.setShortUrl(code);
    return action.shortUrl();
  }

  private static ConfluenceUser user(String name) {
    // Looks up one of the users the example host provides (admin, alice or bob) by name.
    return host.getBean(UserAccessor.class).getUserByName(name);
  }

  private static List<Long> contentIds(List<ScheduledContent> entries) {
    // Keeps the entries' order, so callers can compare whole lists of ids.
    return entries.stream().map(ScheduledContent::getContentId).collect(Collectors.toList());
  }
}
