/*
 * Models one roster contact as a list entry. The contact is identified by serial, and equals
 * compares serials alone. getDisplayLabel optionally appends the x/y offset that setOffset and
 * moveBy adjust. The entry has no children, no prefix or suffix icon, and kind 0.
 */
package unnamed;

public final class Contact implements ListEntry {

    public int serial;
    int pending;

    private int offsetX;
    private int offsetY;
    String label;

    public Contact(int serial, String label) {
        this.serial = serial;
        this.label = new String(label);
        offsetY = 0;
        offsetX = 0;
    }

    public Contact() {
    }

    /**
     * The serial comes from Roster.nextId rather than from the caller.
     */
    public Contact(String s) {
        serial = Roster.nextId();
        label = new String(s);
        offsetY = 0;
        offsetX = 0;
    }

    public final void setOffset(int i, int j) {
        offsetX = i;
        offsetY = j;
    }

    public final void moveBy(int i, int j) {
        offsetX += i;
        offsetY += j;
    }

    public final String getDisplayLabel() {
        // Only offsetX decides. With label "Ann", offsets 3/5 and setting 130 off, the result is
        // "Ann (3/5)". Offsets 0/5 give "Ann".
        if (offsetX != 0 && !Settings.isOn(130)) {
            return label + " (" + Integer.toString(offsetX) + "/" + Integer.toString(offsetY) + ')';
        } else {
            return label;
        }
    }

    public final int getImageIndex(boolean isGroup) {
        // Icon 13 is shown only when pending is nonzero and the entry is not drawn as a group.
        // Every other case returns -1.
        if (pending == 0) {
            return -1;
        } else {
            if (isGroup) {
                return -1;
            } else {
                return 13;
            }
        }
    }

    public final int getNotifyLevel() {
        return Settings.lookup(2, -1);
    }

    public final String getLabel() {
        return new String(label);
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof Contact)) {
            return false;
        }
        return serial == ((Contact) obj).serial;
    }

    public final int getKind() {
        return 0;
    }

    public final int getPrefixIndex() {
        return -1;
    }

    public final int getSuffixIndex() {
        return -1;
    }

    public final String getName() {
        return label;
    }

    public final int getChildCount() {
        return 0;
    }
}
