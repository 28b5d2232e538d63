/*
 * Turns numeric error codes into exceptions whose message comes from the string table, and decides
 * from constructor-set flags how the UI reacts. showError reads the fatal, warning and needsReset
 * flags: a fatal error suspends and disconnects the network state, then either counts down a retry
 * on a new thread or shows an error alert that stays until dismissed; a non-fatal warning shows a
 * warning alert routed by login state. Which constructor is used fixes all three flags, so it
 * decides whether showError does anything at all.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class ErrorException extends Exception {

    /**
     * Looked up as "error_<code>" for the message and printed with the subcode by formatCode, e.g.
     * code 230 and subcode 4 give "#230.4".
     */
    private int errorCode;
    private int errorSubcode;
    private int linkType;
    private boolean warning;
    /**
     * Read only on the fatal path of showError, where it clears the session before disconnecting.
     */
    private boolean needsReset;
    public boolean fatal;

    /**
     * Replaces the first "EXT" in the looked-up text with i, e.g. "Failed EXT" with i = 5 becomes
     * "Failed 5"; text without the marker is returned unchanged.
     */
    public static String buildMessage(int code, int i) {
        String text = Strings.get("error_" + code);

        int idx = text.indexOf("EXT");
        if (idx != -1) {
            text = text.substring(0, idx) + i + text.substring(idx + 3);

            // The extra "error_ext_<i>" line is added only for code 230 and only when the marker
            // was found.
            if (code == 230) {
                text += "\n" + Strings.get("error_ext_" + i);
            }
        }
        return text;
    }

    private String formatCode() {
        return "#" + this.errorCode + "." + this.errorSubcode;
    }

    /**
     * The byte argument only picks this overload; the result is fatal, with no session reset.
     */
    public ErrorException(int code, int i, byte b) {
        super(buildMessage(code, i));
        this.errorCode = code;
        this.errorSubcode = i;
        this.fatal = true;
        this.warning = true;
        this.needsReset = false;
    }

    /**
     * Only link types 2001 and 2003 set flags; any other type leaves fatal and warning false, so
     * showError shows nothing and returns null.
     */
    public ErrorException(int code, int i, int linkType) {
        super(buildMessage(code, i));
        this.errorCode = code;
        this.errorSubcode = i;
        this.linkType = linkType;
        switch (this.linkType) {
            case 2001:
                this.fatal = true;
                this.warning = true;
                this.needsReset = false;
                break;
            case 2003:
                this.fatal = false;
                this.warning = true;
                this.needsReset = true;
        }
    }

    /**
     * Never fatal; with warning false, showError shows nothing and returns null.
     */
    public ErrorException(int code, int i, boolean warning) {
        super(buildMessage(code, i));
        this.errorCode = code;
        this.errorSubcode = i;
        this.fatal = false;
        this.warning = warning;
        this.needsReset = false;
    }

    /**
     * needsReset is set here, but showError reads it only when fatal is true, which it is not.
     */
    public ErrorException(int code, int i) {
        super(buildMessage(code, i));
        this.errorCode = code;
        this.errorSubcode = i;
        this.fatal = false;
        this.warning = true;
        this.needsReset = true;
    }

    public final boolean isFatal() {
        return this.fatal;
    }

    public static synchronized Alert showError(ErrorException error) {
    	String action;
        Alert alert = null;
        if (error.fatal) {
            if (error.needsReset) {
                NetState.clearSession();
            }

            // The pending flag is read before suspending and written back afterwards, so
            // suspending leaves its value as it was.
            boolean wasPending = NetState.isPending();
            NetState.setSuspended(true);
            NetState.setPending(wasPending);

            NetState.disconnect();
            ItemComparator.reset();

            Status.setText(TimeUtil.format(-1L));
            Status.setVisible(true);

            int retry;
            // Retries only for retryable codes, with nothing pending and retries left. Otherwise
            // it shows an error alert that stays until dismissed.
            if ((
            	NetState.isRetryable(error.errorCode))
            	&& (!NetState.isPending())
            	&& (NetState.retriesLeft > 0)) {

                // Setting 91 is the total number of tries; with 3 tries and retriesLeft 3 the
                // status reads "#code.sub 1/3", and the decrement below makes the next one "2/3".
                retry = Settings.getValue(91);
            	action = error.formatCode()
            		+ " " + (retry - NetState.retriesLeft + 1) + "/"+  retry;

                Status.setText(action);

                NetState.retriesLeft--;

              	Log.write("err_code=" +error.formatCode());

              	(new Thread(new UiDispatcher(23, null))).start();

            } else {
            	// The status line shown above is hidden again before the error alert appears.
            	if (Status.isVisible()) {
            		Status.hide();
            	}
	
	            alert = new Alert(Strings.get("n0"), error.getMessage(), null, AlertType.ERROR);
	
	            alert.setTimeout(Alert.FOREVER);
	
	            UiDispatcher.dispatch(21, alert);
            }
        } else if (error.warning) {

            // Non-fatal path: a warning alert that also stays until dismissed.
            action = Strings.get("n4");
            alert = new Alert(action, error.getMessage(), null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);

            Status.hide();

            // Target 20 is used only when logged in; otherwise 21, the same target as the fatal
            // alert.
            if (NetState.isLoggedIn())
                UiDispatcher.dispatch(20, alert);
            else
                UiDispatcher.dispatch(21, alert);
        }

        // Null when a retry was started or when neither flag is set.
        return alert;
    }
}
