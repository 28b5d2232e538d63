package unnamed;

import javax.microedition.lcdui.Form;

/**
 * The status screen: one line of text, with the running task's cancel command.
 */
public final class Status {

    static final Form form = new Form(null);
    private static boolean visible;

    public static void setText(String text) {
        // Replaces the single line, so only the last text is shown.
        form.deleteAll();
        form.append(text);
    }

    public static void setVisible(boolean visible) {
        Status.visible = visible;
        // Setting it to false changes nothing on screen.
        if (visible) {
            App.display.setCurrent(form);
        }
    }

    public static boolean isVisible() {
        return visible;
    }

    /**
     * Only marks the screen hidden; the caller shows what comes next.
     */
    public static void hide() {
        visible = false;
    }
}
