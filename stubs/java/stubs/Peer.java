package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Mac's end of the RFCOMM link: reads BluetoothBridge's frames (4-byte stream
 * id, 1-byte type: 1 open, 2 data, 3 close; 4-byte length; payload), opens a TCP connection to
 * the Mac stand-in for each stream and frames its answers back. Under Robolectric the streams are
 * those of a BluetoothSocket's shadow.
 */
public final class Peer {
    final InputStream in;
    final DataOutputStream out;
    final InetSocketAddress mac;
    final Map<Integer, Socket> streams = new ConcurrentHashMap<>();
    // One long-lived writer: a piped stream fails its reader once the thread that last wrote ends.
    final ExecutorService writer = Executors.newSingleThreadExecutor();

    public Peer(InputStream in, OutputStream out, InetSocketAddress mac) {
        this.in = in;
        this.out = new DataOutputStream(out);
        this.mac = mac;
        Thread reader = new Thread(this::read);
        reader.setDaemon(true);
        reader.start();
    }

    void read() {
        try {
            DataInputStream frames = new DataInputStream(in);
            while (true) {
                int id = frames.readInt(), type = frames.readUnsignedByte(), length = frames.readInt();
                byte[] data = new byte[length];
                frames.readFully(data);
                if (type == 1) {
                    Socket s = new Socket();
                    try { s.connect(mac, 4000); }
                    catch (IOException refused) { frame(id, 3, new byte[0], 0); continue; }
                    streams.put(id, s);
                    new Thread(() -> pump(id, s)).start();
                } else if (type == 2) {
                    // A Mac connection that has gone ends only its own stream.
                    Socket s = streams.get(id);
                    try { if (s != null) s.getOutputStream().write(data); }
                    catch (IOException gone) { streams.remove(id); s.close(); }
                } else if (type == 3) {
                    Socket s = streams.remove(id);
                    if (s != null) s.close();
                }
            }
        } catch (IOException ended) {
            for (Socket s : streams.values()) try { s.close(); } catch (IOException ignored) {}
        }
    }

    void pump(int id, Socket s) {
        byte[] buffer = new byte[4096];
        try (InputStream answers = s.getInputStream()) {
            for (int n; (n = answers.read(buffer)) != -1; ) frame(id, 2, buffer.clone(), n);
        } catch (IOException ignored) {
        } finally {
            streams.remove(id);
            frame(id, 3, new byte[0], 0);
        }
    }

    /** Sends a frame as the Mac would; a test also sends malformed ones through it. */
    public void frame(int id, int type, byte[] data, int length) {
        writer.execute(() -> {
            try {
                out.writeInt(id); out.writeByte(type); out.writeInt(length);
                out.write(data, 0, Math.min(length, data.length)); out.flush();
            } catch (IOException ignored) {}
        });
    }
}
