package unnamed;

/**
 * One line of a chat: whether it came in, its text (UTF-8) and its colour.
 */
public final class ChatLine {

    private final boolean incoming;
    /**
     * The caller's UTF-8 bytes; color is the text's colour, not the header's.
     */
    public final byte[] content;
    public final int color;

    public ChatLine(boolean incoming, byte[] content, int color) {
        this.incoming = incoming;
        this.content = content;
        this.color = color;
    }

    public final boolean isIncoming() {
        return incoming;
    }
}
