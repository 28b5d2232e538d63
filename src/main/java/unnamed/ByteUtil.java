/*
 * Packs numbers into byte arrays and streams and reads them back, converts text to and from UTF-8,
 * and turns IPv4 addresses between dotted text and four bytes. Writers take an offset into the
 * caller's array and never grow it. The get methods read big-endian only, while readValue reads
 * the low byte first. writeField builds on toBytes and writeValue, and ipToBytes on split.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Numbers and texts to and from bytes. A false bigEndian flag writes the low byte first.
 */
public final class ByteUtil {

    public static void putByte(byte[] bt, int offset, int value) {
        bt[offset] = (byte) value;
    }

    public static void putShort(byte[] bt, int offset, int value) {
        putWord(bt, offset, value, true);
    }

    public static void putWord(byte[] bt, int offset, int value, boolean bigEndian) {
        // Example: 0x1234 big-endian gives 0x12 then 0x34 at offset and offset+1; little-endian
        // swaps them. Bits above 16 are dropped.
        bt[offset + (bigEndian ? 0 : 1)] = (byte) (value >> 8);
        bt[offset + (bigEndian ? 1 : 0)] = (byte) value;
    }

    /**
     * Writes four bytes, not two, big-endian, from the low 32 bits of value.
     */
    public static void putWord(byte[] bt, int offset, long value) {
        putInt(bt, offset, value, true);
    }

    public static void putInt(byte[] bt, int offset, long value, boolean bigEndian) {
        // Byte i is value shifted right by 8*i, so the low byte comes first; big-endian stores it
        // at offset+3-i. Example: 0x01020304 big-endian gives 01 02 03 04.
        for (int i = 0; i < 4; i++) {
            bt[offset + (bigEndian ? 3 - i : i)] = (byte) (value >> (8 * i));
        }
    }

    public static int getByte(byte[] bt, int offset) {
        // Masking gives 0 to 255 instead of a signed byte.
        return bt[offset] & 0xFF;
    }

    public static int getWord(byte[] bt, int offset) {
        return getByte(bt, offset) << 8 | getByte(bt, offset + 1);
    }

    public static int getInt(byte[] bt, int offset) {
        // Big-endian; the result is signed, so four 0xFF bytes give -1.
        return getWord(bt, offset) << 16 | getWord(bt, offset + 2);
    }

    public static void writeValue(ByteArrayOutputStream out, int value, boolean bigEndian) {
        byte[] bt = new byte[2];
        putWord(bt, 0, value, bigEndian);
        writeRaw(out, bt);
    }

    /**
     * A tagged text: the tag, the length of the text's bytes, then the bytes.
     */
    public static void writeField(int tag, ByteArrayOutputStream out, String text, boolean bigEndian) {
        byte[] bt = toBytes(text);
        writeValue(out, tag, bigEndian);
        // The length counts UTF-8 bytes, not characters, and only its low 16 bits are written.
        writeValue(out, bt.length, bigEndian);
        writeRaw(out, bt);
    }

    public static void writeRaw(ByteArrayOutputStream out, byte[] bt) {
        out.write(bt, 0, bt.length);
    }

    /**
     * Reads a value as writeValue writes it with bigEndian false.
     */
    public static int readValue(DataInputStream in) throws IOException {
        // Java evaluates the left read first, so the first byte is the low one: 0x34 then 0x12
        // gives 0x1234. At the end of the stream readUnsignedByte throws EOFException.
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }

    public static DataInputStream openStream(byte[] bt) {
        return new DataInputStream(new ByteArrayInputStream(bt));
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Each separator ends a part and the text after the last is always added, so "a..b." gives
        // "a", "", "b" and "", and text with no separator gives one part.
        for (int end; (end = text.indexOf(separator, start)) != -1; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On a platform without UTF-8 the default encoding is used, so such bytes may not read
            // back the same through asText.
            return text.getBytes();
        }
    }

    /**
     * UTF-8 bytes as text; oneLine turns line ends into spaces.
     */
    public static String asText(boolean oneLine, byte[] bt) {
        String text;
        try {
            text = new String(bt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(bt);
        }
        // Only '\n' is replaced; a '\r' stays.
        return oneLine ? text.replace('\n', ' ') : text;
    }

    /**
     * Four address bytes as dotted text.
     */
    public static String toText(byte[] address) {
        // getByte masks each byte, so a stored -56 prints as 200.
        return getByte(address, 0) + "." + getByte(address, 1) + "." + getByte(address, 2) + "." + getByte(address, 3);
    }

    /**
     * Dotted text to four bytes; a host name before a '/' is passed over.
     */
    public static byte[] ipToBytes(String address) {
        String[] parts = split(address.substring(address.lastIndexOf('/') + 1), '.');
        byte[] bt = new byte[4];
        for (int i = 0; i < 4; i++) {
            // 200 casts to byte -56, which getByte reads back as 200; fewer than four parts throws
            // ArrayIndexOutOfBoundsException.
            bt[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bt;
    }
}
