package de.drarotra.timetracker.data;

/**
 * Wrapper Exception.
 * 
 *
 */
public class TimeTrackerException extends Exception {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 4301889677681092360L;

    /**
     * Constructor.
     */
    public TimeTrackerException() {
    }

    /**
     * Constructor.
     * @param message message
     */
    public TimeTrackerException(final String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param cause Throwable
     */
    public TimeTrackerException(final Throwable cause) {
        // The message becomes the cause's toString, or null for a null cause.
        super(cause);
    }

    /**
     * Constructor.
     * @param message message
     * @param cause Throwable
     */
    public TimeTrackerException(final String message, final Throwable cause) {
        // Keeps the given message and chains the cause.
        super(message, cause);
    }
}
