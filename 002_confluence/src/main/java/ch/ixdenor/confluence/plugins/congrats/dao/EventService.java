/*
 * Declares the operations for reading, creating, updating and removing congratulation events, and
 * for recording notifications sent for them. Implementations look up events by numeric id or by
 * identifier string. saveEvent either creates an event or updates one, depending on whether the id
 * matches an existing event.
 */
package ch.ixdenor.confluence.plugins.congrats.dao;

import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.exceptions.FieldErrorException;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public interface EventService{
	
	public EventEntity getEvent(Long id);
	
	public EventEntity getEventByIdentifier(String identifier);
	
	public EventEntity[] getEvents();
	
	public EventEntity[] getActiveEvents();

	public EventEntity saveEvent(FieldEntity field, Long id, String name, String description, Boolean active, Integer period, Integer runs) throws FieldErrorException;
	
	public Boolean removeEvent(Long id);
	
	public void saveNotification(ConfluenceUser remoteUser, ConfluenceUser user, EventEntity event, Date date, String notification);
	
	public Boolean notificationExists(ConfluenceUser remoteUser, ConfluenceUser user, Integer eventId, Date date);

}
