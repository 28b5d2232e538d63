package unnamed;

/**
 * A notice from the server about a chat, with its detail.
 */
public final class ServiceMessage extends ChatEvent {

    public final String text;
    /**
     * The text after the first line break, or empty when there is none.
     */
    public final String detail;

    public ServiceMessage(String text, String detail, boolean silent, long time) {
        super(silent, time);
        this.text = text;
        this.detail = detail;
    }
}
