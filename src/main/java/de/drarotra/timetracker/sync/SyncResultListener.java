package de.drarotra.timetracker.sync;

/**
 * Listener informed by the service about finished synchronizations and changed data.
 */
public interface SyncResultListener {

    /**
     * Kind of change.
     */
    enum ChangeType {
        /**
         * A synchronization finished.
         */
        SYNC_DONE,
        /**
         * Projects were created, changed or deleted.
         */
        PROJECT_CHANGE,
        /**
         * Time entries were created, changed or deleted.
         */
        TIME_CHANGE
    }

    /**
     * Called after a change. May be called outside the UI thread.
     * @param changed <code>true</code> if data changed
     * @param type kind of change
     */
    void update(boolean changed, ChangeType type);
}
