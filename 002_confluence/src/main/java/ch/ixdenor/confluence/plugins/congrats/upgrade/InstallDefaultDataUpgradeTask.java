package ch.ixdenor.confluence.plugins.congrats.upgrade;

import ch.ixdenor.confluence.plugins.congrats.dao.EventService;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;
import java.util.Collections;

import net.java.ao.DBParam;

import org.apache.log4j.Logger;

/**
 * Installs the default fields and events.
 *
 * Step: 1
 *
 */
public class InstallDefaultDataUpgradeTask implements PluginUpgradeTask {
    private static final String BIRTHDAY = "birthday";
    private static final String BIRTHDAY_TITLE = "Birthday";
    private static final String BIRTHDAY_FIELD_DESC = "When is your birthday?";
    private static final String ENTRYDATE = "entrydate";
    private static final String ENTRYDATE_FIELD_TITLE = "Date of commencement";
    private static final String ENTRYDATE_FIELD_DESC = "Your first day with our company.";
    private static final String ENTRYDATE_EVENT_TITLE = "Workplace anniversary";


    private final ActiveObjects ao;
    private final Logger logger = Logger.getLogger(this.getClass());
    private final EventService eventService;
    private final FieldService fieldService;

    public InstallDefaultDataUpgradeTask(EventService eventService, ActiveObjects ao, FieldService fieldService) {
        this.eventService = eventService;
        this.fieldService = fieldService;
        this.ao = ao;
    }

    @Override
    public int getBuildNumber() {
        // The upgrade framework compares this number with the plugin's stored build number to
        // decide whether the task runs.
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "Installs the default fields and events.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Create two default fields: birthday and entry-date
        FieldEntity birthdayField = checkOrCreateFieldEntity(BIRTHDAY, BIRTHDAY_TITLE, BIRTHDAY_FIELD_DESC);
        // Fields are created first because each default event is linked to its field.
        FieldEntity entrydateField = checkOrCreateFieldEntity(ENTRYDATE, ENTRYDATE_FIELD_TITLE, ENTRYDATE_FIELD_DESC);

        // Add those as events
        checkOrCreateEventEntity(birthdayField, BIRTHDAY, BIRTHDAY_TITLE, "", 0, 1, EventEntity.PERIOD_YEAR);
        // Runs 0 means no limit, since getListOfDates only trims when runs is above 0. Period 0
        // falls to the yearly default there. The repeat value 1 is not stored.
        checkOrCreateEventEntity(entrydateField, ENTRYDATE, ENTRYDATE_EVENT_TITLE, "", 0, 1, EventEntity.PERIOD_YEAR);

        // No messages are returned to the upgrade framework.
        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        // Installs to plugin key.
        return "ch.ixdenor.confluence.plugins.congrats";
    }


    /**
     * Creates the field with the given properties, when it does not exist.
     *
     * @param identifier the identifier.
     * @param title the title.
     * @param description the description.
     *
     * @return the provided or already existing {@link ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity}.
     */
    private FieldEntity checkOrCreateFieldEntity(final String identifier, final String title, final String description) {
        logger.debug("Check or create the field " + identifier);
        // Check if it exists
        FieldEntity fieldByIdentifier = fieldService.getFieldByIdentifier(identifier);

        // Create the new entity
        if (fieldByIdentifier == null) {
            // Nothing is created when the identifier already exists, so a rerun keeps existing
            // fields.
            fieldByIdentifier = ao.executeInTransaction(new TransactionCallback<FieldEntity>() {
                @Override
                public FieldEntity doInTransaction() {
                    // The DBParam names are column names of the entity table. ACTIVE and
                    // SYSTEM_FIELD are both set to 1.
                    FieldEntity entity = ao.create(FieldEntity.class,
                            new DBParam("IDENTIFIER", identifier),
                            new DBParam("NAME", title),
                            new DBParam("DESCRIPTION", description),
                            new DBParam("ACTIVE", 1),
                            new DBParam("SYSTEM_FIELD", 1));

                    entity.save();
                    return entity;
                }
            });
        }

        // An existing field is returned unchanged, even if its name or description differ from the
        // given ones.
        return fieldByIdentifier;
    }

    /**
     * Creates the event with the given properties, when it does not exist.
     *
     * @param field the field the event is based on.
     * @param identifier the identifier.
     * @param title the title.
     * @param description the description.
     * @param runs the maximum runs.
     * @param repeat the repeat value (not stored).
     * @param period the period of repeats.
     *
     * @return the provided or already existing {@link EventEntity}.
     */
    private EventEntity checkOrCreateEventEntity(final FieldEntity field, final String identifier, final String title, final String description, final Integer runs, final Integer repeat, final Integer period) {
        logger.debug("Check or create the event " + identifier);
        // Check if it exists
        EventEntity eventByIdentifier = eventService.getEventByIdentifier(identifier);

        // Create the new entity
        if (eventByIdentifier == null) {
            // Nothing is created when an event with this identifier exists.
            eventByIdentifier = ao.executeInTransaction(new TransactionCallback<EventEntity>() {
                @Override
                public EventEntity doInTransaction() {
                    // The repeat parameter is not written; only RUNS and PERIOD are.
                    EventEntity entity = ao.create(EventEntity.class,
                            new DBParam("IDENTIFIER", identifier),
                            new DBParam("NAME", title),
                            new DBParam("DESCRIPTION", description),
                            new DBParam("ACTIVE", 1),
                            new DBParam("RUNS", runs),
                            new DBParam("PERIOD", period),
                            new DBParam("SYSTEM_EVENT", 1));

                    // The field link is set after creation, and the following save persists it.
                    entity.setFieldEntity(field);
                    entity.save();
                    return entity;
                }
            });
        }

        return eventByIdentifier;
    }


}
