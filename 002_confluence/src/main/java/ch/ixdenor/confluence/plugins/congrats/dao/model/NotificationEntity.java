/*
 * Maps the NOTIFICATION table, recording a message from one username to a target username about an
 * EventEntity, with an optional date.
 */
package ch.ixdenor.confluence.plugins.congrats.dao.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("NOTIFICATION")
public interface NotificationEntity extends Entity {

  public EventEntity getEventEntity();
  public void setEventEntity(EventEntity eventEntity);

  @NotNull
  public String getUsername();
  public void setUsername(String username);

  @NotNull
  public String getTargetUsername();
  public void setTargetUsername(String targetUsername);

  public Date getDateValue();
  public void setDateValue(Date dateValue);

  /**
   * Unlimited length gives a large text column, so notification bodies are not held to the default
   * string column length.
   */
  @StringLength(StringLength.UNLIMITED)
  public String getNotification();
  public void setNotification(String notification);
}
