package unnamed;

/**
 * A message from the server, read from one frame of the server link (laid out as a Request).
 */
public final class Response implements Message {

    public final int code;
    public final String id;
    public final byte[] extra;
    private final byte[] body;

    public Response(byte[] frame) {
        code = ByteUtil.getWord(frame, 6);
        // Points past the id: 9 plus the id length byte at offset 8.
        int at = 9 + ByteUtil.getByte(frame, 8);
        id = ByteUtil.asText(false, copy(frame, 9, at - 9));
        extra = copy(frame, at + 2, ByteUtil.getWord(frame, at));
        at += 2 + extra.length;
        // The body runs to the end of the array; the length field at offset 4 is not read.
        body = copy(frame, at, frame.length - at);
    }

    private static byte[] copy(byte[] from, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(from, offset, part, 0, length);
        return part;
    }

    public final byte[] getBody() {
        return body;
    }
}
