/*
 * Resolves a short URL token to content and chooses a result name. ERROR is returned when the
 * token is blank or maps to no id. NOT_PUBLISHED is returned when the id has no page or blog post
 * behind it, or when its scheduled record has a status that is not live. SUCCESS is returned
 * otherwise, and the resolved id stays in contentId for the result.
 */
package ch.ixdenor.confluence.plugins.contentscheduler.actions;

import ch.ixdenor.confluence.plugins.contentscheduler.dao.ScheduledContent;
import ch.ixdenor.confluence.plugins.contentscheduler.rest.ContentStatus;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ScheduledContentService;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ShortUrlService;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.springframework.beans.factory.annotation.Qualifier;

public class ShortUrlAction extends ConfluenceActionSupport {

	/**
	 * Result name for content that resolves to an id but may not be shown as published.
	 */
	private static final String NOT_PUBLISHED = "notpublished";

	private String shortUrl;

	/**
	 * Public so the result can read it; it stays null when the token is blank and is set even when
	 * the result is NOT_PUBLISHED.
	 */
	public Long contentId;

	@Setter
	private ShortUrlService shortUrlService;

	@Setter
	private ScheduledContentService scheduledContentService;

	private ContentEntityManager contentEntityManager;

	@StrutsParameter
	public void setShortUrl(String shortUrl) {
		this.shortUrl = shortUrl;
	}

	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String shortUrl() {
		if (StringUtils.isNotBlank(shortUrl)) {
			contentId = shortUrlService.getContentId(shortUrl);
			if (contentId != null) {
				ContentEntityObject ceo = contentEntityManager.getById(contentId);
				// Anything that is not an AbstractPage, or no content at all, is treated as not
				// published.
				if (ceo != null && ceo instanceof AbstractPage) {
					ScheduledContent scheduledContent = scheduledContentService.getScheduledContent(contentId);
					// Content without a scheduled record counts as live; valueOf throws if the
					// stored status text is not a ContentStatus name.
					if (scheduledContent != null
							&& (ContentStatus.isNotLive(ContentStatus.valueOf(scheduledContent.getContentStatus())))) {
						return NOT_PUBLISHED;
					}

					return SUCCESS;
				}

				return NOT_PUBLISHED;
			}
		}

		return ERROR;
	}

	/**
	 * The qualifier selects the bean named ContentEntityManager for injection.
	 */
	public void setContentEntityManager(@Qualifier("ContentEntityManager") ContentEntityManager contentEntityManager) {
		this.contentEntityManager = contentEntityManager;
	}
}
