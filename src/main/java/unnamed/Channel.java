/*
 * Opens a socket to a peer, then a reader thread reads frames and passes each to whatever task is
 * current at that moment. Sending stamps a packet with the link's sequence base and writes it at
 * once. close sets the closing flag before shutting the streams, so the reader's resulting failure
 * is not reported. Failures while connecting or sending are thrown as ErrorException with code 120
 * and the link type.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The peer link of a file transfer: frames of a 16-bit little-endian length and the payload,
 * each handed to the current task as a PrefixedPacket.
 */
public final class Channel extends Link implements Runnable {

    private SocketConnection socket;
    private DataInputStream input;
    private OutputStream output;

    public Channel() {
        // 2003 is passed as the link type in every error this link raises.
        linkType = 2003;
    }

    public final void connect(String address) {
        try {
            // The address must carry the port, as socket URLs need "host:port".
            socket = (SocketConnection) Connector.open("socket://" + address, Connector.READ_WRITE);
            input = socket.openDataInputStream();
            output = socket.openOutputStream();
            connected = true;
            // The reader starts only after both streams exist and connected is set.
            thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            // Some streams may still be null here; close ignores the resulting failures.
            close();
            throw rethrow(new ErrorException(120, 0, linkType));
        }
    }

    /**
     * The local port, which the peer knows this link by.
     */
    public final int getId() {
        try {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 0;
        }
    }

    public final byte[] getAddress() {
        try {
            return ByteUtil.ipToBytes(socket.getLocalAddress());
        } catch (IOException e) {
            return new byte[4];
        }
    }

    public final void send(Packet packet) {
        try {
            packet.attach(linkInfo());
            output.write(packet.toBytes());
            output.flush();
        } catch (IOException e) {
            throw rethrow(new ErrorException(120, 3, linkType));
        }
    }

    public final void close() {
        // closing is set first so the reader, failing on the closed stream, stops quietly.
        setClosing(true);
        connected = false;
        try {
            input.close();
            output.close();
            socket.close();
        } catch (Exception e) {
        }
    }

    public final void run() {
        try {
            while (!isClosing()) {
                // The two length bytes come low first: 0x10 0x00 means 16 bytes, and a frame holds
                // at most 65535.
                byte[] data = new byte[input.readUnsignedByte() | input.readUnsignedByte() << 8];
                input.readFully(data);
                // The current task is read anew for each frame; with none, the frame is dropped.
                BaseTask task = App.currentTask;
                if (task != null) {
                    task.handleMessage(PrefixedPacket.create(data, 0, data.length));
                }
            }
        } catch (Exception e) {
            if (!isClosing()) {
                ErrorException.showError(e instanceof ErrorException ? (ErrorException) e : new ErrorException(120, 1, linkType));
            }
        }
        connected = false;
    }
}
