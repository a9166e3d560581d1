package de.drarotra.timetracker.commons.sync;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One change recorded in the journal.
 *
 */
public class JournalEntry {

    /**
     * Changed object type.
     */
    public static enum Type {
        /**
         * Project.
         */
        PROJECT,
        /**
         * Time entry.
         */
        TASK
    }

    /**
     * Change operation.
     */
    public static enum Operation {
        /**
         * Created.
         */
        CREATE,
        /**
         * Edited.
         */
        EDIT,
        /**
         * Deleted.
         */
        DELETE
    }

    /**
     * Object type.
     */
    private Type type;
    /**
     * Operation.
     */
    private Operation operation;
    /**
     * Object id.
     */
    private String id;

    /**
     * Constructor.
     * @param type object type
     * @param operation operation
     * @param id object id
     */
    public JournalEntry(final Type type, final Operation operation, final String id) {
        this.type = type;
        this.operation = operation;
        this.id = id;
    }

    /**
     * Constructor from the parts of {@link #toString()}.
     * @param type name of the object type
     * @param operation name of the operation
     * @param id object id
     * @throws IllegalArgumentException if type or operation is not a known name
     */
    public JournalEntry(final String type, final String operation, final String id) {
        this(Type.valueOf(type), Operation.valueOf(operation), id);
    }

    /**
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the operation
     */
    public Operation getOperation() {
        return operation;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof JournalEntry)) {
            return false;
        }
        JournalEntry e = (JournalEntry) other;
        return new EqualsBuilder().append(type, e.type)
                .append(operation, e.operation)
                .append(id, e.id).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(type).append(operation).append(id).toHashCode();
    }

    /**
     * Serialized form read back by the String constructor, e.g. "PROJECT,EDIT,4711".
     * @return type, operation and id separated by ','
     */
    @Override
    public String toString() {
        return type + "," + operation + "," + id;
    }
}
