/*
 * Maps the EVENT table as an Active Objects entity holding a named event with an identifier,
 * period, description and integer settings, tied to one FieldEntity. FieldEntity.getEvents reads
 * these rows back through getFieldEntity, and NotificationEntity points at them.
 */
package ch.ixdenor.confluence.plugins.congrats.dao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("EVENT")
public interface EventEntity extends Entity {

    /**
     * These are the values meant for setPeriod, but the period column is a plain nullable Integer,
     * so the mapping itself does not limit it to these three.
     */
    public final static int PERIOD_YEAR   = 0;
    public final static int PERIOD_MONTH  = 1;
    public final static int PERIOD_WEEK   = 2;

    /**
     * This is the foreign key to FIELD. FieldEntity.getEvents names this getter as its reverse, so
     * renaming it breaks that relation.
     */
    public FieldEntity getFieldEntity();
    public void setFieldEntity(FieldEntity fieldEntity);

    /**
     * The name of the notification.
     */
    @NotNull
    @StringLength(450)
    public String getName();
    public void setName(String name);

    /**
     * @return The identifier of the notification
     */
    @NotNull
    @StringLength(450)
    public String getIdentifier();

    public void setIdentifier(String identifier);

    /**
     * @return The period as Integer value
     */
    public Integer getPeriod();

    /**
     * @param period The Period as integer value.
     */
    public void setPeriod(Integer period);

    public Integer getRuns();
    public void setRuns(Integer runs);
    public Integer getActive();
    public void setActive(Integer active);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);

    public Integer getSystemEvent();
    public void setSystemEvent(Integer systemEvent);

}
