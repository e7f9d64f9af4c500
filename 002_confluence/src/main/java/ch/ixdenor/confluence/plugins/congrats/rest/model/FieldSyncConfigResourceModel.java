/*
 * JSON model of one field sync configuration, serialized by Jackson. Because unknown properties
 * are ignored, incoming JSON with extra keys still binds. It flattens the linked field's
 * identifier next to a full nested field model.
 */
package ch.ixdenor.confluence.plugins.congrats.rest.model;

import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldSyncConfigEntity;

import com.atlassian.confluence.api.serialization.RestEnrichable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@RestEnrichable
@JsonIgnoreProperties(ignoreUnknown=true)
public class FieldSyncConfigResourceModel {

    @JsonProperty
    private Integer id;
    @JsonProperty
    private String name;
    @JsonProperty
    private String fieldIdentifier;
    @JsonProperty
    private String dateFormat;
    @JsonProperty
    private FieldResourceModel field;

    /**
     * Jackson uses this constructor when deserializing request bodies.
     */
    public FieldSyncConfigResourceModel() {}

    /**
     * The entity must have a linked field entity. Without one, getFieldEntity().getIdentifier()
     * throws NullPointerException. fieldIdentifier repeats field.identifier so clients can read it
     * without going into the nested object.
     */
    public FieldSyncConfigResourceModel(FieldSyncConfigEntity entity) {
        this.id = entity.getID();
        this.name = entity.getName();
        this.dateFormat = entity.getDateFormat();
        this.fieldIdentifier = entity.getFieldEntity().getIdentifier();
        this.field = new FieldResourceModel(entity.getFieldEntity());
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFieldIdentifier() {
        return fieldIdentifier;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public FieldResourceModel getField() {
        return field;
    }
}
