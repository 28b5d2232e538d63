/*
 * Keeps one chat session per buddy identifier, getInfo(0), in a static Hashtable, and a Vector of
 * identifiers in opening order that drives the "n/m" window titles. handleMessage (remote events)
 * and postMessage (local text) both create the session on first use through addSession, then write
 * through appendToSession. addSession sets buddy flag 16 and removeSession clears it, so the flag
 * mirrors whether a session is open. Both methods update the table and the order vector together.
 * The remaining methods look sessions up by identifier and return quietly when none exists.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SessionRegistry {

    private static SessionRegistry instance;
    private static Hashtable sessions;
    /**
     * Identifiers in the order their sessions were opened. refreshTitle takes the 1-based position
     * from here.
     */
    private static Vector sessionOrder = new Vector();
    static ChatSession activeSession;

    /**
     * Each construction replaces the static instance.
     */
    public SessionRegistry() {
        instance = this;
    }

    /**
     * Routes one incoming event into the buddy's session and opens the session first when it is
     * missing. The whole update holds the class lock that postMessage holds, so the two do not
     * interleave and open one session only.
     */
    protected static void handleMessage(Buddy context, ChatEvent message) {

        UiDispatcher.wakeUp();
        synchronized (SessionRegistry.class) {
            // Sessions are keyed by getInfo(0). getInfo(1) serves as the sender and display name.
            String identifier = context.getInfo(0);

            if (!sessions.containsKey(identifier))
                addSession(context, context.getInfo(1));

            ChatSession session = (ChatSession) sessions.get(identifier);
            // A silent message is still appended, but it skips the alert and does not take the
            // focus.
            boolean silent = message.isSilent();

            // Read before anything is appended, so the unread flags below reflect the session's
            // state before this event.
            boolean active = session.isActive();

            if (message instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) message;

                // Flag 64 marks unread text, and only while the session is not active. The service
                // and file branches use flags 128 and 256 the same way.
                if (!active) {
                    context.setFlag(64, true);
                }

                // Only text messages are appended with the incoming flag set.
                appendToSession(identifier, context.getInfo(1), textMessage.text, "", textMessage.time, true, silent, -1);

                // With setting 137 on, the incoming text is also stored in History with direction
                // 0.
                if (Settings.isOn(137)) {
                    History.store(identifier, textMessage.text, (byte) 0, context.getInfo(1), textMessage.time);
                }

                if (!silent) {
                    Alerts.announce(Alerts.current(), textMessage.text, context);
                }
            } else if (message instanceof ServiceMessage) {
                ServiceMessage noticeMessage = (ServiceMessage) message;

                if (!session.isActive()) {
                    context.setFlag(128, true);
                }

                appendToSession(identifier, context.getInfo(1), noticeMessage.text, noticeMessage.detail, noticeMessage.time, false, silent, -1);
            } else if (message instanceof FileTransferEvent) {
                FileTransferEvent fileEvent = (FileTransferEvent) message;

                if (!active) {
                    context.setFlag(256, true);
                }

                // Kind 1 reports an offered file, kind 3 also sets flag 512, and kind 2 reports
                // the outcome. Any other kind appends nothing, but the session is still refreshed.
                if (fileEvent.kind == 1)
                    appendToSession(identifier, Strings.get("04"), Strings.get("65") + fileEvent.fileName, "", fileEvent.time, false, silent, -1);
                else if (fileEvent.kind == 3) {

                    context.setFlag(512, true);

                    appendToSession(identifier, Strings.get("04"), fileEvent.fileName + Strings.get("o4") + fileEvent.detail, "", fileEvent.time, false, silent, -1);
                } else if (fileEvent.kind == 2) {
                    if (fileEvent.succeeded) {
                        // A successful transfer clears buddy flag 2.
                        context.setFlag(2, false);
                        appendToSession(identifier, Strings.get("04"), Strings.get("31") + fileEvent.fileName + ".", "", fileEvent.time, false, silent, -1);
                    } else if (fileEvent.detail != null) {
                        appendToSession(identifier, Strings.get("04"), Strings.get("90") + fileEvent.fileName + ". " + Strings.get("R2") + ": " + fileEvent.detail, "", fileEvent.time, false, silent, -1);
                    } else {
                        appendToSession(identifier, Strings.get("04"), Strings.get("90") + fileEvent.fileName + ". " + Strings.get("52"), "", fileEvent.time, false, silent, -1);
                    }
                }
                // Only file events refresh the session. Every event kind touches and redraws it
                // below.
                session.refresh();
            }
            session.touch();
            session.redraw();
        }
    }

    /**
     * Appends an entry from the local user under the "I1" label, creating the session if needed.
     * The colour is passed through as the last append value.
     */
    protected static synchronized void postMessage(Buddy context, String text, long time, String name, int color) {
        // name is used only as the display name when the session has to be created here.
        String identifier = context.getInfo(0);

        if (!sessions.containsKey(identifier)) {
            addSession(context, name);
        }

        // Local lines are appended as not incoming and not silent.
        appendToSession(identifier, Strings.get("I1"), text, "", time, false, false, color);
    }

    /**
     * Assumes the session for the id already exists. Callers create it first, or the lookup returns
     * null and append throws.
     */
    private static synchronized void appendToSession(String id, String from, String text, String detail, long time, boolean incoming, boolean silent, int color) {
        ChatSession session = (ChatSession) sessions.get(id);

        session.append(from, text, detail, time, incoming, silent, color);
    }

    public static void showLineDetails(String sessionId, String senderName) {
        ChatSession session = getSession(sessionId);
        // A focus index of -1 means no line is selected.
        int i = session.view.getSelectedIndex();
        if (i == -1) return;
        ChatLine item = (ChatLine) session.getLines().elementAt(i);

        // The mask keeps only the low 24 RGB bits, so a stored 0xFF00FF00 is passed on as
        // 0x00FF00.
        Alerts.showInfo(item.isIncoming(), ByteUtil.asText(false, item.content), item.isIncoming() ? senderName : Strings.get("I1"),
                session.view.colorInfo(item.color & 0xFFFFFF, false));
    }

    public static ChatSession getSession(String sessionId) {
        if (sessions.containsKey(sessionId)) {
            return (ChatSession) sessions.get(sessionId);
        } else {
            return null;
        }
    }

    public static void removeSession(String sessionId) {
        // The buddy is looked up before the entry is dropped so that flag 16, set in addSession,
        // can be cleared.
        Buddy context = Roster.findBuddy(sessionId);

        sessions.remove(sessionId);
        sessionOrder.removeElement(sessionId);
        context.setFlag(16, false);
        context.update();
    }

    public static void closeSessions(String fromAddress, int closeMode) {
        // Mode 1 closes only fromAddress. Mode 2 closes every session except fromAddress. Mode 3
        // closes all. Any other mode does nothing.
        switch (closeMode) {
            default:
                break;

            case 1:
                removeSession(fromAddress);
                break;

            case 2:
            case 3:
                Enumeration keys = sessions.keys();
                do {
                    if (!keys.hasMoreElements())
                        break;
                    String key = (String) keys.nextElement();
                    if (closeMode != 2 || !key.equals(fromAddress))
                        removeSession(key);
                } while (true);
                break;
        }
    }

    public static boolean isSessionActive(String identifier) {
        if (sessions.containsKey(identifier)) {
            ChatSession session = (ChatSession) sessions.get(identifier);
            return session.isActive();
        } else {
            return false;
        }
    }

    public static boolean hasSession(String identifier) {
        return sessions.containsKey(identifier);
    }

    private static void addSession(Buddy context, String displayName) {
        ChatSession session = new ChatSession(displayName, context);
        String identifier = context.getInfo(0);

        // The new session is put in first, so the titles refreshed below already count it.
        sessions.put(identifier, session);

        // The other sessions' titles change with the count. With two sessions open, "Ann" becomes
        // "Ann (1/2)".
        Enumeration e = sessions.elements();
        ChatSession temp;
        do {
            if (!e.hasMoreElements())
                break;
            temp = (ChatSession) e.nextElement();
            if (session != temp)
                refreshTitle(temp);
        } while (true);

        // The identifier is appended last, so the new session takes the highest position in the
        // titles.
        sessionOrder.addElement(identifier);
        Roster.findBuddy(identifier).setFlag(16, true);

        // With setting 142 on, stored history is replayed, but only into a view that has no lines
        // yet.
        if (Settings.isOn(142)) {
            int total;
            if ((total = History.count(identifier)) != 0) {
                if (!sessions.containsKey(identifier)) {
                    addSession(context, context.getInfo(1));
                }
                ChatSession session2;
                if ((session2 = (ChatSession) sessions.get(identifier)).view.getLineCount() == 0) {
                    // Replay at most the last five stored entries into an empty chat
                    int k = total - (total > 5 ? 5 : total);
                    // With 8 stored entries k is 3, so entries 3 to 7 are replayed. With 3 entries
                    // k is 0, so all three are replayed.
                    for (int l = k; l < total; l++) {
                        HistoryEntry message = History.entry(identifier, l);
                        // Each entry gets a bracketed date and time header. Its style depends on
                        // whether the stored direction is 0, which handleMessage uses for incoming
                        // text.
                        session2.view.addText("[" + message.date + " " + message.time + "]", ChatSession.lineStyle(message.direction == 0), 0, -1);
                        session2.view.newLine(-1);
                        // The stored text follows on its own line in grey, 0x808080.
                        TextFormatter.append(session2.view, message.text, 0, 0x808080, -1);
                        session2.view.newLine(-1);
                    }

                }
            }
        }

    }

    public static void setSessionContext(Buddy context) {
        String identifier = context.getInfo(0);
        ChatSession session;

        if ((session = (ChatSession) sessions.get(identifier)) == null) return;
        session.buddy = context;
    }

    public static void setSessionTitle(String identifier, String title) {
        ChatSession session;

        if ((session = (ChatSession) sessions.get(identifier)) == null) return;
        session.title = title;
        refreshTitle(session);
    }

    protected static void refreshTitle(ChatSession session) {
        String identifier = session.buddy.getInfo(0);
        ChatSession session2 = (ChatSession) sessions.get(identifier);
        int count = sessions.size();
        String sessionTitle = null;

        if (count != 1) {
            // The position is 1-based. The second of three sessions is titled "title (2/3)". A
            // lone session shows the bare title.
            int index = sessionOrder.indexOf(identifier) + 1;

            sessionTitle = session2.title + " (" + index + "/" + count + ")";
        } else {
            sessionTitle = session2.title;
        }

        session2.view.setCaption(sessionTitle);
    }

    /**
     * Cycles through the identifiers in Hashtable enumeration order, not in sessionOrder.
     * direction true moves forward. The result is false, with nothing shown, when fewer than two
     * sessions exist.
     */
    protected static boolean switchSession(ChatSession session, boolean direction) {
        if (sessions.size() <= 1) {
            return false;
        }

        String identifier = session.buddy.getInfo(0);
        Enumeration keys = sessions.keys();
        Vector keyVector = new Vector();

        while (keys.hasMoreElements()) {
            keyVector.addElement(keys.nextElement());
        }

        int oldIndex = keyVector.indexOf(identifier);
        int newIndex;
        if (direction) {
            newIndex = oldIndex + 1;
        } else {
            newIndex = oldIndex - 1;
        }

        // Both ends wrap. With three keys, going back from index 0 gives 2, and going forward from
        // 2 gives 0.
        if (newIndex < 0) {
            newIndex = keyVector.size() - 1;
        }

        if (newIndex >= keyVector.size()) {
            newIndex = 0;
        }

        String newKey = (String) keyVector.elementAt(newIndex);
        // The current session is hidden before the next one is shown.
        Alerts.hide(session);
        ((ChatSession) sessions.get(newKey)).show();

        return true;
    }

    public static void refreshSession(Buddy context) {
        ChatSession session;

        if ((session = getSession(context.getInfo(0))) != null)
            session.refresh();
    }

    public static boolean focusSession(Buddy context) {
        if (context == null)
            return false;

        ChatSession session;
        if ((session = getSession(context.getInfo(0))) != null)
            session.show();

        // Reports whether a session existed and was shown.
        return session != null;
    }

    public static ChatSession getActiveSession() {
        return activeSession;
    }

    public static void setSessionLevel(String identifier, int value) {
        ChatSession session;

        if ((session = (ChatSession) sessions.get(identifier)) == null) return;
        session.setLevel(value);
    }

    static
    {
        sessions = new Hashtable();
    }
}
