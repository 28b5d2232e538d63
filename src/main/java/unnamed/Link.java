package unnamed;

import java.util.Vector;

/**
 * What the server link and the peer channel share: their state, their reader thread and the
 * frames it has received.
 */
public abstract class Link {

    protected boolean connected;
    protected int linkType;
    protected Thread thread;
    protected Vector inbox;
    protected int sequenceBase;
    private boolean closing;

    public final boolean isClosing() {
        return closing;
    }

    public final void setClosing(boolean closing) {
        this.closing = closing;
    }

    /**
     * Stamped on every packet sent on this link: the base its sequence numbers count from.
     */
    public final int linkInfo() {
        // Channel.send attaches this to every packet.
        return sequenceBase;
    }

    // Rethrows any throwable without declaring it
    protected static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass undeclared; callers write "throw
        // rethrow(...)" so the compiler sees the path end, and nothing is ever returned.
        throw (T) thrown;
    }
}
