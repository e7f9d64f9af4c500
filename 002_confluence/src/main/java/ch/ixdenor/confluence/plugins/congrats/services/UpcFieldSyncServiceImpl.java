/*
 * Reads each user's profile property through an object registered as "uppVelocityApi" in the
 * default Velocity context, parses it with the configuration's date format and stores it as the
 * field value. Readiness checking and the per-user sync both depend on that context entry being
 * present.
 */
package ch.ixdenor.confluence.plugins.congrats.services;

import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldSyncConfigService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldSyncConfigEntity;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.user.UserManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UpcFieldSyncServiceImpl extends AbstractFieldSyncService {
    private final Logger logger = Logger.getLogger(getClass());

    public UpcFieldSyncServiceImpl(
            UserManager userManager,
            FieldService fieldService,
            FieldSyncConfigService fieldSyncConfigService,
            UserAccessor userAccessor) {
        super(userManager, fieldService, fieldSyncConfigService, userAccessor);
    }

    @Override
    public void syncFieldForUser(FieldSyncConfigEntity syncConfigEntity, SimpleDateFormat simpleDateFormat, ConfluenceUser user) {

        if (simpleDateFormat == null || user == null || syncConfigEntity == null) {
            return;
        }

        // A fresh default context is built on each call. The uppVelocityApi check is repeated here
        // because this public method can be called without going through syncFields.
        Map<String, Object> context = MacroUtils.defaultVelocityContext();

        if (context.get("uppVelocityApi") == null) {
            logger.error("uppVelocityApi is NULL can't access the Communardo User Profile app!");
            return;
        }

        // Bound as $user, which the template below passes to getProperty.
        context.put("user", user);
        // The property name is passed through the context so it is never evaluated as template code
        context.put("propertyName", syncConfigEntity.getName());

        StringBuilder rawReplacement =
                new StringBuilder()
                        .append("$!uppVelocityApi.getProperty($user, $propertyName)");

        // The quiet reference renders a missing property as "". Trimmed so surrounding whitespace
        // from rendering does not break parsing. A blank result leaves any stored value untouched,
        // because nothing is removed.
        String renderedSingleUpcValue = VelocityUtils.getRenderedContent(rawReplacement, context).trim();

        if (StringUtils.isNotBlank(renderedSingleUpcValue)) {

            Date date;
            try {
                // SimpleDateFormat.parse reads from the start of the text and ignores trailing
                // characters. It throws ParseException when the start cannot be parsed.
                date = simpleDateFormat.parse(renderedSingleUpcValue);
            } catch (ParseException ex) {
                // On a parse failure the method logs and returns, so the user's previously stored
                // value stays as it was.
                logger.error("Couldn't parse the value " + renderedSingleUpcValue + " as date with the defined format "
                        + simpleDateFormat.toPattern() + " for user " + user.getName());
                return;
            }

            // The date cannot be null here because parse either returns a date or throws. This
            // call therefore always sets a value and never removes one.
            storeFieldValueForUser(syncConfigEntity.getFieldEntity(), user, date);
        }
    }

    @Override
    public Boolean isSyncReady() {
        // Readiness means only that the context contains the uppVelocityApi entry. The property
        // itself is not checked.
        return MacroUtils.defaultVelocityContext().get("uppVelocityApi") != null;
    }

    @Override
    protected String getSyncIdentifier() {
        // Matches the configurations stored under "upc", so only those are synced by this
        // implementation.
        return "upc";
    }
}
