/*
 * Persists sync configurations with ActiveObjects, using lambdas as the transaction callbacks for
 * every write. Each configuration links a field to a source field name and a date format.
 * Configurations are grouped under a sync identifier, and every query filters on it.
 */
package ch.ixdenor.confluence.plugins.congrats.dao;

import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldSyncConfigEntity;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class FieldSyncConfigServiceImpl implements FieldSyncConfigService {

    private ActiveObjects ao;

    public FieldSyncConfigServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }


    /**
     * Returns null unless a row has both this id and this sync identifier, so an id that belongs
     * to another sync identifier is not found.
     */
    @Override
    public FieldSyncConfigEntity getConfig(Integer id, String syncIdentifier) {

        FieldSyncConfigEntity[] config = ao.find(FieldSyncConfigEntity.class,
                Query.select().where("ID = ? AND SYNC_IDENTIFIER = ?", id, syncIdentifier)
                        .order("NAME ASC"));

        if (config.length == 0) {
            return null;
        }
        return config[0];

    }

    /**
     * NAME, DATE_FORMAT and SYNC_IDENTIFIER are set at creation; the field link is set afterwards
     * and persisted with the single save.
     */
    @Override
    public void createConfig(final String syncIdentifier, final FieldEntity fieldEntity, final String syncFieldName, final String dateFormat) {
        ao.executeInTransaction(() -> {
            FieldSyncConfigEntity entity = ao.create(FieldSyncConfigEntity.class,
                    new DBParam("NAME", syncFieldName),
                    new DBParam("DATE_FORMAT", dateFormat),
                    new DBParam("SYNC_IDENTIFIER", syncIdentifier));
            entity.setFieldEntity(fieldEntity);

            entity.save();
            return entity;
        });

    }

    /**
     * Overwrites the name, date format and field link on the given entity and saves once.
     */
    @Override
    public void updateConfig(final FieldSyncConfigEntity syncConfig, final FieldEntity fieldEntity, final String dateFormat, final String syncFieldName) {
        ao.executeInTransaction(() -> {
            syncConfig.setName(syncFieldName);
            syncConfig.setDateFormat(dateFormat);
            syncConfig.setFieldEntity(fieldEntity);
            syncConfig.save();
            return syncConfig;
        });

    }

    @Override
    public void deleteConfig(final FieldSyncConfigEntity config) {
        ao.executeInTransaction(() -> {
            // delete takes an array of entities, so the single configuration is wrapped in a
            // one-element array.
            ao.delete(new RawEntity[]{config});
            return null;
        });
    }

    @Override
    public FieldSyncConfigEntity[] getAllConfigs(String syncIdentifier) {
        return ao.find(FieldSyncConfigEntity.class,
                Query.select().where("SYNC_IDENTIFIER = ? ", syncIdentifier)
                        .order("NAME ASC"));
    }
}
