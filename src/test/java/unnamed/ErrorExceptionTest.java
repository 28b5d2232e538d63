/*
 * Tests run in the emulator host. They check message texts for a known code, a second known code,
 * and an unknown one. They also check how showError reacts to retryable errors: it may return no
 * alert, a warning, or an error alert that stays until dismissed. The last case points setting 253
 * at a closed port, so the reconnect it starts has to fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ErrorExceptionTest {

    @Test
    public void buildsTheMessage() throws Exception {
        Host.start();
        assertEquals("Connection failed (4)", ErrorException.buildMessage(120, 4));
        assertEquals("Refused by the server (1)\nTry again later.", ErrorException.buildMessage(230, 1));
        assertEquals("error_999", ErrorException.buildMessage(999, 1));
    }

    @Test
    public void showErrorRetriesWarnsOrGivesUp() throws Exception {
        Host.start();
        // Code 120 with a second value of 0 returns no alert, while a second value of 1 returns a
        // warning.
        assertNull(ErrorException.showError(new ErrorException(120, 0, 7)));
        assertEquals(AlertType.WARNING, ErrorException.showError(new ErrorException(120, 1, 2003)).getType());

        // With a sign-on pending and one retry left, code 121 gives an error alert with no
        // timeout, and retriesLeft is still 1.
        NetState.setPending(true);
        NetState.retriesLeft = 1;
        Alert fatal = ErrorException.showError(new ErrorException(121, 0, (byte) 0));
        assertEquals(AlertType.ERROR, fatal.getType());
        assertEquals(Alert.FOREVER, fatal.getTimeout());
        NetState.setPending(false);
        assertEquals(1, NetState.retriesLeft);

        // Binding port 0 and then closing the socket leaves a local port with nothing listening on
        // it.
        ServerSocket closed = new ServerSocket(0);
        Settings.put(253, "localhost:" + closed.getLocalPort());
        closed.close();
        assertNull(ErrorException.showError(new ErrorException(120, 4, 2001)));
        // The status screen shows the retry line, and the retry has used up the last of
        // retriesLeft.
        assertEquals("#120.4 3/3", ((StringItem) Status.form.get(0)).getText());
        assertEquals(0, NetState.retriesLeft);
        assertTrue(Status.isVisible());
        // the reconnect fails with no retries left: the status screen gives way to the alert
        for (int i = 0; i < 100 && Status.isVisible(); i++) {
            Thread.sleep(100);
        }
        assertFalse(Status.isVisible());
    }
}
