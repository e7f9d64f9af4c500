/*
 * Declares storage operations for sync configurations. Each configuration ties a field to a named
 * external field and a date format under a sync identifier, which scopes lookups and listings.
 */
package ch.ixdenor.confluence.plugins.congrats.dao;

import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldSyncConfigEntity;

public interface FieldSyncConfigService {

	FieldSyncConfigEntity getConfig(Integer id, String syncIdentifier);


	void createConfig(String syncIdentifier, FieldEntity fieldEntity, String syncFieldName, String dateFormat);

	void updateConfig(FieldSyncConfigEntity syncConfig, FieldEntity fieldEntity, String dateFormat, String syncFieldName);

	void deleteConfig(FieldSyncConfigEntity config);

	FieldSyncConfigEntity[] getAllConfigs(String syncIdentifier);
}
