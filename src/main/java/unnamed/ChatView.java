package unnamed;

import java.util.Vector;

/**
 * A chat session's screen: rows of text, each tagged with the index of the chat line it shows
 * (-1 for none).
 */
public final class ChatView extends ListView {

    private final Vector rows = new Vector();
    /**
     * Same length as rows: lineOfRow[i] is the chat line of row i.
     */
    private final Vector lineOfRow = new Vector();
    private ListItem open;

    public ChatView(String caption) {
        super(caption);
    }

    /**
     * Adds text to the row being written, starting one if none is.
     */
    public final void addText(String text, int color, int style, int line) {
        if (open == null) {
            // A row and its tag are added together so both vectors stay the same length.
            rows.addElement(open = new ListItem());
            lineOfRow.addElement(new Integer(line));
        }
        // Text adds up; the colour and style of the last call apply to the whole row.
        open.text += text;
        open.color = color;
        open.style = style;
        updateLayout();
    }

    /**
     * Ends the row being written; with none, adds an empty row.
     */
    public final void newLine(int line) {
        if (open == null) {
            // An empty row, so each newLine ends exactly one row.
            addText("", 0, 0, line);
        }
        open = null;
    }

    /**
     * The chat line of the focused row, or -1.
     */
    public final int getSelectedIndex() {
        // Relies on the focus being within rows, which updateLayout keeps.
        return rows.isEmpty() ? -1 : ((Integer) lineOfRow.elementAt(getFocusIndex())).intValue();
    }

    public final int getLineCount() {
        return rows.size();
    }

    /**
     * A colour as six hex digits, after a '#' when withHash.
     */
    public final String colorInfo(int rgb, boolean withHash) {
        // The 0x1000000 bit forces seven hex digits and substring drops it, keeping leading zeros:
        // 0xC0 gives "0000c0".
        String hex = Integer.toHexString(0x1000000 | rgb).substring(1);
        return withHash ? "#" + hex : hex;
    }

    protected final int getRowCount() {
        return rows.size();
    }

    protected final void fillItem(int index, ListItem item) {
        ListItem row = (ListItem) rows.elementAt(index);
        item.text = row.text;
        item.color = row.color;
        item.style = row.style;
    }
}
