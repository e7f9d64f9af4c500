package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;

/** Stand-in for the host's screen that creates a blog post: the page screen, making a blog post. */
public class CreateBlogPostAction extends CreatePageAction {
  public BlogPost getBlogPost() {
    return (BlogPost) getPage();
  }

  @Override
  protected AbstractPage newPage() {
    return new BlogPost();
  }
}
