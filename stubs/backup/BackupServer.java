/*
 * Stand-in for the app maker's backup lookup ("DNS", R.string.udp_server / udp_port) and its
 * "DRBackup" PC backup server, which can't be had. Written from the gallery's client code
 * (Util.UdpRequestTask, GalleryActivity's frame builders and parsers, GalleryMessageHandler):
 *  - UDP: "find_server:name=<user>&password=<password>" (URL-encoded values) is answered with
 *    200:{"address":"127.0.0.1","port":<tcp port>} for the user and password it was started with,
 *    and with an error status and a message otherwise;
 *  - TCP: greets as "DRCT Backup service(1.1)" (files compared by CRC) or "(1.2)" (by time), takes
 *    login (user+password), target, folder, the query of a file (4: crc and size, 9: time and
 *    size), the file header, its chunks and its CRC, and the finish; it closes at end of stream.
 *    Files are stored under <folder>/<user>/<target><folder>/<name>, with the sender's time.
 * Frames from the client: u16 length, u16 command, payload, u32 CRC32 of all before it; replies
 * carry no command. Strings are a u16 byte count and UTF-8 bytes.
 *
 * Run: java stubs/backup/BackupServer.java <folder> <user> <password> [udpPort tcpPort [1.1|1.2]]
 *      (the app's strings expect the lookup on 127.0.0.1:8766)
 */
package backup;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

public class BackupServer {
    public final File root;
    public final String user, password, version;
    /** Paths (relative to root, '/'-separated) of the files stored, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    public BackupServer(File root, String user, String password, int udpPort, int tcpPort, String version) throws IOException {
        this.root = root;
        this.user = user;
        this.password = password;
        this.version = version;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(tcpPort, 50, loopback);
        try {
            udp = new DatagramSocket(udpPort, loopback);
        } catch (IOException e) {
            tcp.close();
            throw e;
        }
        daemon(this::lookup);
        daemon(() -> {
            while (!tcp.isClosed()) {
                try {
                    Socket s = tcp.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public void stop() throws IOException {
        udp.close();
        tcp.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void lookup() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String request = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String name = null, pw = null;
                if (request.startsWith("find_server:")) {
                    for (String pair : request.substring(12).split("&")) {
                        if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                        if (pair.startsWith("password=")) pw = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
                    }
                }
                String reply;
                if (name == null || pw == null) reply = "400:bad request";
                else if (!name.equals(user)) reply = "404:unknown user " + name;
                else if (!pw.equals(password)) reply = "403:wrong password";
                else reply = "200:{\"address\":\"127.0.0.1\",\"port\":" + tcpPort() + "}";
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One backup connection: the state of login, target, folder and the file being received. */
    private void serve(Socket socket) {
        File target = null, folder = null, part = null, file = null;
        OutputStream fileOut = null;
        CRC32 fileCrc = new CRC32();
        long fileSize = 0, fileTime = 0, got = 0;
        boolean loggedIn = false;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            reply(out, str("DRBackup"), str("DRCT Backup service(" + version + ")"));
            while (true) {
                int length;
                try {
                    length = in.readUnsignedShort();
                } catch (EOFException e) {
                    break; // the client shut its output: close
                }
                byte[] frame = new byte[length];
                frame[0] = (byte) (length >> 8);
                frame[1] = (byte) length;
                in.readFully(frame, 2, length - 2);
                CRC32 crc = new CRC32();
                crc.update(frame, 0, length - 4);
                ByteBuffer b = ByteBuffer.wrap(frame, 2, length - 2);
                int command = b.getShort();
                if ((int) crc.getValue() != ByteBuffer.wrap(frame, length - 4, 4).getInt()) break;
                b.limit(length - 4);
                if (command != 1 && !loggedIn) {
                    reply(out, u16(1), str("not logged in"));
                    break;
                }
                switch (command) {
                    case 1: // login
                        loggedIn = readStr(b).equals(user + password);
                        if (loggedIn) reply(out, u16(0));
                        else reply(out, u16(1), str("login failed"));
                        break;
                    case 2: { // target: "" or a folder of the user's
                        String name = readStr(b);
                        target = safe(name) ? new File(new File(root, user), name) : null;
                        if (target != null && (target.isDirectory() || target.mkdirs())) reply(out, u16(0));
                        else reply(out, u16(1), str("can not use target " + name));
                        break;
                    }
                    case 3: { // folder: "" or /Sub[/Sub2]
                        String name = readStr(b);
                        folder = target != null && safe(name) ? new File(target.getPath() + name) : null;
                        if (folder != null && (folder.isDirectory() || folder.mkdirs())) reply(out, u16(0));
                        else reply(out, u16(1), str("can not use folder " + name));
                        break;
                    }
                    case 4: // what the server holds of a file: by CRC
                    case 9: { // by time
                        String name = readStr(b);
                        File f = folder != null && safe(name) ? new File(folder, name) : null;
                        if (f == null) reply(out, u16(2), str("bad file name " + name));
                        else if (!f.isFile()) reply(out, u16(1));
                        else if (command == 4) reply(out, u16(0), u32(crcOf(f)), u32(f.length()));
                        else reply(out, u16(0), ByteBuffer.allocate(8).putLong(f.lastModified()).array(), u32(f.length()));
                        break;
                    }
                    case 5: { // file header: name, size, time
                        String name = readStr(b);
                        fileSize = b.getInt() & 0xffffffffL;
                        fileTime = b.getLong();
                        if (folder == null || !safe(name) || name.isEmpty()) {
                            reply(out, u16(1), str("bad file name " + name));
                            break;
                        }
                        file = new File(folder, name);
                        part = new File(folder, name + ".part");
                        if (fileOut != null) fileOut.close();
                        fileOut = new FileOutputStream(part);
                        fileCrc.reset();
                        got = 0;
                        reply(out, u16(0));
                        break;
                    }
                    case 6: { // a chunk
                        int n = b.remaining();
                        if (fileOut == null || got + n > fileSize) {
                            reply(out, u16(1), str("unexpected data"));
                            break;
                        }
                        fileOut.write(frame, b.position(), n);
                        fileCrc.update(frame, b.position(), n);
                        got += n;
                        reply(out, u16(0));
                        break;
                    }
                    case 7: { // the file's CRC: store it when size and CRC agree
                        int sent = b.getInt();
                        if (fileOut == null) {
                            reply(out, u16(1), str("no file"));
                            break;
                        }
                        fileOut.close();
                        fileOut = null;
                        if (got == fileSize && sent == (int) fileCrc.getValue()
                                && (!file.exists() || file.delete()) && part.renameTo(file)) {
                            file.setLastModified(fileTime);
                            received.add(root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
                            reply(out, u16(0));
                        } else {
                            part.delete();
                            reply(out, u16(1), str("file " + file.getName() + " arrived damaged"));
                        }
                        break;
                    }
                    case 8: // finish
                        reply(out, u16(0));
                        break;
                    default:
                        reply(out, u16(1), str("unknown command " + command));
                }
            }
        } catch (IOException | RuntimeException e) {
            // connection dropped or a malformed frame: close
        } finally {
            try {
                if (fileOut != null) {
                    fileOut.close();
                    part.delete();
                }
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /** No ".." step out of the user's folder. */
    private static boolean safe(String path) {
        for (String step : path.split("[/\\\\]")) {
            if (step.equals("..")) return false;
        }
        return true;
    }

    private static long crcOf(File f) throws IOException {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) crc.update(buf, 0, n);
        }
        return crc.getValue();
    }

    private static String readStr(ByteBuffer b) {
        int n = b.getShort() & 0xffff;
        String s = new String(b.array(), b.position(), n, StandardCharsets.UTF_8);
        b.position(b.position() + n);
        return s;
    }

    private static byte[] u16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    private static byte[] u32(long v) {
        return ByteBuffer.allocate(4).putInt((int) v).array();
    }

    private static byte[] str(String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + t.length).putShort((short) t.length).put(t).array();
    }

    /** A reply frame: u16 length, the parts, u32 CRC32 of all before it. */
    private static void reply(OutputStream out, byte[]... parts) throws IOException {
        int length = 2 + 4;
        for (byte[] p : parts) length += p.length;
        ByteBuffer b = ByteBuffer.allocate(length).putShort((short) length);
        for (byte[] p : parts) b.put(p);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 0, length - 4);
        b.putInt((int) crc.getValue());
        out.write(b.array());
        out.flush();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/backup/BackupServer.java <folder> <user> <password> [udpPort tcpPort [1.1|1.2]]");
            System.exit(2);
        }
        int udpPort = args.length > 3 ? Integer.parseInt(args[3]) : 8766;
        int tcpPort = args.length > 4 ? Integer.parseInt(args[4]) : 8767;
        String version = args.length > 5 ? args[5] : "1.2";
        BackupServer server = new BackupServer(new File(args[0]), args[1], args[2], udpPort, tcpPort, version);
        System.out.println("Backup lookup on udp 127.0.0.1:" + udpPort + ", DRBackup " + version + " on tcp 127.0.0.1:"
                + server.tcpPort() + ", storing under " + args[0]);
        Thread.currentThread().join(); // its threads are daemons: serve until stopped
    }
}
