package unnamed;

import java.util.Hashtable;

/**
 * The texts of /strings.txt by key; a key without a text stands for itself.
 */
public final class Strings {

    private static final Hashtable table = new Hashtable();

    static {
        // Same key=value format as the settings. A missing file leaves the table empty, so every
        // key stands for itself.
        Settings.read(Strings.class.getResourceAsStream("/strings.txt"), table);
    }

    public static String get(String key) {
        String text = (String) table.get(key);
        return text == null ? key : text;
    }
}
