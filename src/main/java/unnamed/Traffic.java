package unnamed;

/**
 * Bytes passed over the server link, and whether the count on screen is out of date.
 */
public final class Traffic {

    public static final Traffic meter = new Traffic();
    static long total;
    private boolean dirty;

    public static synchronized void add(int bytes) {
        total += bytes;
        // Marks the count for redraw; UiDispatcher code 7 clears the mark.
        meter.dirty = true;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
