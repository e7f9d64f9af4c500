/*
 * Maps FIELD_VALUES: each row holds a required username and an optional date for one FieldEntity,
 * and FieldEntity.getValues gathers a field's rows.
 */
package ch.ixdenor.confluence.plugins.congrats.dao.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("FIELD_VALUES")
public interface FieldValueEntity extends Entity {

    public FieldEntity getFieldEntity();
    public void setFieldEntity(FieldEntity fieldEntity);

    @NotNull
    public String getUsername();
    public void setUsername(String username);

    public Date getDateValue();
    public void setDateValue(Date dateValue);
}
