package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file offered to a buddy, read whole from its file:/// URL.
 */
public final class FileSpec {

    public final String name;
    public final int size;
    private final byte[] data;
    private final Buddy profile;

    public FileSpec(String url, Buddy profile) throws IOException {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
        try {
            // A missing file or a directory is refused before anything is read.
            if (!file.exists() || file.isDirectory()) {
                throw new IOException("no file " + url);
            }
            name = file.getName();
            // The whole file is held in memory.
            size = (int) file.fileSize();
            data = new byte[size];
            DataInputStream in = file.openDataInputStream();
            in.readFully(data);
            in.close();
        } finally {
            // The connection is closed even when reading fails.
            file.close();
        }
        this.profile = profile;
    }

    /**
     * The index-th block of 2048 bytes; the last is shorter, and one past the end is empty.
     */
    public final byte[] getBlock(int index) {
        // Example, size 5000: blocks 0 and 1 are 2048 bytes, block 2 904, block 3 empty; the clamp
        // keeps arraycopy in bounds.
        int from = Math.min(index * 2048, size);
        byte[] block = new byte[Math.min(2048, size - from)];
        System.arraycopy(data, from, block, 0, block.length);
        return block;
    }

    public final Buddy getProfile() {
        return profile;
    }

    public final String getPeerId() {
        return profile.getInfo(0);
    }
}
