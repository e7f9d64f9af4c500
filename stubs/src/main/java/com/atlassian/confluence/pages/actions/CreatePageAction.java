package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the host's screen that creates a page: saves a page with the posted title in the posted space. */
public class CreatePageAction extends ConfluenceActionSupport {
  @Setter
  private PageManager pageManager;
  @Setter
  private SpaceManager spaceManager;
  @Setter
  private String title;
  @Setter
  private String spaceKey;
  @Getter
  @Setter
  private long draftId;
  @Getter
  private AbstractPage page;

  public String doAdd() {
    page = newPage();
    page.setTitle(title);
    page.setSpace(getSpace());
    pageManager.saveContentEntity(page);
    return SUCCESS;
  }

  public Space getSpace() {
    return spaceManager.getSpace(spaceKey);
  }

  /** The kind of content this screen creates. */
  protected AbstractPage newPage() {
    return new Page();
  }
}
