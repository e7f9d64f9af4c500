/*
 * Stores congratulation events and their notifications through ActiveObjects. Reads query the
 * store directly, while each write runs inside executeInTransaction. Saving happens in two steps.
 * The public saveEvent first finds the existing event, or validates the input and creates a new
 * row with a fresh short identifier. The private overload then applies whichever non-null values
 * were given. Removal refuses system events and deletes an event's notifications before the event
 * itself.
 */
package ch.ixdenor.confluence.plugins.congrats.dao;

import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.NotificationEntity;
import ch.ixdenor.confluence.plugins.congrats.exceptions.FieldErrorException;
import ch.ixdenor.confluence.plugins.congrats.utils.Utilities;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EventServiceImpl implements EventService {

	private final Logger logger = Logger.getLogger(getClass());

	private final ActiveObjects ao;

	private final I18nResolver i18n;

	public EventServiceImpl(ActiveObjects ao, I18nResolver i18n) {
		this.ao = ao;
		this.i18n = i18n;
	}

	public EventEntity[] getEvents() {
		return ao.find(
				EventEntity.class,
				Query.select().order("NAME ASC"));
	}

	/**
	 * Returns only rows whose ACTIVE column holds 1, sorted by name.
	 */
	public EventEntity[] getActiveEvents() {
		return ao.find(
				EventEntity.class,
				Query.select().where("ACTIVE = ? ", 1)
						.order("NAME ASC"));
	}

	/**
	 * A null, zero or negative id returns null without querying, so saveEvent treats it as a
	 * request for a new event; an id that matches no row also yields null.
	 */
	public EventEntity getEvent(Long id) {
		if (id != null && id > 0) {
			EventEntity[] results = ao.find(EventEntity.class,
					Query.select().where("ID = ?", id));
			if (results.length > 0) {
				return results[0];
			}
		}
		return null;
	}

	public EventEntity getEventByIdentifier(String identifier) {
		EventEntity[] results = ao.find(EventEntity.class,
				Query.select().where("IDENTIFIER = ?", identifier));
		if (results.length > 0) {
			return results[0];
		}

		return null;
	}

	/**
	 * Creates and saves a bare event row with only name, identifier and system flag set; the
	 * private saveEvent fills in the remaining columns afterwards.
	 */
	private EventEntity createEvent(final String identifier,
			final String name, final Boolean isSystemEvent) {
		return ao.executeInTransaction(new TransactionCallback<EventEntity>() {
			public EventEntity doInTransaction() {
				EventEntity entity = ao.create(EventEntity.class, new DBParam(
						"NAME", name), new DBParam(
						"IDENTIFIER", identifier), new DBParam(
						"SYSTEM_EVENT", Utilities.booleanToInt(isSystemEvent)));
				entity.save();

				return entity;
			}
		});
	}

	public EventEntity saveEvent(FieldEntity field, Long id, String name,
			String description, Boolean active, Integer period, Integer runs)
			throws FieldErrorException {
		EventEntity event = getEvent(id);

		logger.debug("field " + field);

		// A new event needs a non-empty name of at most 450 characters, a period between
		// PERIOD_YEAR and PERIOD_WEEK inclusive, and a field. All problems are collected so that
		// one exception reports them together. Example: a 451-character name with a null period
		// throws one error naming both name and period.
		if (event == null) {
			Map<String, String> missedFields = new HashMap<String, String>();
			if (StringUtils.isEmpty(name)) {
				missedFields.put("name", i18n.getText("required.field"));
			} else if (name.length() > 450) {
				missedFields.put("name", i18n
						.getText("ch.ixdenor.confluence.plugins.congrats.error.field.length"));
			}
			if (period == null) {
				missedFields.put("period", i18n.getText("required.field"));
			} else {
				if (period < EventEntity.PERIOD_YEAR || period > EventEntity.PERIOD_WEEK) {
					missedFields
							.put("period",
									i18n.getText("ch.ixdenor.confluence.plugins.congrats.event.period.error"));
				}
			}
			if (field == null) {
				missedFields.put("fieldid", i18n.getText("required.field"));
			}
			if (!missedFields.isEmpty()) {
				throw Utilities.createQuickFieldError(missedFields);
			}

			// The event is created as a non-system event so that removeEvent can delete it later;
			// the update path then writes the same values.
			event = createEvent(Utilities.shortUUID(), name, false);
		}
		return saveEvent(field, event, name, description, active, period, runs);
	}

	/**
	 * A null argument leaves the stored value unchanged. An empty non-null name or a negative runs
	 * count is rejected before the transaction starts; runs of 0 is accepted.
	 */
	private EventEntity saveEvent(final FieldEntity field,
			final EventEntity entity, final String name,
			final String description, final Boolean active,
			final Integer period, final Integer runs)
			throws FieldErrorException {
		if (name != null && StringUtils.isEmpty(name)) {
			throw Utilities.createQuickFieldError("name");
		}

		if (runs != null && runs < 0) {
			throw Utilities.createQuickFieldError("runs");
		}

		return ao.executeInTransaction(new TransactionCallback<EventEntity>() {
			public EventEntity doInTransaction() {

				if (field != null) {
					entity.setFieldEntity(field);
				}

				if (runs != null) {
					entity.setRuns(runs);
				}

				if (period != null) {
					entity.setPeriod(period);
				}

				if (name != null) {

					Map<String, String> missedFields = new HashMap<String, String>();
					if (StringUtils.isEmpty(name)) {
						missedFields.put("name",
								i18n.getText("required.field"));
					}

					entity.setName(name);
				}

				if (description != null) {
					entity.setDescription(description);
				}

				if (active != null) {
					entity.setActive(Utilities.booleanToInt(active));
				}

				entity.save();

				return entity;
			}
		});
	}

	/**
	 * Returns false for system events. Otherwise, inside one transaction, notifications that
	 * reference the id are deleted first so that none is left pointing at the removed event. The
	 * result is true only when an event row with that id was found and deleted.
	 */
	public Boolean removeEvent(Long id) {
		EventEntity event = getEvent(id);
		if (event != null && event.getSystemEvent().intValue() == 1) {
			return false;
		}

		return ao.executeInTransaction(new TransactionCallback<Boolean>() {
			public Boolean doInTransaction() {
				NotificationEntity[] notifications = ao.find(
						NotificationEntity.class,
						Query.select().where("EVENT_ENTITY_ID = ?", id));

				if (notifications.length > 0) {
					ao.delete(notifications);
				}

				EventEntity[] results = ao.find(EventEntity.class,
						Query.select().where("ID = ?", id));
				if (results.length > 0) {
					ao.delete(results);
					return true;
				}
				return false;
			}
		});
	}

	public void saveNotification(final ConfluenceUser remoteUser,
			final ConfluenceUser targetUser, final EventEntity event,
			final Date date, final String notification) {
		// The user columns hold each user's key string; the event link is set after creation,
		// before the single save.
		ao.executeInTransaction(new TransactionCallback<NotificationEntity>() {
			public NotificationEntity doInTransaction() {
				NotificationEntity entity = ao.create(
						NotificationEntity.class,
						new DBParam("USERNAME", remoteUser
								.getKey().getStringValue()),
						new DBParam("TARGET_USERNAME",
								targetUser.getKey().getStringValue()),
						new DBParam("DATE_VALUE", date),
						new DBParam("NOTIFICATION",
								notification));

				entity.setEventEntity(event);

				entity.save();

				return entity;
			}
		});
	}

	/**
	 * True when at least one notification matches all four values: sender, target, date and event
	 * id.
	 */
	public Boolean notificationExists(final ConfluenceUser remoteUser,
			final ConfluenceUser targetUser, final Integer eventId,
			final Date date) {
		return ao.executeInTransaction(new TransactionCallback<Boolean>() {
			public Boolean doInTransaction() {
				return ao
						.count(NotificationEntity.class,
								Query.select()
										.where("USERNAME = ? AND TARGET_USERNAME = ? AND DATE_VALUE = ? AND EVENT_ENTITY_ID = ? ",
												remoteUser.getKey().toString(),
												targetUser.getKey().toString(),
												date, eventId)) > 0;
			}
		});
	}

}
