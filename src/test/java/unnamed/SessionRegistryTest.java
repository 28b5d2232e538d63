/*
 * Drives the static chat session registry against a three-buddy roster and checks four things:
 * which bits each incoming event sets on a buddy, which sessions each close mode drops, the "
 * (n/m)" caption suffix and wrap-around switching. The registry and roster are static, so setUp
 * rebuilds the same state before every test: it starts the host, writes "0" to setting 142, loads
 * the roster, closes sessions with mode 3 and clears activeSession. Without that reset, sessions
 * left by an earlier test would change the counts and orders the assertions depend on. Tests open
 * sessions through open, which delivers an incoming text.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SessionRegistry: incoming events, closing, "n/m" titles and switching. */
public class SessionRegistryTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        Settings.put(142, "0");
        // One group G with buddies 1, 2 and 3 named A, B and C; the captions checked in
        // titlesNumberSessionsInOpeningOrder come from these names.
        Roster.instance().load("G;1=A;2=B;3=C");
        SessionRegistry.closeSessions("", 3);
        SessionRegistry.activeSession = null;
    }

    @After
    public void tearDown() {
        // Writes "1" back, so code that runs after this class does not keep the "0" set in setUp.
        Settings.put(142, "1");
    }

    /**
     * Creates a session the way the registry does for incoming traffic: a text passed to
     * handleMessage makes the session for that buddy, and getSession then returns it.
     */
    private static ChatSession open(String id) {
        SessionRegistry.handleMessage(Roster.findBuddy(id), new TextMessage("hi", true, 0));
        return SessionRegistry.getSession(id);
    }

    /**
     * Reads ListView's private caption by reflection, because refreshTitle's result is visible
     * only there.
     */
    private static String caption(ChatSession s) throws Exception {
        java.lang.reflect.Field f = ListView.class.getDeclaredField("caption");
        f.setAccessible(true);
        return (String) f.get(s.view);
    }

    @Test
    public void handleMessageSetsFlagsAndAppends() {
        Buddy b = Roster.findBuddy("1");
        // A first text whose second argument is false is expected to set bits 16 and 64 on the
        // buddy and to add one line, marked incoming, to the session and its view.
        SessionRegistry.handleMessage(b, new TextMessage("hello", false, 0));
        ChatSession s = SessionRegistry.getSession("1");
        assertEquals(16 | 64, b.flags & (16 | 64));
        assertEquals(1, s.getLines().size());
        assertTrue(((ChatLine) s.getLines().elementAt(0)).isIncoming());
        assertTrue(s.view.getLineCount() > 0);
        // A service message adds bit 128, and a file event of kind 3 adds bits 256 and 512.
        SessionRegistry.handleMessage(b, new ServiceMessage("n", "d", true, 0));
        assertEquals(128, b.flags & 128);
        SessionRegistry.handleMessage(b, new FileTransferEvent(3, "f", "d", true, true, 0));
        assertEquals(256 | 512, b.flags & (256 | 512));
        // Bit 2 is set by hand so that a kind 2 file event with a null detail can be seen to clear
        // it.
        b.setFlag(2, true);
        SessionRegistry.handleMessage(b, new FileTransferEvent(2, "f", null, true, true, 0));
        assertEquals(0, b.flags & 2);
        int lines = s.getLines().size();
        // A text whose second argument is true still adds exactly one line.
        SessionRegistry.handleMessage(b, new TextMessage("quiet", true, 0));
        assertEquals(lines + 1, s.getLines().size());

        Buddy b2 = Roster.findBuddy("2");
        SessionRegistry.activeSession = open("2");
        // Bit 64 is cleared first so the final check sees only what the three events below do
        // while buddy 2's session is the active one: none of them may set 64, 128 or 256.
        b2.setFlag(64, false);
        SessionRegistry.handleMessage(b2, new TextMessage("x", true, 0));
        SessionRegistry.handleMessage(b2, new ServiceMessage("n", "", true, 0));
        SessionRegistry.handleMessage(b2, new FileTransferEvent(1, "f", null, true, true, 0));
        assertEquals(0, b2.flags & (64 | 128 | 256));
    }

    @Test
    public void closeSessionsByMode() {
        open("1");
        open("2");
        open("3");
        // Mode 1 closes only the named session and clears bit 16 on its buddy.
        SessionRegistry.closeSessions("2", 1);
        assertFalse(SessionRegistry.hasSession("2"));
        assertEquals(0, Roster.findBuddy("2").flags & 16);
        assertTrue(SessionRegistry.hasSession("1") && SessionRegistry.hasSession("3"));
        open("2");
        // Mode 2 keeps the named session and closes the others, clearing bit 16 on buddies 2 and 3
        // while buddy 1 keeps it.
        SessionRegistry.closeSessions("1", 2);
        assertTrue(SessionRegistry.hasSession("1"));
        assertFalse(SessionRegistry.hasSession("2") || SessionRegistry.hasSession("3"));
        assertEquals(0, (Roster.findBuddy("2").flags | Roster.findBuddy("3").flags) & 16);
        assertEquals(16, Roster.findBuddy("1").flags & 16);
        // Session 1 survives mode 9; mode 3 then closes it and clears its bit 16.
        SessionRegistry.closeSessions("1", 9);
        assertTrue(SessionRegistry.hasSession("1"));
        SessionRegistry.closeSessions("1", 3);
        assertFalse(SessionRegistry.hasSession("1"));
        assertEquals(0, Roster.findBuddy("1").flags & 16);
    }

    @Test
    public void titlesNumberSessionsInOpeningOrder() throws Exception {
        ChatSession a = open("1");
        // While only one session is open, the caption is just the name.
        assertEquals("A", caption(a));
        ChatSession b = open("2");
        ChatSession c = open("3");
        // Once three sessions are open, refreshTitle appends the session's place in opening order
        // and the total, so B, opened second, reads "B (2/3)".
        SessionRegistry.refreshTitle(a);
        SessionRegistry.refreshTitle(b);
        SessionRegistry.refreshTitle(c);
        assertEquals("A (1/3)", caption(a));
        assertEquals("B (2/3)", caption(b));
        assertEquals("C (3/3)", caption(c));
        // Mode 2 leaves only session 1 open, and its refreshed caption drops the suffix again.
        SessionRegistry.closeSessions("1", 2);
        SessionRegistry.refreshTitle(a);
        assertEquals("A", caption(a));
    }

    @Test
    public void switchSessionWrapsBothWays() {
        ChatSession start = open("1");
        open("2");
        open("3");
        ChatSession[] forward = new ChatSession[3];
        ChatSession cur = start;
        // Three forward switches from session 1 visit the other two and wrap back to start. The
        // backward loop, with i at 1, 0 and -1, must then meet forward[1], then forward[0], and
        // then wrap to start.
        for (int i = 0; i < 3; i++) {
            assertTrue(SessionRegistry.switchSession(cur, true));
            cur = forward[i] = SessionRegistry.activeSession;
        }
        assertSame(start, forward[2]);
        assertTrue(forward[0] != forward[1] && forward[0] != start && forward[1] != start);
        for (int i = 1; i >= -1; i--) {
            assertTrue(SessionRegistry.switchSession(cur, false));
            cur = SessionRegistry.activeSession;
            assertSame(i < 0 ? start : forward[i], cur);
        }
        SessionRegistry.closeSessions("1", 2);
        // With a single session left, switchSession reports false.
        assertFalse(SessionRegistry.switchSession(start, true));
    }
}
