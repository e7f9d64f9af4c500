/*
 * Manages fields and per-user field values in ActiveObjects, following the same pattern as the
 * event service. When the id matches nothing, the public saveField validates the input and creates
 * a field with a short identifier; the private overload then applies the non-null arguments. Field
 * values are keyed by field id and user key, and setValue and removeValue invalidate the congrats
 * cache after changing them. Removing a field refuses system fields and deletes the field's values
 * before the field row.
 */
package ch.ixdenor.confluence.plugins.congrats.dao;

import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldValueEntity;
import ch.ixdenor.confluence.plugins.congrats.exceptions.FieldErrorException;
import ch.ixdenor.confluence.plugins.congrats.manager.CongratsCacheManager;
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

public class FieldServiceImpl implements FieldService {

	private final Logger logger = Logger.getLogger(getClass());

	private final ActiveObjects ao;

	private final I18nResolver i18n;
	private final CongratsCacheManager congratsCacheManager;

	public FieldServiceImpl(ActiveObjects ao, I18nResolver i18n,
			CongratsCacheManager congratsCacheManager) {
		this.ao = ao;
		this.i18n = i18n;
		this.congratsCacheManager = congratsCacheManager;
	}

	public FieldEntity[] getFields() {
		return ao.find(FieldEntity.class,
				Query.select().order("NAME ASC"));
	}

	/**
	 * A null, zero or negative id returns null without a query.
	 */
	public FieldEntity getField(Long id) {
		if (id != null && id > 0) {
			FieldEntity[] results = ao.find(FieldEntity.class,
					Query.select().where("ID = ?", id));
			if (results.length > 0) {
				return results[0];
			}
		}
		return null;
	}

	public FieldEntity getFieldByIdentifier(String identifier) {
		FieldEntity[] results = ao.find(FieldEntity.class, Query.select()
				.where("IDENTIFIER = ?", identifier));
		if (results.length > 0) {
			return results[0];
		}

		return null;
	}

	/**
	 * Creates a field row holding only the identifier and system flag; the private saveField that
	 * follows sets name, description and active.
	 */
	private FieldEntity createField(final String identifier,
			final Boolean isSystemField) {
		return ao.executeInTransaction(new TransactionCallback<FieldEntity>() {
			public FieldEntity doInTransaction() {
				FieldEntity entity = ao.create(FieldEntity.class, new DBParam(
						"IDENTIFIER", identifier), new DBParam(
						"SYSTEM_FIELD", Utilities.booleanToInt(isSystemField)));
				entity.save();

				return entity;
			}
		});
	}

	public FieldEntity saveField(Long id, String name, String description,
			Boolean active) throws FieldErrorException {
		FieldEntity field = getField(id);

		// A new field needs a non-empty name of at most 450 characters. For example, an empty name
		// throws a field error under the key name before any row is created.
		if (field == null) {
			Map<String, String> missedFields = new HashMap<String, String>();
			if (StringUtils.isEmpty(name)) {
				missedFields.put("name", i18n.getText("required.field"));
			} else if (name.length() > 450) {
				missedFields.put("name", i18n
						.getText("ch.ixdenor.confluence.plugins.congrats.error.field.length"));
			}
			if (!missedFields.isEmpty()) {
				throw Utilities.createQuickFieldError(missedFields);
			}

			// The field is created as non-system, so removeField will accept it.
			field = createField(Utilities.shortUUID(), false);
		}
		return saveField(field, name, description, active);
	}

	/**
	 * Null arguments keep the current values; an empty non-null name is rejected before the
	 * transaction.
	 */
	private FieldEntity saveField(final FieldEntity entity, final String name,
			final String description, final Boolean active)
			throws FieldErrorException {
		if (name != null && StringUtils.isEmpty(name)) {
			throw Utilities.createQuickFieldError("name");
		}

		return ao.executeInTransaction(new TransactionCallback<FieldEntity>() {
			public FieldEntity doInTransaction() {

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
	 * System fields return false and are left unchanged. Otherwise, inside the same transaction,
	 * values that reference the field are deleted before the field row. The result is true only
	 * when a field row was actually deleted.
	 */
	public Boolean removeField(Long id) {
		FieldEntity field = getField(id);
		if (field != null && field.getSystemField().intValue() == 1) {
			return false;
		}

		return ao.executeInTransaction(new TransactionCallback<Boolean>() {
			public Boolean doInTransaction() {
				FieldValueEntity[] values = ao.find(FieldValueEntity.class,
						Query.select().where("FIELD_ENTITY_ID = ?", id));

				if (values.length > 0) {
					ao.delete(values);
				}

				FieldEntity[] results = ao.find(FieldEntity.class,
						Query.select().where("ID = ?", id));
				if (results.length > 0) {
					ao.delete(results);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * A null field yields null; otherwise the method returns the first value matching the field id
	 * and the user's key.
	 */
	public FieldValueEntity getValue(FieldEntity field, ConfluenceUser user) {
		if (field != null) {
			FieldValueEntity[] results = ao.find(FieldValueEntity.class,
					Query.select().where(
							"FIELD_ENTITY_ID = ? AND USERNAME = ?",
							field.getID(), getUserKey(user)));
			if (results.length > 0) {
				return results[0];
			}
		}
		return null;
	}

	/**
	 * If the user already has a value for this field, its date is updated; otherwise a new row is
	 * created. Either way, the cache is invalidated inside the transaction.
	 */
	public FieldValueEntity setValue(final FieldEntity field,
			final ConfluenceUser user, final Date date) {
		return ao.executeInTransaction(new TransactionCallback<FieldValueEntity>() {
			public FieldValueEntity doInTransaction() {
				FieldValueEntity value = getValue(field, user);

				if (value != null) {
					value.setDateValue(date);
					value.save();
				} else {
					value = ao.create(FieldValueEntity.class, new DBParam(
							"USERNAME", getUserKey(user)));

					value.setFieldEntity(field);
					value.setDateValue(date);

					value.save();
				}

				congratsCacheManager.invalidateCache();

				return value;
			}
		});

	}

	/**
	 * Deletes every value row for this field and user, which may be none, then invalidates the
	 * cache once the transaction completes.
	 */
	public void removeValue(final FieldEntity field, final ConfluenceUser user) {
		ao.executeInTransaction(new TransactionCallback<Void>() {
			public Void doInTransaction() {
				FieldValueEntity[] results = ao.find(FieldValueEntity.class,
						Query.select().where(
								"FIELD_ENTITY_ID = ? AND USERNAME = ?",
								field.getID(), getUserKey(user)));

				ao.delete(results);

				return null;
			}
		});

		congratsCacheManager.invalidateCache();
	}

	/**
	 * Values are stored under the user's key string rather than a username; the user must be
	 * non-null.
	 */
	private String getUserKey(ConfluenceUser user) {
		return user.getKey().getStringValue();
	}

	/**
	 * Deletes all values of the field with this id without touching the field row itself.
	 */
	public void removeAllEntityValues(final Long id) {

		ao.executeInTransaction(new TransactionCallback<Void>() {
			public Void doInTransaction() {
				FieldValueEntity[] results = ao.find(FieldValueEntity.class,
						Query.select().where("FIELD_ENTITY_ID = ?", id));

				ao.delete(results);
				return null;
			}
		});
	}

}
