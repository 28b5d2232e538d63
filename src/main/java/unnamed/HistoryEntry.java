package unnamed;

/**
 * A stored chat line: its date and time as text, its direction (0 incoming) and text.
 */
public final class HistoryEntry {

    public final String date;
    public final String time;
    public final byte direction;
    public final String text;

    public HistoryEntry(long when, byte direction, String text) {
        String stamp = TimeUtil.format(when);
        // The first ten characters are the date, after the eleventh the time, following
        // TimeUtil.format's layout.
        this.date = stamp.substring(0, 10);
        this.time = stamp.substring(11);
        this.direction = direction;
        this.text = text;
    }
}
