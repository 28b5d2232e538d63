package unnamed;

import javax.microedition.lcdui.Alert;

/**
 * A change of screen by code, run on the UI thread through dispatch: 7 redraws the traffic
 * count, 19 goes back to the contact list, 20 shows an alert over the contact list, 21 over the
 * sign-on screen, 22 over the current screen, 23 reconnects.
 */
public final class UiDispatcher implements Runnable {

    private final int code;
    private final Object arg;

    public UiDispatcher(int code, Object arg) {
        this.code = code;
        this.arg = arg;
    }

    public static void dispatch(int code, Object arg) {
        // callSerially runs it later on the UI thread, so the caller does not wait.
        App.display.callSerially(new UiDispatcher(code, arg));
    }

    /**
     * Lights the screen for an incoming message.
     */
    public static void wakeUp() {
        App.display.flashBacklight(1000);
    }

    public final void run() {
        switch (code) {
            case 7:
                // Cleared before drawing, so traffic added meanwhile marks the count again.
                Traffic.meter.setDirty(false);
                // The caption shows the own id (setting 254) and the bytes counted so far.
                Roster.instance().view.setCaption(Settings.getString(254) + "  " + Traffic.total + " B");
                break;
            case 19:
                App.display.setCurrent(Roster.instance().view);
                break;
            case 20:
                App.display.setCurrent((Alert) arg, Roster.instance().view);
                break;
            case 21:
                App.display.setCurrent((Alert) arg, App.signOn);
                break;
            case 22:
                // Alerts.current() is shown after the alert.
                App.display.setCurrent((Alert) arg, Alerts.current());
                break;
            case 23:
                // Gives the server a moment before the next attempt.
                try {
                    // Runs on the UI thread, which waits out the 3 seconds too.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                }
                NetState.connect();
                break;
        }
    }
}
