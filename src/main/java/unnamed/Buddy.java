package unnamed;

import java.util.Hashtable;

/**
 * A buddy in the roster. Its info: 0 the id, 1 the name, and what its presence notice gave
 * (225 the address, 74 the peer port, 80 the cookie). Flags: 16 open chat, 64, 128 and 256
 * unread text, notice and file event, 2 and 512 file transfer state.
 */
public final class Buddy implements ListEntry {

    /**
     * Keys are Integers; 0 and 1 hold Strings, the presence values byte arrays, so getInfo and
     * getValue must match the key's type.
     */
    final Hashtable info = new Hashtable();
    boolean online;
    int flags;

    public Buddy(String id, String name) {
        info.put(new Integer(0), id);
        info.put(new Integer(1), name);
    }

    public final String getInfo(int key) {
        return (String) info.get(new Integer(key));
    }

    public final byte[] getValue(int key) {
        return (byte[]) info.get(new Integer(key));
    }

    public final int getInt(int key) {
        // The key must hold at least four bytes, read big-endian.
        return ByteUtil.getInt(getValue(key), 0);
    }

    public final void setFlag(int flag, boolean on) {
        // Example: flags 80 (16|64) with flag 64 off gives 16.
        flags = on ? flags | flag : flags & ~flag;
    }

    /**
     * Redraws its row of the roster.
     */
    public final void update() {
        Roster.instance().view.invalidate();
    }

    public final int getKind() {
        return online ? 2 : 1;
    }

    public final String getName() {
        return getInfo(1);
    }

    public final String getDisplayLabel() {
        return getName();
    }

    /**
     * 0 with something unread, 1 with an open chat, else -1.
     */
    public final int getImageIndex(boolean isGroup) {
        // Unread events outrank an open chat.
        return (flags & (64 | 128 | 256)) != 0 ? 0 : (flags & 16) != 0 ? 1 : -1;
    }
}
