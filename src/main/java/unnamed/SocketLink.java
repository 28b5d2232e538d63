/*
 * Opens a TCP socket through the MIDP Connector and starts a reader thread. The thread cuts the
 * stream into frames, queues each whole frame in inbox and notifies Protocol.lock() so a consumer
 * can take it. send writes packets under the output stream's lock and numbers sequenced packets
 * from messageCounter. connect must succeed first, since send throws code 123 while output is
 * null. A failed connect, the end of the reader, and disconnect all finish in closeStreams, which
 * closes and nulls the socket and both streams.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketLink extends Link
        implements java.lang.Runnable {

    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;

    /**
     * The next sequence number. connect resets it to 2, and each SequencedPacket sent takes one.
     */
    private int messageCounter;

    public SocketLink() {
        // run checks for 2001 before reporting read errors or signalling connectionLost.
        linkType = 2001;
    }

    /**
     * Any failure leaves connected false, so the finally block closes partial streams. A missing
     * connection during a requested close is ignored, and all other failures map to ErrorException codes
     * 119 to 122.
     */
    public final synchronized void connect(java.lang.String address) {
        try {
            try {
                // Cleared first, so that a failure at any later step makes the finally block close
                // whatever was opened.
                connected = false;
                socket = (SocketConnection) Connector.open("socket://" + address, Connector.READ_WRITE);

                input = socket.openInputStream();
                output = socket.openOutputStream();

                setClosing(false);
                thread = new Thread(this);
                thread.start();

                // Java's remainder keeps the sign, so the base falls in -32767 to 32767.
                sequenceBase = new Random(System.currentTimeMillis()).nextInt() % 32768;
                messageCounter = 2;

                connected = true;
            } catch (ConnectionNotFoundException e) {
                // A close requested while the socket was opening ends quietly instead of raising
                // code 121.
                if (isClosing()) return;
                throw new ErrorException(121, 0, (byte) 0);
            } catch (IllegalArgumentException e) {
                throw new ErrorException(122, 0, (byte) 0);
            } catch (java.io.IOException e) {
                throw new ErrorException(120, 0, (byte) 0);
            } catch (java.lang.SecurityException e) {
                throw new ErrorException(119, 0, (byte) 0);
            } finally {
                if (!connected) closeStreams();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final void send(Packet packet) {
        try {
            if (output == null) {
                throw new ErrorException(123, 0, linkType);
            }
            // Numbering and writing share one lock, so packets from several threads reach the
            // socket in the order of their numbers: 2, 3, 4 and so on.
            synchronized (output) {
                packet.attach(linkInfo());
                if (packet instanceof SequencedPacket)
                    ((SequencedPacket) packet).sequence = messageCounter++;
                try {
                    byte packetBytes[] = packet.toBytes();
                    output.write(packetBytes);
                    output.flush();

                    // Each sent packet is counted as its length plus 51. run counts 57 plus the
                    // payload length, which is the 6-byte header plus the same 51.
                    Traffic.add(packetBytes.length + 51);
                    if (Traffic.meter.isDirty() || Roster.instance().isTrafficVisible()) {
                        UiDispatcher.dispatch(7, null);
                    }
                } catch (java.io.IOException e) {
                    connected = false;
                    setClosing(true);
                    if (!(isClosing())) {
                        throw new ErrorException(120, 3, linkType);
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final int getLocalPort() {
        try {
            // Zero when the socket cannot report its port.
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    public final byte[] getLocalAddress() {
        try {
            return ByteUtil.ipToBytes(socket.getLocalAddress());
        } catch (java.io.IOException e) {
            // A zero-filled four-byte array when the address cannot be read.
            return new byte[4];
        }
    }

    public final void run() {
        int n = 0;
        byte[] headerBytes = new byte[6];
        synchronized (this) {
            // Each reader thread starts with a new inbox under the link's lock, so frames queued
            // by an earlier connection are not carried over.
            inbox = new Vector();
        }
        try {
            do {
                if (isClosing()) {
                    break;
                }
                // When setting 64 is 1, the reader polls available() every 250 ms instead of
                // blocking in read.
                if (Settings.getValue(64) == 1) {
                    while (input.available() == 0) {
                        Thread.sleep(250L);
                    }
                    if (input == null) {
                        break;
                    }
                }

                // Six-byte frame header: marker byte 42 first, payload length at offset 4
                int offset = 0;
                // read may return fewer bytes than requested, so the loop adds them up until all 6
                // have arrived or the stream ends.
                while ((n = input.read(headerBytes, offset, headerBytes.length - offset)) != -1) {
                    offset += n;
                    if (offset >= headerBytes.length) {
                        break;
                    }
                }

                // End of stream leaves the loop. After cleanup, error 120 with detail 4 is shown
                // unless a close was requested.
                if (n == -1) {
                    break;
                }
                if (ByteUtil.getByte(headerBytes, 0) != 42) {
                    throw new ErrorException(124, 0, (byte) 0);
                }
                // A length of 0 gives an empty array. read with length 0 returns 0, so the loop
                // below exits at once.
                byte[] dataBytes = new byte[ByteUtil.getWord(headerBytes, 4)];

                offset = 0;
                while ((n = input.read(dataBytes, offset, dataBytes.length - offset)) != -1) {
                    offset += n;
                    if (offset >= dataBytes.length) {
                        break;
                    }
                }

                if (n == -1) {
                    break;
                }
                // The queued entry is the whole frame, header and payload together.
                byte[] packetBytes = new byte[headerBytes.length + dataBytes.length];
                System.arraycopy(headerBytes, 0, packetBytes, 0, headerBytes.length);
                System.arraycopy(dataBytes, 0, packetBytes, headerBytes.length, dataBytes.length);

                Traffic.add(57 + offset);
                if (Roster.instance().isTrafficVisible()) {
                    UiDispatcher.dispatch(7, null);
                    // The meter is marked clean once the display has been told to update.
                    Traffic.meter.setDirty(false);
                }
                synchronized (inbox) {
                    inbox.addElement(packetBytes);
                }
                // The notify wakes one thread waiting on the protocol lock so it can take the new
                // frame.
                synchronized (Protocol.lock()) {
                    Protocol.lock().notify();
                }
            } while (true);
        } catch (java.lang.NullPointerException e) {
        } catch (java.lang.InterruptedException e) {
        } catch (ErrorException e) {
            ErrorException.showError(e);
        } catch (IOException e) {
            // An I/O error is reported only if no close was requested and this link is still the
            // protocol's active socket link.
            if ((!isClosing()) && Protocol.link == this && linkType == 2001) {
                ErrorException.showError(new ErrorException(120, 1, linkType));
            }
        } finally {
            // The link is marked down and the streams are released however the loop ended.
            connected = false;
            closeStreams();
            if (Protocol.link == this && linkType == 2001) {
                Protocol.connectionLost();
            }
        }
        if (n == -1 && !isClosing()) {
            ErrorException.showError(new ErrorException(120, 4, linkType));
        }
    }

    private void closeStreams() {
        // Each resource is closed in its own try, so one failure does not stop the others from
        // being closed and nulled.
        try {
            input.close();
        } catch (java.lang.Exception e) {
        }
        input = null;
        try {
            output.close();
        } catch (java.lang.Exception e) {
        }
        output = null;
        try {
            socket.close();
        } catch (java.lang.Exception e) {
        }
        socket = null;
    }

    public final void disconnect() {
        // The closing flag is set first, so the reader and connect treat the failures that follow
        // as requested.
        setClosing(true);
        closeStreams();
    }
}
