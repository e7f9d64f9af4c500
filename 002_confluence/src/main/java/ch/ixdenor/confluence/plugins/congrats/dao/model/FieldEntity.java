/*
 * Maps the FIELD table: a named field with an identifier and integer settings, whose per-user date
 * values and events are reached through one-to-many relations.
 */
package ch.ixdenor.confluence.plugins.congrats.dao.model;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("FIELD")
public interface FieldEntity extends Entity {

    @NotNull
    @StringLength(450)
    public String getIdentifier();
    public void setIdentifier(String identifier);

    public Integer getActive();
    public void setActive(Integer active);

    public Integer getSystemField();
    public void setSystemField(Integer systemField);

    @StringLength(450)
    public String getName();
    public void setName(String name);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);

    /**
     * Filled by querying FIELD_VALUES rows whose getFieldEntity points at this field, so the
     * reverse string must match that getter name exactly.
     */
    @OneToMany(reverse="getFieldEntity")
    public FieldValueEntity[] getValues();

    @OneToMany(reverse="getFieldEntity")
    public EventEntity[] getEvents();
}
