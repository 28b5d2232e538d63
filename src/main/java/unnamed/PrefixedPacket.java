/*
 * Frames a payload for sending by prefixing its length as a two-byte word.
 */
package unnamed;

public final class PrefixedPacket extends Packet {

    byte[] data;

    public PrefixedPacket(byte[] data) {
        this.data = data;
    }

    /**
     * A 10-byte payload yields a 12-byte array: the length word at offsets 0 and 1, then the
     * payload copied from offset 2.
     */
    public final byte[] toBytes() {
        byte[] packet;
        // Two-byte length prefix followed by the payload
        ByteUtil.putWord(packet = new byte[data.length + 2], 0, data.length, false);
        System.arraycopy(data, 0, packet, 2, data.length);

        return packet;
    }

    /**
     * Wraps the whole array as given. baseOffset and length do not narrow it.
     */
    public static Packet create(byte[] data, int baseOffset, int length) {
        return new PrefixedPacket(data);
    }
}
