/*
 * Appends chat lines to a record store per buddy id and reads them back by position. Each call
 * opens the store, creating it when missing, and closes it before returning. store writes the
 * fields in the order entry parses them. Failures are logged and give 0 or null instead of
 * throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stored chat lines, a record store per buddy; a record holds the text, direction, name and time.
 */
public final class History {

    private static RecordStore open(String id) throws RecordStoreException {
        // The store is named "h" plus the id and is created when missing, so count on a new id
        // gives 0.
        return RecordStore.openRecordStore("h" + id, true);
    }

    public static void store(String id, String text, byte direction, String name, long time) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // entry reads these in this order; the name is written but entry skips it.
            out.writeUTF(text);
            out.writeByte(direction);
            out.writeUTF(name);
            out.writeLong(time);
            RecordStore store = open(id);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
            Log.write("history: " + e);
        }
    }

    public static int count(String id) {
        try {
            RecordStore store = open(id);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (Exception e) {
            Log.write("history: " + e);
            return 0;
        }
    }

    /**
     * The index-th stored line, counting from 0, or null when it can't be read.
     */
    public static HistoryEntry entry(String id, int index) {
        try {
            RecordStore store = open(id);
            // Record ids start at 1, so index 0 is record 1. getRecord returns a copy of the
            // bytes, so the store can be closed before they are parsed.
            DataInputStream in = ByteUtil.openStream(store.getRecord(index + 1));
            store.closeRecordStore();
            String text = in.readUTF();
            byte direction = in.readByte();
            in.readUTF();
            return new HistoryEntry(in.readLong(), direction, text);
        } catch (Exception e) {
            Log.write("history: " + e);
            return null;
        }
    }
}
