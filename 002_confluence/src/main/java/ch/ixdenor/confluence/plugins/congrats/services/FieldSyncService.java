/*
 * Contract for a sync source: syncFields runs the whole sync, syncFieldForUser handles one user
 * under one configuration and format, and isSyncReady reports whether the source is available.
 */
package ch.ixdenor.confluence.plugins.congrats.services;

import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldSyncConfigEntity;

import com.atlassian.confluence.user.ConfluenceUser;

import java.text.SimpleDateFormat;

public interface FieldSyncService {

    void syncFields();
    void syncFieldForUser(
            FieldSyncConfigEntity fieldSyncConfigEntity,
            SimpleDateFormat simpleDateFormat,
            ConfluenceUser user);
    Boolean isSyncReady();
}
