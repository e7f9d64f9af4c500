/*
 * Declares the operations for managing custom fields and the per-user date values stored against
 * them. Fields are found by numeric id or identifier, and saveField creates or updates depending
 * on the id. The value methods read, write or delete one user's date for a given field.
 */
package ch.ixdenor.confluence.plugins.congrats.dao;

import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldValueEntity;
import ch.ixdenor.confluence.plugins.congrats.exceptions.FieldErrorException;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public interface FieldService{
	
	public FieldEntity getField(Long id);
	
	public FieldEntity getFieldByIdentifier(String identifier);
	
	public FieldEntity[] getFields();
	
	public FieldEntity saveField(Long id, String name, String description, Boolean active) throws FieldErrorException;
	
	public Boolean removeField(Long id);
	
	public FieldValueEntity getValue(FieldEntity field, ConfluenceUser user);
	
	public FieldValueEntity setValue(FieldEntity field, ConfluenceUser user, Date date);
	
	public void removeValue(FieldEntity field, ConfluenceUser user);
	
	public void removeAllEntityValues(Long id);

}
