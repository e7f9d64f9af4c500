/*
 * Copies an event entity into a JAXB-serialized model whose root element is named "field". It has
 * a full form that includes flags, run settings and the linked field, and a small form with only
 * id, name and description.
 */
package ch.ixdenor.confluence.plugins.congrats.rest.model;

import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.FIELD)
public class EventResourceModel implements Serializable{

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
    private Integer runs;
    @XmlElement
    private Integer period;
    @XmlElement
    private FieldResourceModel field;

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    public EventResourceModel() {}

    public EventResourceModel(EventEntity entity) {
        this(entity, false);
    }

    /**
     * When small is true, only id, name and description are copied. The other fields stay null,
     * and JAXB leaves null elements out of the output. A null small throws NullPointerException
     * when it is unboxed.
     */
    public EventResourceModel(EventEntity entity, Boolean small) {
        this.id = entity.getID();
        this.name = entity.getName();
        this.description = entity.getDescription();

        if (!small) {
            // The entity stores flags as integers, and only exactly 1 maps to true. Both 0 and 2
            // give false.
            this.active = entity.getActive() == 1;
            this.identifier = entity.getIdentifier();
            this.systemfield = entity.getSystemEvent() == 1;
            this.runs = entity.getRuns();
            this.period = entity.getPeriod();
            // The nested field stays null for events without a linked field entity.
            if(entity.getFieldEntity() != null) {
                this.field = new FieldResourceModel(entity.getFieldEntity());
            }
        }
    }

    public Integer getId() {
        return id;
    }
}
