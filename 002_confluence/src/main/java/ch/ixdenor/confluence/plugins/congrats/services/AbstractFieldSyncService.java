/*
 * Copies date values from an external profile source into plugin fields for every user. syncFields
 * first checks readiness, then loads the configurations tagged with the subclass's sync
 * identifier. For each configuration it builds a date formatter, walks all user names and hands
 * each user to the subclass's syncFieldForUser. Subclasses write their results through
 * storeFieldValueForUser, which either sets or removes the stored value.
 */
package ch.ixdenor.confluence.plugins.congrats.services;

import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldSyncConfigService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldSyncConfigEntity;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.page.Pager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFieldSyncService implements FieldSyncService {

    private final UserManager userManager;
    private final UserAccessor userAccessor;
    private final FieldService fieldService;
    private final FieldSyncConfigService fieldSyncConfigService;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    AbstractFieldSyncService(
            UserManager userManager,
            FieldService fieldService,
            FieldSyncConfigService fieldSyncConfigService, UserAccessor userAccessor) {

        this.userManager = userManager;
        this.fieldService = fieldService;
        this.fieldSyncConfigService = fieldSyncConfigService;
        this.userAccessor = userAccessor;
    }

    @Override
    public void syncFields() {
        if(!isSyncReady()) {
            logger.debug("Is not ready to sync. Is the User Profile app installed for the sync identifier: {}", getSyncIdentifier());
            return;
        }
        logger.debug("Start sync with the sync identifier: {}", getSyncIdentifier());

        // Only configurations whose sync identifier matches getSyncIdentifier are processed. The
        // loop therefore runs configs times users, calling syncFieldForUser once per user for each
        // usable configuration.
        FieldSyncConfigEntity[] allConfigs = fieldSyncConfigService.getAllConfigs(getSyncIdentifier());

        for (FieldSyncConfigEntity config : allConfigs) {
            // A configuration with a blank or rejected date format yields null and is skipped,
            // with no user touched for it.
            final SimpleDateFormat formatter = getSimpleDateFormat(config);
            if(formatter != null) {
                // The user list is fetched again for each configuration. A lookup failure returns
                // null and skips only that configuration.
                final Pager<String> users = getUserNames();
                if(users != null) {
                    for(String user : users) {
                        // A null lookup result is passed on as is. UpcFieldSyncServiceImpl returns
                        // early for a null user.
                        ConfluenceUser userByName = userAccessor.getUserByName(user);
                        logger.debug("Sync {} for user {}", config.getID(), user);
                        syncFieldForUser(config, formatter, userByName);
                    }
                }
            }
        }

    }

    /**
     * An EntityException is logged with its message only. Returning null tells syncFields to skip
     * the current configuration.
     */
    private Pager<String> getUserNames() {
        Pager<String> users = null;
        try {
            users = userManager.getUserNames();
        } catch (EntityException e) {
            logger.error(e.getMessage());
        }
        return users;
    }

    /**
     * Returns null for a blank pattern or for one that SimpleDateFormat rejects with
     * IllegalArgumentException. For a valid pattern such as "dd.MM.yyyy", one formatter instance
     * is reused for every user of that configuration, one after another.
     */
    private SimpleDateFormat getSimpleDateFormat(FieldSyncConfigEntity config) {
        SimpleDateFormat formatter = null;

        if (StringUtils.isNotBlank(config.getDateFormat())) {
            try {
                formatter = new SimpleDateFormat(config.getDateFormat());
            } catch (IllegalArgumentException ex) {
                logger.error("The date format is invalid in config "+config.getID(), ex);
            }
        } else {
            logger.warn("The date format is blank in config {}", config.getID());
        }
        return formatter;
    }

    /**
     * A null date removes the user's stored value for the field, and any other date replaces it.
     * The method is package-private, so only subclasses in this package can use it.
     */
    void storeFieldValueForUser(FieldEntity fieldEntity, ConfluenceUser user, Date date) {
        if (date == null) {
            fieldService.removeValue(fieldEntity, user);
        } else {
            fieldService.setValue(fieldEntity, user, date);
        }
    }

    /**
     * Selects which configurations getAllConfigs returns, and appears in the log messages.
     */
    protected abstract String getSyncIdentifier();

}
