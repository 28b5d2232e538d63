// Stand-in for the other user's client: signs on, prints what the server sends, sends typed lines
// `id text` as texts and takes files on its peer port, writing them into the given folder.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class Peer {
    static DataOutputStream out;
    static int seq, cookie;
    static File folder;

    public static void main(String[] args) throws Exception {
        String[] hp = args[0].split(":");
        int port = Integer.parseInt(args[2]);
        folder = new File(args[3]);
        cookie = new Random().nextInt();
        ServerSocket ps = new ServerSocket(port);
        Socket s = new Socket(hp[0], Integer.parseInt(hp[1]));
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        send(1, args[1], ByteBuffer.allocate(16).put(new byte[] {74, 0, 4, 0}).putInt(port)
                .put(new byte[] {80, 0, 4, 0}).putInt(cookie).array());
        new Thread(() -> {
            while (true) try {
                Socket c = ps.accept();
                new Thread(() -> peerLink(c)).start();
            } catch (IOException e) { return; }
        }).start();
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    String[] f = l.trim().split(" ", 2);
                    if (f.length == 2) send(3, f[0], f[1].getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) { }
        }).start();
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        try {
            while (true) {
                in.readFully(new byte[4]);
                DataInputStream f = new DataInputStream(new ByteArrayInputStream(in.readNBytes(in.readUnsignedShort())));
                int code = f.readUnsignedShort();
                String id = new String(f.readNBytes(f.readUnsignedByte()), StandardCharsets.UTF_8);
                f.readNBytes(f.readUnsignedShort());
                byte[] d = f.readAllBytes();
                String text = new String(d, StandardCharsets.UTF_8);
                if (code == 2) System.out.println("signed on as " + id + ", list:\n" + text);
                else if (code == 3) System.out.println(id + ": " + text);
                else if (code == 4) System.out.println("file event from " + id + ": " + text);
                else if (code == 5) System.out.println(id + " signed on " + tlvs(d));
                else if (code == 6) System.out.println(id + " signed off");
                else if (code == 7) System.out.println("notice about " + id + ": " + text.replace('\n', ' '));
                else System.out.println("code " + code + " from " + id);
            }
        } catch (IOException e) {
            System.out.println("server connection ended: " + e);
        }
        System.exit(0);
    }

    static String tlvs(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= d.length; ) {
            int tag = le(d, i, 2), len = le(d, i + 2, 2);
            if ((i += 4) + len > d.length) break;
            if (tag == 225 && len == 4) sb.append(" address ").append(d[i] & 255).append('.').append(d[i + 1] & 255)
                    .append('.').append(d[i + 2] & 255).append('.').append(d[i + 3] & 255);
            else if (len == 4) sb.append(tag == 74 ? " port " : tag == 80 ? " cookie " : " " + tag + "=").append(ByteBuffer.wrap(d, i, 4).getInt());
            i += len;
        }
        return sb.toString().trim();
    }

    static synchronized void send(int code, String id, byte[] data) throws IOException {
        byte[] ib = id.getBytes(StandardCharsets.UTF_8);
        out.writeByte(42); out.writeByte(2); out.writeShort(seq++);
        out.writeShort(2 + 1 + ib.length + 2 + data.length);
        out.writeShort(code); out.writeByte(ib.length); out.write(ib); out.writeShort(0); out.write(data);
        out.flush();
    }

    static int le(byte[] b, int i, int n) {
        int v = 0;
        for (int k = n - 1; k >= 0; k--) v = v << 8 | (b[i + k] & 255);
        return v;
    }

    static byte[] frame(InputStream in) throws IOException {
        int lo = in.read(), hi = in.read();
        if (hi < 0) return null;
        return in.readNBytes(lo | hi << 8);
    }

    static void answer(OutputStream o, byte[] b) throws IOException {
        o.write(b.length & 255); o.write(b.length >> 8); o.write(b); o.flush();
    }

    static void peerLink(Socket c) {
        String from = "?", name = null;
        long size = 0, got = 0;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream o = c.getOutputStream()) {
            byte[] h = frame(in);
            if (h == null || h.length < 48 || (h[0] & 255) != 255 || le(h, 32, 4) != cookie) {
                System.out.println("refused a peer connection from " + c.getInetAddress().getHostAddress());
                return;
            }
            from = Integer.toUnsignedString(le(h, 15, 4));
            answer(o, new byte[] {1, 0, 0, 0});
            frame(in);                                               // the sender repeats 01 00 00 00
            byte[] setup = frame(in);
            if (setup == null || setup.length == 0 || setup[0] != 0) throw new IOException("no setup");
            answer(o, new byte[] {1});
            byte[] a = frame(in);
            if (a == null || a.length < 4 || a[0] != 2) throw new IOException("no file announcement");
            int n = le(a, 2, 2);
            name = new File(new String(a, 4, Math.max(n - 1, 0), StandardCharsets.UTF_8)).getName();
            size = le(a, 4 + n + 3, 4) & 0xFFFFFFFFL;
            answer(o, new byte[] {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
            System.out.println(from + " sends " + name + " (" + size + " bytes)");
            for (byte[] b; got < size && (b = frame(in)) != null; Thread.sleep(2)) {   // about a phone link's pace
                file.write(b, 0, (int) Math.min(b.length, size - got));
                got += Math.min(b.length, size - got);
            }
            if (got == size) {
                folder.mkdirs();
                Files.write(new File(folder, name).toPath(), file.toByteArray());
                System.out.println("received " + name + " (" + size + " bytes) from " + from + " into " + folder);
                send(4, from, ("2;1;" + name + ";").getBytes(StandardCharsets.UTF_8));
                while (frame(in) != null) { }                        // the sender closes first
            }
        } catch (Exception e) {
            System.out.println("peer link from " + from + ": " + e);
        }
        if (name != null && got < size) {
            String detail = got + " of " + size + " bytes";
            System.out.println(name + " from " + from + " broke off: " + detail);
            try { send(4, from, ("2;0;" + name + ";" + detail).getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { }
        }
    }
}
