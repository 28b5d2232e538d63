// Stand-in for the messaging server (the real one can't be had): signs users on, hands out their
// contact lists from a data file, relays texts and file events, tells buddies of presence and keeps own details.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class Server {
    static final Map<String, List<String>> groups = new HashMap<>();   // owner -> "group;id=name;..."
    static final Map<String, Set<String>> buddies = new HashMap<>();   // owner -> buddy ids
    static final Map<String, Client> online = new HashMap<>();
    static final Map<String, Map<Integer, String>> details = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";");
            groups.computeIfAbsent(f[0], k -> new ArrayList<>()).add(line.substring(f[0].length() + 1));
            for (int i = 2; i < f.length; i++)
                if (f[i].contains("=")) buddies.computeIfAbsent(f[0], k -> new HashSet<>()).add(f[i].split("=", 2)[0]);
        }
        try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("server on port " + args[0]);
            while (true) {
                Client c = new Client(ss.accept());
                new Thread(c::run).start();
            }
        }
    }

    static boolean lists(String owner, String id) {
        return buddies.getOrDefault(owner, Collections.emptySet()).contains(id);
    }

    static class Client {
        final Socket s;
        final DataOutputStream out;
        int seq;
        String id;
        byte[] presence;

        Client(Socket s) throws IOException {
            this.s = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        synchronized void send(int code, String id, byte[] extra, byte[] data) {
            try {
                byte[] ib = id.getBytes(StandardCharsets.UTF_8);
                out.writeByte(42); out.writeByte(2); out.writeShort(seq++);
                out.writeShort(2 + 1 + ib.length + 2 + extra.length + data.length);
                out.writeShort(code); out.writeByte(ib.length); out.write(ib);
                out.writeShort(extra.length); out.write(extra); out.write(data);
                out.flush();
            } catch (IOException e) { /* its reader notices */ }
        }

        void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
                while (true) {
                    if (in.readUnsignedByte() != 42) throw new IOException("bad frame start");
                    in.readUnsignedByte(); in.readUnsignedShort();
                    byte[] p = new byte[in.readUnsignedShort()];
                    in.readFully(p);
                    DataInputStream f = new DataInputStream(new ByteArrayInputStream(p));
                    int code = f.readUnsignedShort();
                    byte[] ib = new byte[f.readUnsignedByte()]; f.readFully(ib);
                    byte[] extra = new byte[f.readUnsignedShort()]; f.readFully(extra);
                    byte[] data = f.readAllBytes();
                    handle(code, new String(ib, StandardCharsets.UTF_8), extra, data);
                }
            } catch (IOException e) {
                // connection ended
            }
            try { s.close(); } catch (IOException e) { }
            synchronized (online) {
                if (id == null || online.get(id) != this) return;
                online.remove(id);
                System.out.println("signed off: " + id);
                for (Client o : online.values()) if (lists(o.id, id)) o.send(6, id, new byte[0], new byte[0]);
            }
        }

        void handle(int code, String to, byte[] extra, byte[] data) {
            if (code == 1) {
                synchronized (online) {
                    id = to;
                    byte[] a = s.getInetAddress().getAddress();   // an IPv6 peer: loopback or IPv4-mapped
                    if (a.length != 4) a = s.getInetAddress().isLoopbackAddress() ? new byte[] {127, 0, 0, 1} : Arrays.copyOfRange(a, 12, 16);
                    presence = cat(new byte[] {(byte) 225, 0, 4, 0}, a, data);
                    Client old = online.put(id, this);
                    if (old != null && old != this) try { old.s.close(); } catch (IOException e) { }
                    System.out.println("signed on: " + id + " from " + s.getInetAddress().getHostAddress());
                    String list = String.join("\n", groups.getOrDefault(id, Collections.emptyList()));
                    send(2, id, new byte[0], list.getBytes(StandardCharsets.UTF_8));
                    for (Client o : online.values()) {
                        if (o == this) continue;
                        if (lists(id, o.id)) send(5, o.id, new byte[0], o.presence);
                        if (lists(o.id, id)) o.send(5, id, new byte[0], presence);
                    }
                }
            } else if (id == null) {
                return;
            } else if (code == 3 || code == 4) {
                Client r;
                synchronized (online) { r = online.get(to); }
                if (r != null) r.send(code, id, extra, data);
                else if (code == 3) send(7, to, new byte[] {1},
                        (to + " is not signed on\n" + new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else if (code == 2000) {
                Map<Integer, String> d = parseDetails(data);
                if (d != null) {
                    synchronized (details) { details.put(id, d); }
                    StringBuilder sb = new StringBuilder();
                    d.forEach((k, v) -> sb.append(sb.length() > 0 ? ", " : "").append(k).append('=').append(v));
                    System.out.println("details of " + id + ": " + sb);
                }
                send(2010, id, new byte[0], new byte[] {(byte) (3135 & 0xFF), (byte) (3135 >> 8), (byte) (d != null ? 10 : 20)});
            }
        }
    }

    static Map<Integer, String> parseDetails(byte[] b) {
        if (b.length < 2 || le16(b, 0) != 3130) return null;
        Map<Integer, String> d = new LinkedHashMap<>();
        for (int i = 2; i < b.length; ) {
            if (i + 4 > b.length) return null;
            int tag = le16(b, i), len = le16(b, i + 2);
            i += 4;
            if (i + len > b.length) return null;
            if (tag == 570) {
                if (len != 6) return null;
                int y = le16(b, i), m = le16(b, i + 2), day = le16(b, i + 4);
                int[] days = {31, (y % 4 == 0 && y % 100 != 0) || y % 400 == 0 ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
                if (m < 1 || m > 12 || day < 1 || day > days[m - 1]) return null;
                d.put(tag, y + "-" + m + "-" + day);
            } else {
                d.put(tag, new String(b, i, len, StandardCharsets.UTF_8));
            }
            i += len;
        }
        return d;
    }

    static int le16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
