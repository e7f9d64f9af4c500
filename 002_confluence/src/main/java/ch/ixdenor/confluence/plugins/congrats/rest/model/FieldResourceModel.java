/*
 * Copies a field entity into a JAXB-serialized model. It can also carry one user's date value for
 * that field, formatted as a string in a given time zone.
 */
package ch.ixdenor.confluence.plugins.congrats.rest.model;

import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldValueEntity;
import ch.ixdenor.confluence.plugins.congrats.utils.Utilities;

import java.io.Serializable;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldResourceModel implements Serializable {

    @XmlElement
    private Integer id;
    @XmlElement
    private String identifier;
    @XmlElement
    private Boolean active;
    @XmlElement
    private Boolean systemfield;
    @XmlElement
    private String name;
    @XmlElement
    private String description;
    @XmlElement
    private String value;

    public FieldResourceModel() {
    }

    /**
     * Flags map to true only when the entity stores 1. In this constructor, value stays null, so
     * the value element is omitted from the output.
     */
    public FieldResourceModel(FieldEntity fieldEntity) {
        this.id = fieldEntity.getID();
        this.name = fieldEntity.getName();
        this.active = fieldEntity.getActive() == 1;
        this.identifier = fieldEntity.getIdentifier();
        this.systemfield = fieldEntity.getSystemField() == 1;
        this.description = fieldEntity.getDescription();
    }

    /**
     * Builds on the one-argument constructor and then fills value. If the value entity or its date
     * is missing, value becomes an empty string instead of null, so the element is still written,
     * but empty. Otherwise Utilities.formatDate renders the date in the given time zone.
     */
    public FieldResourceModel(FieldEntity fieldEntity, FieldValueEntity fieldValueEntity, TimeZone timeZone) {
        this(fieldEntity);
        if(fieldValueEntity != null && fieldValueEntity.getDateValue() != null) {
            this.value = Utilities.formatDate(fieldValueEntity.getDateValue(), timeZone);
        } else {
            this.value = "";
        }

    }
}
