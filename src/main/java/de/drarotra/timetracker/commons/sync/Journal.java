package de.drarotra.timetracker.commons.sync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Keeps track on the changes to a project.
 * 
 *
 */
public class Journal {

    /**
     * Encoding.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Journal entries.
     */
    protected ArrayList<JournalEntry> entries = null;

    /**
     * Timstamp of last sync.
     */
    private long lastSync  = 0l;

    /**
     * Transient storage.
     */
    private File storage = null;

    /**
     * Constructor.
     */
    public Journal() {
        entries = new ArrayList<JournalEntry>();
    }

    /**
     * Constructor.
     * @param store transient
     */
    public Journal(final String store) {
        // A null store leaves storage unset, so store and restore do nothing and the journal
        // starts empty.
        if (store != null) {
            this.storage = new File(store);
        }
        // The list must exist before restore, which appends parsed entries to it.
        entries = new ArrayList<JournalEntry>();
        try {
            restore();
        } catch (IOException e) {
            // A failed read happens before any parsing, so the journal stays empty with lastSync
            // 0, which SyncEngine treats as never synchronized.
            e.printStackTrace();
        }
    }

    /**
     * Adds entry.
     * @param entry entry
     */
    public void addEntry(final JournalEntry entry) {
        entries.add(entry);
    }

    /**
     * Clears entries.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Has entry?
     * @param type object type
     * @param operation operation
     * @param id id
     * @return <code>true</code> if entry of given type, operation and id exists,
     * otherwise <code>false</code>
     */
    public boolean hasEntry(final JournalEntry.Type type, final JournalEntry.Operation operation, final String id) {
        boolean found = false;
        for (JournalEntry e : entries) {
            if (e.getType() == type && e.getOperation() == operation && e.getId().equals(id)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Has entry?
     * @param entry entry
     * @return <code>true</code> if journal entry exists, otherwise <code>false</code>
     */
    public boolean hasEntry(final JournalEntry entry) {
        return entries.contains(entry);
    }

    /**
     * @param entries the entries to set
     */
    public void setEntries(final ArrayList<JournalEntry> entries) {
        this.entries = entries;
    }

    /**
     * @return the entries
     */
    public ArrayList<JournalEntry> getEntries() {
        return entries;
    }

    /**
     * @return the lastSync
     */
    public long getLastSync() {
        return lastSync;
    }

    /**
     * @param lastSync the lastSync to set
     */
    public void setLastSync(final long lastSync) {
        this.lastSync = lastSync;
    }

    /**
     * serialize journal.
     * @return serialized data
     */
    protected String getSerialized() {
        // Format is each entry's toString plus ';', then '|' and lastSync: one entry and lastSync
        // 42 give "<entry>;|42". restoreFromSerialized keeps only entries whose text splits on
        // ',' into exactly three parts.
        StringBuffer buf = new StringBuffer();
        for (JournalEntry e : entries) {
            buf.append(e.toString());
            buf.append(";");
        }
        buf.append("|");
        buf.append(lastSync);
        return buf.toString();
    }

    /**
     * Store.
     * @throws IOException if error occurs
     */
    public void store() throws IOException {
        // A missing file is created, so the journal and last sync outlive the service.
        if (storage != null) {
            FileUtils.writeStringToFile(storage, getSerialized(), ENCODING);
        }
    }

    /**
     * Restore.
     * @throws IOException if error occurs
     */
    protected void restore() throws IOException {
        if (storage != null && storage.exists()) {
            String serialized = FileUtils.readFileToString(storage, ENCODING);
            restoreFromSerialized(serialized);
        }
    }

    /**
     * Restore journal after loading from storage.
     * @param serialized serialized journal
     */
    protected void restoreFromSerialized(final String serialized) {
        // An empty journal serializes as "|0", which splits into "" and "0": lastSync is restored
        // and the empty entry text yields no entries.
        String[] fields = serialized.split("\\|");
        if (fields.length >= 2) {
            // A non-numeric value throws NumberFormatException, which the constructor does not
            // catch.
            lastSync = Long.parseLong(fields[1]);
            String[] entryStrings = fields[0].split(";");
            for (int i = 0; i < entryStrings.length; i++) {
                String[] parts = entryStrings[i].split(",");
                // Entry text with any other number of comma-separated parts is dropped.
                if (parts.length == 3) {
                    JournalEntry entry = new JournalEntry(
                            parts[0],
                            parts[1],
                            parts[2]);
                    entries.add(entry);
                }
            }
        }
    }

}
