/*
 * Signs the client on against a ServerSocket that the test drives by hand as the server. The test
 * reads the frames NetState writes, then sends roster, presence and text frames built with
 * Request, and waits until the client has applied them. After that it closes its end and checks
 * that the client connects again, counts down its retries and marks the buddy offline. Setting 253
 * gives the host and port and setting 254 the own id, so both are written before connect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Signing on through a local server socket: the frames both ways, the roster, presence, an
 * incoming text, and the reconnect when the server goes.
 */
public class SignOnTest {

    @Test
    public void signsOnFollowsTheServerAndReconnects() throws Exception {
        Host.start();
        // Port 0 picks a free port, and the 10 s timeout makes accept throw instead of hanging if
        // the client never connects.
        ServerSocket server = new ServerSocket(0);
        server.setSoTimeout(10000);
        Settings.put(253, "localhost:" + server.getLocalPort());
        Settings.put(254, "1001");
        NetState.connect();
        Socket socket = server.accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] first = Host.readFrame(in);
        // The first frame begins with byte 42 and carries code 1 with the own id 1001.
        assertEquals(42, first[0]);
        assertEquals(1, new Response(first).code);
        assertEquals("1001", new Response(first).id);
        NetState.send(new Request("2002", 3, new byte[0], ByteUtil.toBytes("hi")));
        byte[] second = Host.readFrame(in);
        // Bytes 2 and 3 hold a counter that rises by one per frame and wraps at 16 bits, so a
        // first value of 65535 would be followed by 0.
        assertEquals((ByteUtil.getWord(first, 2) + 1) & 0xFFFF, ByteUtil.getWord(second, 2));
        assertEquals("hi", ByteUtil.asText(false, new Response(second).getBody()));

        // The presence body is a run of entries of tag, length and value, with tag and length
        // written by writeValue. Tag 225 carries the bytes 127, 0, 0, 1, and tag 74 carries
        // 0x1770, which is 6000 and which the buddy must report through getInt(74).
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        ByteUtil.writeValue(tlv, 225, false);
        ByteUtil.writeValue(tlv, 4, false);
        ByteUtil.writeRaw(tlv, new byte[] { 127, 0, 0, 1 });
        ByteUtil.writeValue(tlv, 74, false);
        ByteUtil.writeValue(tlv, 4, false);
        ByteUtil.writeRaw(tlv, new byte[] { 0, 0, 0x17, 0x70 });
        OutputStream out = socket.getOutputStream();
        // Code 2 delivers the roster as lines of "group;id=name;...", code 5 the presence of 2002
        // and code 3 an incoming text. The loop waits up to 100 × 50 ms = 5 s for that text's
        // session to appear.
        out.write(new Request("1001", 2, new byte[0], ByteUtil.toBytes("Work;4004=Dave\nFriends;3003=Carol;2002=Bob")).toBytes());
        out.write(new Request("2002", 5, new byte[0], tlv.toByteArray()).toBytes());
        out.write(new Request("2002", 3, new byte[0], ByteUtil.toBytes("hello")).toBytes());
        for (int i = 0; i < 100 && !SessionRegistry.hasSession("2002"); i++) {
            Thread.sleep(50);
        }
        assertTrue(NetState.isLoggedIn());
        Buddy bob = Roster.findBuddy("2002");
        assertEquals("127.0.0.1:6000", ByteUtil.toText(bob.getValue(225)) + ":" + bob.getInt(74));
        // Friends ends up as the first group even though it comes second in the list. Its label
        // reads 1/2 while only Bob has sent presence, and Bob is its first child.
        TreeNode friends = Roster.instance().view.root.getChild(0);
        assertEquals("Friends (1/2)", ((Contact) friends.data).getDisplayLabel());
        assertSame(bob, friends.getChild(0).data);
        ChatLine line = (ChatLine) SessionRegistry.getSession("2002").getLines().elementAt(0);
        assertEquals("hello", ByteUtil.asText(false, line.content));
        assertTrue(line.isIncoming());

        // Closing the server side must make the client connect again and send a fresh code 1
        // frame. After that, retriesLeft must be 2, Bob offline and the Friends label without its
        // count.
        socket.close();
        Socket again = server.accept();
        assertEquals(1, new Response(Host.readFrame(new DataInputStream(again.getInputStream()))).code);
        assertEquals(2, NetState.retriesLeft);
        assertFalse(bob.online);
        assertEquals("Friends", ((Contact) friends.data).getDisplayLabel());
        NetState.disconnect();
        again.close();
        server.close();
    }
}
