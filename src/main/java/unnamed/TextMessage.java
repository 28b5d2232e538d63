/*
 * Plain chat text handed to a session, with its silent flag and time.
 */
package unnamed;

public final class TextMessage extends ChatEvent {

    public final String text;

    public TextMessage(String text, boolean silent, long time) {
        super(silent, time);
        this.text = text;
    }
}
