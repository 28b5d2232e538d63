package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Notices over the current screen: a new message, the details of a chat line.
 */
public final class Alerts {

    public static Displayable current() {
        return App.display.getCurrent();
    }

    /**
     * A new message from a buddy, shown for two seconds over the screen; not over another alert.
     */
    public static void announce(Displayable over, String text, Buddy from) {
        // Over null there is no screen to come back to, and the platform refuses an Alert as the
        // screen that follows an Alert, so nothing is shown in either case.
        if (over != null && !(over instanceof Alert)) {
            Alert alert = new Alert(from.getName(), text, null, AlertType.INFO);
            alert.setTimeout(2000);
            App.display.setCurrent(alert, over);
        }
    }

    /**
     * The session is no longer the one in front.
     */
    public static void hide(ChatSession session) {
        // Only clears the active session when it is this one; hiding another session leaves the
        // active one alone.
        if (SessionRegistry.activeSession == session) {
            SessionRegistry.activeSession = null;
        }
    }

    /**
     * Shown through UiDispatcher, once the command menu that asked for it has closed; shown at
     * once, the screen under the menu is painted over it.
     */
    public static void showInfo(boolean incoming, String text, String from, String colorInfo) {
        // "<< " marks a line that came in, ">> " one that was sent; the colour info goes on its
        // own line under the text.
        Alert alert = new Alert((incoming ? "<< " : ">> ") + from, text + "\n" + colorInfo, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        UiDispatcher.dispatch(22, alert);
    }
}
