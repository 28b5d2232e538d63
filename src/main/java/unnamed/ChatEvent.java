package unnamed;

/**
 * Something that happened in a chat with a buddy; a silent one is not announced.
 */
public abstract class ChatEvent {

    public final long time;
    private final boolean silent;

    /**
     * Whether it is silent is fixed when it is built.
     */
    protected ChatEvent(boolean silent, long time) {
        this.silent = silent;
        this.time = time;
    }

    public final boolean isSilent() {
        return silent;
    }
}
