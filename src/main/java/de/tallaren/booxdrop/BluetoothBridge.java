/*
 * Opens a loopback listener on port 8734 and, on request, one RFCOMM session to the first bonded
 * device that accepts the service UUID. Each local client becomes a numbered stream, and every
 * frame carries a 4-byte id, a 1-byte type and a 4-byte length before its payload. accept() sends
 * type 1 when a client connects, 2 for each chunk of data and 3 when it ends. receive() writes
 * incoming type 2 payloads to the matching client and closes the client on type 3. disconnect()
 * ends every stream when the session drops, and close() stops everything for good.
 */
package de.tallaren.booxdrop;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// A small multiplexer: local TCP connections are carried as opaque byte
// frames inside one RFCOMM session to a bonded device.
class BluetoothBridge implements AutoCloseable {
    /**
     * connect() looks up this service record on each bonded device, so the remote side must
     * advertise the same UUID.
     */
    static final UUID SERVICE = UUID.fromString("bc0d8733-7a64-48a0-b008-426f6f784472");
    final Context context;
    final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Shared by the accept workers and the receive thread, which is why it is a concurrent map.
     */
    final Map<Integer, Socket> streams = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and grow by one per accepted client, so they are not reused while the counter
     * is below the int limit.
     */
    final AtomicInteger next = new AtomicInteger(1);
    /**
     * A non-null output marks a live session and is what ready() tests. Both fields are volatile
     * because connect, receive and disconnect change them on different threads.
     */
    volatile BluetoothSocket bluetooth;
    volatile DataOutputStream output;
    /**
     * Prevents overlapping connect attempts; reset in the worker's finally so a later call can
     * retry.
     */
    volatile boolean connecting = false;
    volatile boolean closed = false;
    ServerSocket server;
    BluetoothBridge(Context context) {
        this.context = context;
        try {
            // Bound to loopback with a backlog of 16, so only processes on this device can
            // connect. If binding fails, server stays null and no accept loop runs.
            server = new ServerSocket(8734, 16,
                    InetAddress.getByName("127.0.0.1"));
            workers.execute(this::accept);
        } catch (IOException error) {
            Log.w("BooxLink", "Bluetooth proxy unavailable", error);
        }
    }
    boolean ready() { return output != null; }
    /**
     * Returns immediately while the attempt runs on a worker, so ready() may still be false right
     * after this call.
     */
    void connect() {
        if (closed || connecting || ready()) return;
        connecting = true;
        workers.execute(() -> {
            try {
                // A missing permission or a disabled adapter ends the attempt quietly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) return;
                BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(
                        Context.BLUETOOTH_SERVICE)).getAdapter();
                if (adapter == null || !adapter.isEnabled()) return;
                // The first device that connects wins, and the rest are not tried.
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    if (closed) return;
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE);
                    // Closing the socket aborts a connect attempt that hangs.
                    ScheduledExecutorService watchdog =
                        Executors.newSingleThreadScheduledExecutor();
                    ScheduledFuture<?> timeout =
                        watchdog.schedule(() -> {
                            try { socket.close(); } catch (IOException ignored) {}
                        }, 4, TimeUnit.SECONDS);
                    try {
                        socket.connect();
                        // Cancelled on success so the watchdog cannot close the now-live socket.
                        timeout.cancel(false);
                        bluetooth = socket;
                        // output is set only after bluetooth, so ready() turns true once
                        // disconnect() can already match this socket.
                        output = new DataOutputStream(socket.getOutputStream());
                        workers.execute(() -> receive(socket));
                        return;
                    } catch (IOException ignored) {
                        socket.close();
                    } finally {
                        timeout.cancel(false);
                        watchdog.shutdownNow();
                    }
                }
            } catch (Exception e) {
                Log.d("BooxLink", "Bluetooth unavailable: " + e.getClass().getSimpleName());
            } finally {
                connecting = false;
            }
        });
    }
    /**
     * Synchronized so concurrent stream workers never interleave bytes within one frame. For
     * example, a 4096-byte chunk on stream 5 goes out as id 5, type 2, length 4096, then the data.
     */
    synchronized void frame(int id, int type, byte[] data, int length)
            throws IOException {
        DataOutputStream out = output;
        if (out == null) throw new IOException("Bluetooth disconnected");
        out.writeInt(id); out.writeByte(type); out.writeInt(length);
        out.write(data, 0, length); out.flush();
    }
    /**
     * close() closes the server, which makes accept() throw; with closed already true, the loop
     * exits without logging.
     */
    void accept() {
        while (!closed) {
            try {
                Socket client = server.accept();
                int id = next.getAndIncrement();
                streams.put(id, client);
                workers.execute(() -> {
                    try {
                        // If there is no session, this throws, and the finally removes and closes
                        // the client at once.
                        frame(id, 1, new byte[0], 0);
                        InputStream in = client.getInputStream();
                        byte[] buffer = new byte[4096]; int n;
                        while ((n = in.read(buffer)) != -1) frame(id, 2, buffer, n);
                    } catch (IOException ignored) {
                    } finally {
                        streams.remove(id);
                        // The close frame is always attempted so the far end can release its side;
                        // it is ignored if the session is gone.
                        try { frame(id, 3, new byte[0], 0); } catch (IOException ignored) {}
                        try { client.close(); } catch (IOException ignored) {}
                    }
                });
            } catch (IOException error) {
                if (!closed) Log.w("BooxLink", "Bluetooth local accept", error);
            }
        }
    }
    void receive(BluetoothSocket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!closed) {
                int id = in.readInt(), type = in.readUnsignedByte(), length = in.readInt();
                // Rejecting a negative or over-64 KiB length bounds the allocation; such a frame
                // ends the whole session.
                if (length < 0 || length > 65536) throw new IOException("Invalid Bluetooth frame");
                // The payload is read even when no local client exists, which keeps the stream
                // aligned on the next frame header. Type 1 frames from the far end are ignored.
                byte[] data = new byte[length]; in.readFully(data); Socket client = streams.get(id);
                if (client == null) continue;
                // A local client that has gone fails only its own stream, not the session.
                if (type == 2) try { client.getOutputStream().write(data); client.getOutputStream().flush(); }
                    catch (IOException gone) { streams.remove(id); client.close(); }
                else if (type == 3) { streams.remove(id); client.close(); }
            }
        } catch (IOException ignored) {
        } finally { disconnect(socket); }
    }
    /**
     * State is cleared only if this socket is still the current session, so a stale receive loop
     * cannot tear down a newer one. Synchronizing with frame() keeps teardown from cutting a frame
     * in half.
     */
    synchronized void disconnect(BluetoothSocket socket) {
        if (bluetooth == socket) {
            output = null; bluetooth = null;
            for (Socket stream : streams.values()) try { stream.close(); } catch (IOException ignored) {}
            streams.clear();
        }
        try { socket.close(); } catch (IOException ignored) {}
    }
    /**
     * closed is set first so the connect and receive loops stop; shutdownNow interrupts the
     * remaining workers.
     */
    @Override public void close() {
        closed = true; BluetoothSocket socket = bluetooth; if (socket != null) disconnect(socket);
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        workers.shutdownNow();
    }
}
