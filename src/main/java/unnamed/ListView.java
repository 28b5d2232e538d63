/*
 * Draws a scrolling list on a Canvas: a caption bar in captionColor, then, from row top down, as
 * many rows as fit, each filled by the subclass's fillItem and drawn by paintItem. focus and top
 * stay in range through updateLayout, which setFocusIndex calls on every move. The view keeps its
 * own list of commands and its listener so that handleSelect can fire the priority-4 command as if
 * it were chosen from the menu. Subclasses may override handleSelect, handlePointer, onUnfocus and
 * paintItem.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list on a Canvas: a caption bar, then the rows that a subclass counts and describes. The
 * keys move the focus, fire selects, a tap focuses a row.
 */
public abstract class ListView extends Canvas {

    // Marks drawn for a row's image: 0 unread, any other an open item.
    private static final String MARKS = "*>";

    /**
     * Canvas offers no way to read added commands back, so addCommand keeps them here for
     * getCommand.
     */
    private final Vector commands = new Vector();
    private CommandListener listener;
    private String caption;
    int captionColor = 0x000080;
    /**
     * focus is the focused row; top is the first row drawn below the caption.
     */
    private int focus;
    private int top;
    private boolean painting;

    public ListView(String caption) {
        this.caption = caption;
    }

    protected abstract int getRowCount();

    protected abstract void fillItem(int index, ListItem item);

    /**
     * Fire on a row: command 4.
     */
    protected boolean handleSelect() {
        fire(getCommand(4));
        return true;
    }

    protected boolean handlePointer(int x) {
        return false;
    }

    protected void onUnfocus() {
    }

    public final int getRowHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    public final int getFocusIndex() {
        return focus;
    }

    public final void setFocusIndex(int index) {
        focus = index;
        updateLayout();
        invalidate();
    }

    public final void setCaption(String caption) {
        this.caption = caption;
        invalidate();
    }

    public final void invalidate() {
        repaint();
    }

    /**
     * Keeps the focus on a row and the focused row on screen.
     */
    public final void updateLayout() {
        int rows = getRowCount();
        // The screen height in rows, less the caption row, and at least 1. Example: height 200 and
        // row height 16 give 12 - 1 = 11 rows.
        int shown = Math.max(1, getHeight() / getRowHeight() - 1);
        // With no rows the min gives -1, and the max brings focus back to 0.
        focus = Math.max(0, Math.min(focus, rows - 1));
        // Example: 11 rows shown, focus 15 and top 0 give top = max(0, 5) = 5, so rows 5 to 15
        // show.
        top = Math.max(Math.min(top, focus), focus - shown + 1);
    }

    public final void resetScroll() {
        top = 0;
        focus = 0;
    }

    /**
     * True while the rows are being painted.
     */
    public final boolean isDeferred() {
        return painting;
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
        commands.addElement(command);
    }

    public final void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.listener = listener;
    }

    /**
     * The command added with this priority, or null.
     */
    public final Command getCommand(int priority) {
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getPriority() == priority) {
                return command;
            }
        }
        return null;
    }

    public final void fire(Command command) {
        if (command != null && listener != null) {
            listener.commandAction(command, this);
        }
    }

    protected final void paint(Graphics g) {
        // Set in a try/finally so isDeferred is false again even if painting a row throws.
        painting = true;
        try {
            int width = getWidth();
            int height = getRowHeight();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, getHeight());
            g.setColor(captionColor);
            g.fillRect(0, 0, width, height);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getDefaultFont());
            g.drawString(caption == null ? "" : caption, 2, 1, Graphics.TOP | Graphics.LEFT);
            // Rows start one row height down, under the caption, and stop at the screen's bottom
            // or after the last row.
            for (int i = top, y = height; i < getRowCount() && y < getHeight(); i++, y += height) {
                paintItem(g, i, 0, y, width, y + height, i == focus ? 1 : 0);
            }
        } finally {
            painting = false;
        }
    }

    /**
     * Paints a row; flags bit 1 marks the focused row.
     */
    protected void paintItem(Graphics g, int index, int x, int top, int width, int bottom, int flags) {
        ListItem item = new ListItem();
        fillItem(index, item);
        if ((flags & 1) != 0) {
            g.setColor(0xC0D0FF);
            g.fillRect(x, top, width, bottom - top);
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, item.style, Font.SIZE_MEDIUM);
        g.setFont(font);
        int left = x + item.indent + 2;
        if (item.image >= 0) {
            g.setColor(0xC00000);
            // Math.min caps the index at 1: image 0 draws '*', any higher '>'.
            g.drawChar(MARKS.charAt(Math.min(item.image, 1)), left, top + 1, Graphics.TOP | Graphics.LEFT);
            // The text moves right by the width of a wide character to leave room for the mark.
            left += font.charWidth('W');
        }
        g.setColor(item.color);
        g.drawString(item.text, left, top + 1, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int key) {
        int action = getGameAction(key);
        if (action == UP && focus > 0) {
            setFocusIndex(focus - 1);
        } else if (action == DOWN) {
            setFocusIndex(focus + 1);
        } else if (action == FIRE) {
            handleSelect();
        }
    }

    protected final void keyRepeated(int key) {
        keyPressed(key);
    }

    protected final void pointerPressed(int x, int y) {
        // Subtracting 1 skips the caption row. Example: row height 16, top 3 and y 40 give 3 + 2 -
        // 1 = 4. A tap on the caption gives top - 1, which the check ignores.
        int row = top + y / getRowHeight() - 1;
        if (row >= top && row < getRowCount()) {
            setFocusIndex(row);
            handlePointer(x);
        }
    }

    protected final void hideNotify() {
        // Called when the Canvas leaves the screen, so a subclass can react to losing it.
        onUnfocus();
    }
}
