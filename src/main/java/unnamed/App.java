/*
 * Starts the client once, showing a sign-on form whose own id and server come from Settings, and
 * builds the details form beside it. Both forms send their commands to commandAction. Signing on
 * saves the two fields and runs NetState.connect on a new thread through run. Save gathers the
 * details into a field table for a RegisterTask on its own thread. exit goes through destroyApp,
 * which disconnects, before telling the platform the MIDlet is done.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the sign-on form, then the contact list; also the own details form.
 */
public final class App extends MIDlet implements CommandListener, Runnable {

    // The fields of the details form, by their number in RegisterTask's field table.
    private static final int[] DETAILS = { 1, 36, 37, 4, 3, 11, 13 };
    /**
     * Parallel to DETAILS and to the order of the details form's items; index 5, gender, gets a
     * numeric field starting at "0".
     */
    private static final String[] LABELS = { "Nickname", "First name", "Last name", "E-mail", "Home page",
            "Gender (0-2)", "Birthday (d.m.yyyy)" };

    /**
     * Set by BaseTask.run while a task runs and read by Channel's reader to route frames; a task
     * clears it only if it is still the one set.
     */
    public static BaseTask currentTask;
    static Display display;
    static Form signOn;
    private static App midlet;
    private static Form details;
    private TextField ownId;
    private TextField server;

    protected final void startApp() {
        // startApp runs again when the MIDlet resumes after a pause; a set display means the
        // screens already exist, so they are not rebuilt.
        if (display != null) {
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        new SessionRegistry();
        new Roster();
        signOn = new Form("Sign on");
        // Own id and server start from the values stored under keys 254 and 253, which
        // commandAction writes back on sign-on.
        signOn.append(ownId = new TextField("Own id", Settings.getString(254), 16, TextField.NUMERIC));
        signOn.append(server = new TextField("Server", Settings.getString(253), 64, TextField.URL));
        signOn.addCommand(new Command("Sign on", Command.OK, 1));
        signOn.addCommand(new Command("Exit", Command.EXIT, 2));
        signOn.setCommandListener(this);
        details = new Form("Details");
        for (int i = 0; i < DETAILS.length; i++) {
            details.append(new TextField(LABELS[i], i == 5 ? "0" : "", 64, i == 5 ? TextField.NUMERIC : TextField.ANY));
        }
        details.addCommand(new Command("Save", Command.OK, 1));
        details.addCommand(new Command("Back", Command.BACK, 2));
        details.setCommandListener(this);
        display.setCurrent(signOn);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        NetState.disconnect();
    }

    static void exit() {
        // The platform does not call destroyApp on notifyDestroyed, so exit calls it first to drop
        // the connection.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    static void showDetails() {
        display.setCurrent(details);
    }

    /**
     * Asks for a line of text; the listener gets the OK or Back command and the TextBox.
     */
    static void ask(String title, String text, int constraints, CommandListener listener) {
        TextBox box = new TextBox(title, text, 256, constraints);
        box.addCommand(new Command("OK", Command.OK, 1));
        box.addCommand(new Command("Back", Command.BACK, 2));
        box.setCommandListener(listener);
        display.setCurrent(box);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            exit();
        } else if (displayable == signOn) {
            Settings.put(254, ownId.getString());
            Settings.put(253, server.getString());
            new Thread(this).start();
        } else if (command.getCommandType() == Command.BACK) {
            UiDispatcher.dispatch(19, null);
        } else {
            // Slots are numbered as in RegisterTask's table; 41 covers the highest used, 37, and
            // slots not on the form stay null. Item i of the form fills slot DETAILS[i], so item 1
            // fills slot 36.
            String[] fields = new String[41];
            for (int i = 0; i < DETAILS.length; i++) {
                fields[DETAILS[i]] = ((TextField) details.get(i)).getString();
            }
            new Thread(new RegisterTask(fields)).start();
        }
    }

    /**
     * Signs on, away from the UI thread.
     */
    public final void run() {
        NetState.connect();
    }
}
