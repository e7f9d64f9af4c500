/*
 * Maps the FIELD_SYNC table, linking a sync identifier of at most 10 characters, a date format of
 * at most 20 and a name to one FieldEntity.
 */
package ch.ixdenor.confluence.plugins.congrats.dao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("FIELD_SYNC")
public interface FieldSyncConfigEntity extends Entity {

    /**
     * @return An identifier
     */
    @NotNull
    @StringLength(10)
    String getSyncIdentifier();

    void setSyncIdentifier(String identifier);

    /**
     * NotNull makes the column non-nullable, so every row must be saved with a format.
     */
    @NotNull
    @StringLength(20)
    String getDateFormat();

    void setDateFormat(String format);

    @NotNull
    @StringLength(450)
    String getName();

    void setName(String name);

    FieldEntity getFieldEntity();
    void setFieldEntity(FieldEntity fieldEntity);

}
