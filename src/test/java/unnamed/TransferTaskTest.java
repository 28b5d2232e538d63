/*
 * Checks PrefixedPacket's framing and a complete file send by TransferTask, with the test playing
 * the receiving peer on a local ServerSocket. The task gets the peer's address, port and key 80
 * value from the buddy's info map, connects, and is then stepped through the exchange. It sends a
 * 48-byte hello, echoes 01 00 00 00, sends a size packet and then the file offer, and finally
 * streams data blocks until all 5000 bytes have arrived. The test ends once the info alert titled
 * by string F0 is showing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.junit.Test;

public class TransferTaskTest {

    /**
     * Reads one packet: a two-byte length, low byte first, then that many bytes. For the prefix 3,
     * 0 that is a three-byte payload.
     */
    private static byte[] read(DataInputStream in) throws Exception {
        byte[] payload = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
        in.readFully(payload);
        return payload;
    }

    /**
     * Builds a 32-bit little-endian value by starting at the highest byte and shifting left. The
     * bytes 0x92, 0x10, 0, 0 give 0x1092, which is 4242.
     */
    private static long littleEndian(byte[] bt, int offset) {
        long value = 0;
        for (int i = 3; i >= 0; i--) {
            value = value << 8 | bt[offset + i] & 0xFF;
        }
        return value;
    }

    @Test
    public void framesWithALittleEndianLength() {
        // The three payload bytes get the prefix 3, 0, with the length's low byte first.
        assertArrayEquals(new byte[] { 3, 0, 7, 8, 9 }, new PrefixedPacket(new byte[] { 7, 8, 9 }).toBytes());
    }

    @Test
    public void sendsTheFileToThePeer() throws Exception {
        Host.start();
        Settings.put(254, "1001");
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        dir.mkdirs();
        byte[] content = new byte[5000];
        // The fixed seed gives the same 5000 bytes on every run.
        new Random(1).nextBytes(content);
        FileOutputStream file = new FileOutputStream(new File(dir, "t.bin"));
        file.write(content);
        file.close();
        ServerSocket peer = new ServerSocket(0);
        Buddy buddy = new Buddy("2002", "Bob");
        byte[] port = new byte[4];
        ByteUtil.putWord(port, 0, peer.getLocalPort());
        buddy.info.put(new Integer(225), new byte[] { 127, 0, 0, 1 });
        buddy.info.put(new Integer(74), port);
        // Key 80 holds 0x1092 in big-endian order, and the hello must carry the same value as
        // 4242, read little-endian at offset 32.
        buddy.info.put(new Integer(80), new byte[] { 0, 0, 0x10, (byte) 0x92 });
        new Thread(new TransferTask(new FileSpec("file:///c/t.bin", buddy))).start();

        Socket socket = peer.accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        // Layout of the hello as checked: byte 0 is 255, the buddy id 2002 is at offset 5, the own
        // id 1001 at 15, the peer's address at 19 to 22 and the key 80 value at 32.
        byte[] hello = read(in);
        assertEquals(48, hello.length);
        assertEquals(255, hello[0] & 0xFF);
        assertEquals(2002, littleEndian(hello, 5));
        assertEquals(1001, littleEndian(hello, 15));
        assertArrayEquals(new byte[] { 127, 0, 0, 1 }, Arrays.copyOfRange(hello, 19, 23));
        assertEquals(4242, littleEndian(hello, 32));
        // After the test sends 01 00 00 00, the sender echoes it and then sends a packet carrying
        // the file size at offset 9.
        out.write(new PrefixedPacket(new byte[] { 1, 0, 0, 0 }).toBytes());
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, read(in));
        assertEquals(5000, littleEndian(read(in), 9));
        // A single byte 1 answers the size packet. The offer that follows has type 2, the name at
        // offset 4 and the size at offset 13.
        out.write(new PrefixedPacket(new byte[] { 1 }).toBytes());
        byte[] offer = read(in);
        assertEquals(2, offer[0]);
        assertEquals("t.bin", new String(offer, 4, 5, "UTF-8"));
        assertEquals(5000, littleEndian(offer, 13));
        // A 14-byte packet with type 3 and a last byte of 1 starts the data. Blocks are then read
        // until they add up to the file length, so their number and size do not matter.
        byte[] start = new byte[14];
        start[0] = 3;
        start[13] = 1;
        out.write(new PrefixedPacket(start).toBytes());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while (received.size() < content.length) {
            received.write(read(in));
        }
        assertArrayEquals(content, received.toByteArray());
        socket.close();
        peer.close();
        // The done alert follows the task's 5 s wait, whatever the time the blocks took.
        long end = System.currentTimeMillis() + 10000;
        while (!(App.display.getCurrent() instanceof Alert && ((Alert) App.display.getCurrent()).getType() == AlertType.INFO
                && App.display.getCurrent().getTitle().equals(Strings.get("F0")))) {
            // Fails once 10 s have passed without the alert, instead of looping forever.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
