package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Starts the program once in MicroEmulator's headless host, with record stores in memory, so
 * that lcdui, record stores and file:/// URLs work in the tests.
 */
final class Host {

    static synchronized void start() throws Exception {
        // Only the first call starts the emulator; later calls find the display set.
        if (App.display == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--impl",
                    "org.microemu.cldc.file.FileSystem", "unnamed.App" });
            // The emulator starts the app on its own thread, so this waits until App.display is
            // set.
            while (App.display == null) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * One frame of the server link, header included.
     */
    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[6];
        in.readFully(frame);
        // The length at offset 4 counts the bytes after the 6-byte header.
        byte[] whole = new byte[6 + ByteUtil.getWord(frame, 4)];
        System.arraycopy(frame, 0, whole, 0, 6);
        in.readFully(whole, 6, whole.length - 6);
        return whole;
    }
}
