/*
 * Loads on first access: the bundled defaults first, then record 1 of the store, whose lines
 * replace defaults that have the same key. Values are strings stored under the key in decimal, and
 * ints are parsed on each read. put writes the whole table as one record, so after the first save
 * that record also holds the defaults.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Options by number: defaults from /settings.txt, the user's own from the record store
 * "settings".
 */
public final class Settings {

    private static Hashtable table;

    /**
     * Being synchronized makes concurrent first calls load only once. If the store fails, the
     * error is logged and the defaults stay.
     */
    private static synchronized Hashtable table() {
        if (table == null) {
            table = new Hashtable();
            read(Settings.class.getResourceAsStream("/settings.txt"), table);
            try {
                RecordStore store = RecordStore.openRecordStore("settings", true);
                if (store.getNumRecords() > 0) {
                    read(new ByteArrayInputStream(store.getRecord(1)), table);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                Log.write("settings: " + e);
            }
        }
        return table;
    }

    /**
     * Reads "key=value" lines into a table; lines starting with # are comments.
     */
    static void read(InputStream in, Hashtable into) {
        try {
            ByteArrayOutputStream bt = new ByteArrayOutputStream();
            // The whole stream is buffered before it is decoded, so a read error adds no lines.
            for (int b; (b = in.read()) != -1;) {
                bt.write(b);
            }
            String[] lines = ByteUtil.split(ByteUtil.asText(false, bt.toByteArray()), '\n');
            for (int i = 0; i < lines.length; i++) {
                int at = lines[i].indexOf('=');
                // at > 0 rejects lines that have no '=' or an empty key. Only the value is
                // trimmed, so "253 = x" stores the key "253 ", which getString(253) does not find.
                // A later line replaces an earlier one with the same key.
                if (at > 0 && !lines[i].startsWith("#")) {
                    into.put(lines[i].substring(0, at), lines[i].substring(at + 1).trim());
                }
            }
        } catch (Exception e) {
            Log.write("read: " + e);
        }
    }

    public static String getString(int key) {
        return (String) table().get(String.valueOf(key));
    }

    public static int lookup(int key, int otherwise) {
        String value = getString(key);
        // A missing key gives the default. A value that is not a number makes Integer.parseInt
        // throw a NumberFormatException to the caller.
        return value == null ? otherwise : Integer.parseInt(value);
    }

    public static int getValue(int key) {
        return lookup(key, 0);
    }

    public static boolean isOn(int key) {
        // Only the exact value 1 counts as on, and a missing key reads as 0.
        return getValue(key) == 1;
    }

    /**
     * Sets an option and keeps all of them in the record store.
     */
    public static synchronized void put(int key, String value) {
        table().put(String.valueOf(key), value);
        StringBuffer text = new StringBuffer();
        // This uses the field directly, which the table() call above has filled. Lines come out in
        // the Hashtable's enumeration order.
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            Object name = keys.nextElement();
            text.append(name).append('=').append(table.get(name)).append('\n');
        }
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            byte[] bt = ByteUtil.toBytes(text.toString());
            // Record 1 is the only record used: the first save adds it, and later saves overwrite
            // it. If the store fails, the error is logged, but the value stays set in memory.
            if (store.getNumRecords() == 0) {
                store.addRecord(bt, 0, bt.length);
            } else {
                store.setRecord(1, bt, 0, bt.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Log.write("settings: " + e);
        }
    }
}
