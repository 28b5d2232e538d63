/*
 * Drives RegisterTask over a real local socket. The frame it sends is read back with
 * Host.readFrame and parsed as a Response, and its code and body are checked byte for byte.
 * Answers built through Request and Response then test which results abort the task and which
 * consume and finish it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RegisterTaskTest {

    /**
     * Works because a Request frame parses as a Response; the body is 0x3F, 0x0C and the result
     * byte.
     */
    private static Response answer(int code, int result) {
        return new Response(new Request("1001", code, new byte[0], new byte[] { 0x3F, 0x0C, (byte) result }).toBytes());
    }

    @Test
    public void sendsTheDetailsAndReadsTheAnswer() throws Exception {
        Host.start();
        ServerSocket server = new ServerSocket(0);
        SocketLink link = new SocketLink();
        link.connect("localhost:" + server.getLocalPort());
        // The link is set on Protocol directly, which skips NetState.connect and its sign-on
        // request.
        Protocol.link = link;
        Socket socket = server.accept();
        Settings.put(254, "1001");
        // Only the filled indexes are used, and the other slots stay null.
        String[] fields = new String[41];
        fields[1] = "nick";
        fields[36] = "A";
        fields[37] = "B";
        fields[4] = "e@x";
        fields[3] = "";
        fields[11] = "1";
        fields[13] = "1.2.2000";
        RegisterTask task = new RegisterTask(fields);
        task.sendRequest();
        Response sent = new Response(Host.readFrame(new DataInputStream(socket.getInputStream())));
        assertEquals(2000, sent.code);
        // The expected body fixes both the order of the filled fields and their encoding, so a
        // change to either breaks this match.
        assertArrayEquals(new byte[] { 0x3A, 0x0C, 0x54, 1, 4, 0, 'n', 'i', 'c', 'k', 0x40, 1, 1, 0, 'A', 0x4A, 1, 1, 0, 'B',
                (byte) 0x90, 1, 3, 0, 'e', '@', 'x', 0x3A, 2, 6, 0, (byte) 0xD0, 7, 2, 0, 1, 0, 0x7C, 1, 1, 0, '1' },
                sent.getBody());

        // Result 10 under code 2011 neither consumes the answer nor aborts. Result 20 under 2010
        // aborts without consuming. A new task is needed for the last case, where 2010 with 10 is
        // consumed and finishes the task.
        assertFalse(task.handleMessage(answer(2011, 10)));
        assertFalse(task.isAborted());
        assertFalse(task.handleMessage(answer(2010, 20)));
        assertTrue(task.isAborted());
        RegisterTask saved = new RegisterTask(fields);
        assertTrue(saved.handleMessage(answer(2010, 10)));
        assertTrue(saved.isDone());
        // Closing the link, the socket and the server frees the port for the other tests.
        link.disconnect();
        socket.close();
        server.close();
    }
}
