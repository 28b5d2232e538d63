/*
 * Writes one request as a frame. A six-byte header comes first, and its length field counts
 * everything after it. Then come a two-byte code, a one-byte id length and the id, a two-byte
 * extra length and the extra, and finally the data. The data carries no length of its own, because
 * it runs to the end of the frame.
 */
package unnamed;

/**
 * A message to the server, framed as README describes: header 42, 2, sequence and length, then
 * code, id, extra and data.
 */
public final class Request extends SequencedPacket {

    private final String id;
    private final int code;
    private final byte[] extra;
    private final byte[] data;

    public Request(String id, int code, byte[] extra, byte[] data) {
        this.id = id;
        this.code = code;
        this.extra = extra;
        this.data = data;
    }

    public final byte[] toBytes() {
        byte[] ident = ByteUtil.toBytes(id);
        // The 5 covers the code (2 bytes), the id length (1) and the extra length (2). Id "1001"
        // with an empty extra and 3 data bytes gives a length of 12 and an 18-byte frame.
        int length = 5 + ident.length + extra.length + data.length;
        byte[] bt = new byte[6 + length];
        ByteUtil.putByte(bt, 0, 42);
        ByteUtil.putByte(bt, 1, 2);
        ByteUtil.putShort(bt, 2, linkInfo + sequence);
        ByteUtil.putShort(bt, 4, length);
        ByteUtil.putShort(bt, 6, code);
        ByteUtil.putByte(bt, 8, ident.length);
        System.arraycopy(ident, 0, bt, 9, ident.length);
        ByteUtil.putShort(bt, 9 + ident.length, extra.length);
        System.arraycopy(extra, 0, bt, 11 + ident.length, extra.length);
        System.arraycopy(data, 0, bt, 11 + ident.length + extra.length, data.length);
        return bt;
    }
}
