package unnamed;

/**
 * The session with the server: connecting and signing on, sending, and the state that error
 * handling reads.
 */
public final class NetState {

    public static Channel channel;
    public static int retriesLeft;

    // Pending: a sign-on waits for the server's answer. Suspended: not signed on.
    private static boolean pending;
    private static boolean suspended = true;

    /**
     * Connects to the server address (setting 253) and signs on with the own id (setting 254).
     */
    public static void connect() {
        SocketLink link = new SocketLink();
        Protocol.link = link;
        try {
            link.connect(Settings.getString(253));
            // Set before the sign-on request goes out, so that error handling on any thread
            // already sees a sign-on waiting.
            pending = true;
            // Code 1 is the sign-on; the server's code 2 answer reaches signedOn through Protocol.
            send(new Request(Settings.getString(254), 1, new byte[0], new byte[0]));
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * The server's contact list arrived: the sign-on is done.
     */
    static void signedOn(String contactList) {
        pending = false;
        suspended = false;
        // Each sign-on that succeeds restores the reconnect allowance from setting 91.
        retriesLeft = Settings.getValue(91);
        Roster.instance().load(contactList);
        Status.hide();
        UiDispatcher.dispatch(19, null);
    }

    public static void send(Request request) {
        try {
            Protocol.link.send(request);
        } catch (Exception e) {
            report(e);
        }
    }

    private static void report(Exception e) {
        if (!(e instanceof ErrorException)) {
            // Only an ErrorException is shown to the user; any other exception goes on to the
            // caller.
            throw (RuntimeException) e;
        }
        ErrorException.showError((ErrorException) e);
    }

    public static void disconnect() {
        if (Protocol.link != null) {
            // Does nothing before the first connect.
            Protocol.link.disconnect();
        }
    }

    /**
     * Forgets the session: no sign-on pending and no reconnects left.
     */
    public static void clearSession() {
        pending = false;
        retriesLeft = 0;
    }

    public static boolean isPending() {
        return pending;
    }

    public static void setPending(boolean pending) {
        NetState.pending = pending;
    }

    public static void setSuspended(boolean suspended) {
        NetState.suspended = suspended;
    }

    /**
     * Failures to reach or keep the server are retried; refused or malformed ones are not.
     */
    public static boolean isRetryable(int code) {
        return code == 120 || code == 121 || code == 123;
    }

    public static boolean isLoggedIn() {
        return !suspended;
    }
}
