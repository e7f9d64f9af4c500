/*
 * Turns each CongratEvent into an email to the recipient. It collects the sender's avatar and, if
 * found, the plugin's congrats icon as inline images, resolves a translated subject from the event
 * name, then builds, renders and sends a pre-rendered queue item from the plugin's soy template
 * plus the email chrome images. Any exception is logged and swallowed, so a failed mail never
 * propagates to the event publisher.
 */
package ch.ixdenor.confluence.plugins.congrats.listener;

import ch.ixdenor.confluence.plugins.congrats.event.CongratEvent;

import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.mail.template.PreRenderedMailNotificationQueueItem;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Maybe;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;

import javax.activation.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

public class CongratsMailListener implements DisposableBean {
	/**
	 * The template name is looked up inside the module named by EMAIL_TEMPLATE_LOCATION, and both
	 * are handed to the queue item together.
	 */
	private static final String EMAIL_TEMPLATE_NAME = "Confluence.Templates.Congrats.notification.soy";
	private static final String EMAIL_TEMPLATE_LOCATION = "ch.ixdenor.confluence.plugins.congrats:congrats-notification-templates";

	private final Logger logger = Logger.getLogger(this.getClass());
	private final EventPublisher eventPublisher;
	private final I18nResolver i18nResolver;
	private final DataSourceFactory dataSourceFactory;

	public CongratsMailListener(EventPublisher eventPublisher, I18nResolver i18nResolver, DataSourceFactory dataSourceFactory) {
		this.eventPublisher = eventPublisher;
		this.eventPublisher.register(this);
		this.i18nResolver = i18nResolver;
		this.dataSourceFactory = dataSourceFactory;
	}

	@EventListener
	public void onCongrat(CongratEvent event) {
		ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Mail classes are loaded through the thread context class loader, so it is pointed at
			// the loader of javax.mail. It is reset to the previous loader afterwards.
			Thread.currentThread().setContextClassLoader(javax.mail.Message.class.getClassLoader());
			NotificationContext context = new NotificationContext();
			// The avatar is added as an inline image, and its data source name is reused below as
			// senderAvatarCid so the template can reference it.
			DataSource senderAvatarDataSource = dataSourceFactory.getAvatar(event.getSender());
			context.addTemplateImage(senderAvatarDataSource);

			// The icon is optional: when the Maybe is undefined, the mail is sent without it.
			Maybe<DataSource> congratsIcon = dataSourceFactory.forPlugin("ch.ixdenor.confluence.plugins.congrats").get().resourceFromModuleByName("congrats-icon", "congrats-icon");

			if (congratsIcon.isDefined()) {
				context.addTemplateImage(congratsIcon.get());
			}

			String subject = i18nResolver.getText("ch.ixdenor.confluence.plugins.congrats.email.subject", event.getEvent().getName());

			// The empty strings and empty list fill template context keys. Related body parts are
			// added in two calls, first the avatar and icon, then the chrome template images.
			PreRenderedMailNotificationQueueItem queueItem = PreRenderedMailNotificationQueueItem.with(event.getRecipient(), EMAIL_TEMPLATE_NAME, subject)
					.andContext(context.getMap())
					.andContextEntry("contentType", "")
					.andContextEntry("actionLinks", new ArrayList<>())
					.andContextEntry("contentBody", event.getMessage())
					.andContextEntry("sender", event.getSender())
					.andContextEntry("senderAvatarCid", senderAvatarDataSource.getName())
					.andContextEntry("footerLinks", "")
					.andContextEntry("webFragmentContext", "")
					.andContextEntry("titleText", event.getEvent().getName())
					.andSender(event.getSender())
					.andRelatedBodyParts(context.getTemplateImageDataSources())
					.andTemplateLocation(EMAIL_TEMPLATE_LOCATION)
					.andRelatedBodyParts(imagesUsedByChromeTemplate()).build();

			// Rendering runs on the listener thread while the context class loader still points at
			// the javax.mail loader.
			queueItem.render();

			queueItem.send();
		} catch (Exception error) {
			logger.error("Error while sending email", error);
		} finally {
			// Restoring the loader in finally returns the thread to its previous loader even when
			// building or sending threw.
			Thread.currentThread().setContextClassLoader(previousClassLoader);
		}
	}

	private Iterable<DataSource> imagesUsedByChromeTemplate() {
		return dataSourceFactory.forPlugin("com.atlassian.confluence.plugins.confluence-email-resources").get()
				.resourcesFromModules("chrome-template").get();
	}

	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}
}
