/*
 * Pushes each CongratEvent into the recipient's Confluence workbox notifications. The title is
 * translated from the sender's full name and the event name, the icon is the sender's profile
 * picture, and the item icon is a plugin image under the site base URL. The listener waits on the
 * service's future and logs, rather than rethrows, any interruption or execution failure.
 */
package ch.ixdenor.confluence.plugins.congrats.listener;

import ch.ixdenor.confluence.plugins.congrats.event.CongratEvent;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

public class CongratsWorkboxListener implements DisposableBean {
    private final Logger logger = Logger.getLogger(this.getClass());
    private final EventPublisher eventPublisher;
    private final LocalNotificationService notificationService;
    private final UserAccessor userAccessor;
    private final I18nResolver i18nResolver;
    private final SettingsManager settingsManager;

    private final static String NOTIFICATION_ICON_PATH = "/download/resources/ch.ixdenor.confluence.plugins.congrats/images/notification_icon.png";
    private final static String PLUGIN_KEY = "ch.ixdenor.confluence.plugins.congrats";

    public CongratsWorkboxListener(EventPublisher eventPublisher, UserAccessor userAccessor, I18nResolver i18nResolver,
                                   LocalNotificationService notificationService, SettingsManager settingsManager){
        this.eventPublisher = eventPublisher;
        this.settingsManager = settingsManager;
        this.eventPublisher.register(this);
        this.notificationService = notificationService;
        this.userAccessor = userAccessor;
        this.i18nResolver = i18nResolver;
    }

    @EventListener
    public void onCongrat (CongratEvent event) {
        // getText fills the message key's arguments with the sender's full name and the event
        // name, in that order.
        String title = i18nResolver.getText("ch.ixdenor.confluence.plugins.congrats.notification.title", event.getSender().getFullName(), event.getEvent().getName());

        try {
            // The sender icon uses the profile picture's download path as returned, while the item
            // icon is made absolute by prefixing the global base URL. The grouping id is
            // PLUGIN_KEY plus the event ID, so event 42 gives
            // ch.ixdenor.confluence.plugins.congrats.42 and notifications about one event share
            // it.
            notificationService.createOrUpdate(event.getRecipient().getName(),
                    new NotificationBuilder()
                    .application(PLUGIN_KEY)
                    .title(title)
                    .itemTitle(event.getEvent().getName())
                    .iconUrl(userAccessor.getUserProfilePicture(event.getSender()).getDownloadPath())
                    .itemIconUrl(settingsManager.getGlobalSettings().getBaseUrl() + NOTIFICATION_ICON_PATH)
                    .description(event.getMessage())
                    .groupingId(PLUGIN_KEY+"."+event.getEvent().getID())
                    .createNotification()).get();

        } catch (InterruptedException ex) {
            // get() blocks this listener until the service finishes. Both failure kinds are only
            // logged, so the event publisher never sees them.
            logger.error(ex);
        } catch (ExecutionException ex) {
            logger.error(ex);
        }
    }

    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
