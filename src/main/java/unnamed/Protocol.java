/*
 * A single reader thread, started when the class is first loaded, takes the frames that the server
 * link queues in its inbox, parses each into a Response and routes it. The current task gets the
 * first chance at each message. Otherwise the message code picks the path: finishing sign-on, a
 * chat event for SessionRegistry, or a presence change for the roster. Code that adds frames must
 * notify on lock(), because the thread waits there whenever no link is set or the inbox is empty.
 */
package unnamed;

import java.util.Vector;

/**
 * The reader: woken through lock(), it takes the server link's frames from its inbox and hands
 * each message to its user: the current task, SessionRegistry or the roster.
 */
public final class Protocol implements Runnable {

    static SocketLink link;
    private static final Object lock = new Object();

    static {
        // Loading the class starts the reader, once for each time the class is loaded.
        new Thread(new Protocol()).start();
    }

    public static Object lock() {
        return lock;
    }

    /**
     * The server link's reader has ended: the user is no longer signed on.
     */
    public static void connectionLost() {
        NetState.setSuspended(true);
    }

    public final void run() {
        while (true) {
            byte[] frame;
            // Checking and taking the head of the inbox happen under the same monitor that wakers
            // notify on, so taking a frame does not race with a waker that also holds lock().
            synchronized (lock) {
                Vector inbox = link == null ? null : link.inbox;
                if (inbox == null || inbox.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                    // After any wakeup, including an interrupt, the loop checks the link and inbox
                    // again instead of assuming that a frame is there.
                    continue;
                }
                frame = (byte[]) inbox.elementAt(0);
                inbox.removeElementAt(0);
            }
            // Parsing and routing run outside the lock, so a slow handler does not hold up wakers.
            // An exception from one frame is logged, and the loop moves on to the next frame.
            try {
                handle(new Response(frame));
            } catch (Exception e) {
                Log.write("frame: " + e);
            }
        }
    }

    static void handle(Response message) throws java.io.IOException {
        BaseTask task = App.currentTask;
        // A task that returns true consumes the message, and none of the handling below runs.
        if (task != null && task.handleMessage(message)) {
            return;
        }
        String text = ByteUtil.asText(false, message.getBody());
        // The message is silent when its first extra byte is 1. An empty extra means not silent.
        boolean silent = message.extra.length > 0 && message.extra[0] == 1;
        long now = System.currentTimeMillis();
        Buddy buddy = Roster.findBuddy(message.id);
        // For codes 3, 4 and 7, messages from ids that are not in the roster are dropped. Codes
        // outside 2 to 7 are ignored.
        switch (message.code) {
            case 2:
                NetState.signedOn(text);
                break;
            case 3:
                if (buddy != null) {
                    SessionRegistry.handleMessage(buddy, new TextMessage(text, silent, now));
                }
                break;
            case 4:
                // The body of code 4 holds four fields split by semicolons; "12;0;a.txt;x" gives
                // 12, false, "a.txt" and "x", and an empty fourth field becomes null. The split
                // and parse run before the buddy check, so a malformed body fails even for an
                // unknown id.
                String[] parts = ByteUtil.split(text, ';');
                if (buddy != null) {
                    SessionRegistry.handleMessage(buddy, new FileTransferEvent(Integer.parseInt(parts[0]), parts[2],
                            parts[3].length() == 0 ? null : parts[3], parts[1].equals("1"), silent, now));
                }
                break;
            case 5:
            case 6:
                Roster.instance().presence(message);
                break;
            case 7:
                // The text splits at its first newline: "Ended\nby peer" gives "Ended" and "by
                // peer". Text with no newline is kept whole, with an empty detail.
                int end = text.indexOf('\n');
                if (buddy != null) {
                    SessionRegistry.handleMessage(buddy, new ServiceMessage(end == -1 ? text : text.substring(0, end),
                            end == -1 ? "" : text.substring(end + 1), silent, now));
                }
                break;
        }
    }
}
