package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The chat with one buddy: its lines, its view and the commands of that screen.
 */
public final class ChatSession implements CommandListener {

    Buddy buddy;
    String title;
    final ChatView view;
    private final Vector lines = new Vector();

    public ChatSession(String title, Buddy buddy) {
        this.title = title;
        this.buddy = buddy;
        view = new ChatView(title);
        view.addCommand(new Command("Reply", Command.OK, 1));
        view.addCommand(new Command("Next", Command.SCREEN, 2));
        view.addCommand(new Command("Previous", Command.SCREEN, 3));
        view.addCommand(new Command("Details", Command.ITEM, 4));
        view.addCommand(new Command("Close", Command.SCREEN, 5));
        view.addCommand(new Command("Close others", Command.SCREEN, 6));
        view.addCommand(new Command("Close all", Command.SCREEN, 7));
        view.addCommand(new Command("Back", Command.BACK, 8));
        view.setCommandListener(this);
    }

    /**
     * The colour of a line's header: incoming lines blue, own lines red.
     */
    public static int lineStyle(boolean incoming) {
        // Also the text colour when append gets -1.
        return incoming ? 0x0000C0 : 0xC00000;
    }

    public final boolean isActive() {
        return SessionRegistry.activeSession == this;
    }

    /**
     * Adds a line under a "[time] from" header in the given colour, -1 for the header's. A line
     * that is not silent takes the focus.
     */
    public final void append(String from, String text, String detail, long time, boolean incoming, boolean silent, int color) {
        // The line's position in lines; every row it writes is tagged with it, so
        // ChatView.getSelectedIndex leads back here.
        int index = lines.size();
        ChatLine line = new ChatLine(incoming, ByteUtil.toBytes(text), color == -1 ? lineStyle(incoming) : color);
        lines.addElement(line);
        // Drops the first 11 characters, the date and its separator, as HistoryEntry does.
        view.addText("[" + TimeUtil.format(time).substring(11) + "] " + from, lineStyle(incoming), Font.STYLE_BOLD, index);
        view.newLine(index);
        // The detail goes in parentheses only when not empty; it must not be null.
        TextFormatter.append(view, detail.length() == 0 ? text : text + " (" + detail + ")", Font.STYLE_PLAIN, line.color, index);
        view.newLine(index);
        // A silent line leaves the focus where the reader put it.
        if (!silent) {
            view.setFocusIndex(view.getLineCount() - 1);
        }
    }

    public final void refresh() {
        SessionRegistry.refreshTitle(this);
    }

    /**
     * Something happened: the buddy's row shows it.
     */
    public final void touch() {
        buddy.update();
    }

    public final void redraw() {
        view.invalidate();
    }

    public final Vector getLines() {
        return lines;
    }

    /**
     * Shows the session; what was unread in it is read.
     */
    public final void show() {
        SessionRegistry.activeSession = this;
        // All three unread flags go at once; flag 16 (open chat) stays.
        buddy.setFlag(64 | 128 | 256, false);
        buddy.update();
        refresh();
        App.display.setCurrent(view);
    }

    /**
     * The buddy's presence: the caption is green while it is signed on.
     */
    public final void setLevel(int level) {
        // Above 0 green; otherwise ListView's default caption colour.
        view.captionColor = level > 0 ? 0x008000 : 0x000080;
        redraw();
    }

    /**
     * Asks for a text to the buddy, sends it and shows it in the buddy's session.
     */
    static void reply(final Buddy buddy) {
        App.ask(buddy.getName(), "", TextField.ANY, new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                String text = ((TextBox) displayable).getString();
                // Back, or OK with empty text, sends nothing.
                if (command.getCommandType() == Command.OK && text.length() > 0) {
                    NetState.send(new Request(buddy.getInfo(0), 3, new byte[0], ByteUtil.toBytes(text)));
                    SessionRegistry.postMessage(buddy, text, System.currentTimeMillis(), buddy.getName(), -1);
                }
                // Returns to the buddy's session when one exists; otherwise dispatch 19.
                if (!SessionRegistry.focusSession(buddy)) {
                    UiDispatcher.dispatch(19, null);
                }
            }
        });
    }

    public final void commandAction(Command command, Displayable displayable) {
        String id = buddy.getInfo(0);
        // The priority set in the constructor names the command, so changing a priority there
        // changes what it does.
        switch (command.getPriority()) {
            case 1:
                reply(buddy);
                break;
            case 2:
            case 3:
                // Next (2) passes true, Previous (3) false.
                SessionRegistry.switchSession(this, command.getPriority() == 2);
                break;
            case 4:
                SessionRegistry.showLineDetails(id, buddy.getName());
                break;
            // This session stays open and shown, so only its title needs refreshing.
            case 6:
                SessionRegistry.closeSessions(id, 2);
                refresh();
                break;
            case 5:
            case 7:
                // Close (5) passes mode 1, Close all (7) mode 3.
                SessionRegistry.closeSessions(id, command.getPriority() == 5 ? 1 : 3);
                // a closed session goes back to the contact list
            case 8:
                // No session is active while the contact list is shown.
                SessionRegistry.activeSession = null;
                UiDispatcher.dispatch(19, null);
                break;
        }
    }
}
