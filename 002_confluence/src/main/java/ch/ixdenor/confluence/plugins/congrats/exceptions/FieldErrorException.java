/*
 * Checked exception carrying a map from field name to error message, supplied at construction and
 * extended through addMissingField.
 */
package ch.ixdenor.confluence.plugins.congrats.exceptions;

import java.util.Map;

public class FieldErrorException extends Exception {
    private Map<String, String> fields;


    public FieldErrorException() {
        super();
    }

    public FieldErrorException(String msg, Map<String, String> fields) {
        super(msg);
        this.fields = fields;
    }

    /**
     * @return the fields
     */
    public Map<String, String> getFields() {
        return fields;
    }

    /**
     * Writes into the map given to the two-argument constructor. After the no-argument constructor
     * that map is null.
     */
    public void addMissingField(String field, String message) {
        fields.put(field, message);
    }
}
