/*
 * Carries a file transfer's news into a chat: its kind, the file's name, a detail text and whether
 * it succeeded, with the silence flag and time kept by ChatEvent.
 */
package unnamed;

/**
 * News of a file transfer; kind 2 is its outcome.
 */
public final class FileTransferEvent extends ChatEvent {

    public final int kind;
    public final String fileName;
    public final String detail;
    public final boolean succeeded;

    public FileTransferEvent(int kind, String fileName, String detail, boolean succeeded, boolean silent, long time) {
        super(silent, time);
        this.kind = kind;
        this.fileName = fileName;
        this.detail = detail;
        this.succeeded = succeeded;
    }
}
