package de.tallaren.booxdrop;

import static de.tallaren.booxdrop.Ui.status;
import static de.tallaren.booxdrop.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stubs.Mac;
import stubs.Peer;

/** The links after USB: the Bluetooth bridge, then the LAN / WireGuard address. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Mac mac;
    ActivityController<MainActivity> screen;
    MainActivity a;

    @Before public void sample() throws Exception { Ui.sample(folder.getRoot()); }

    @After public void close() {
        screen.pause().stop().destroy();
        // mac can still be null when a test ends before creating one.
        if (mac != null) mac.close();
    }

    /**
     * A bonded device whose RFCOMM socket connects, and at its other end the peer, which reaches
     * the Mac stand-in on a port that neither USB nor the LAN address uses.
     */
    Peer bluetooth() throws Exception {
        mac = new Mac(folder.getRoot(), "127.0.0.1", 8735);
        // Granted before setup, so onCreate does not request the permission and the bridge can
        // connect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        a = screen.get();
        // Each sync's select() starts another attempt, should one run out of time.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return a.transport.bluetooth.ready();
        });
        ShadowBluetoothSocket link = shadowOf(a.transport.bluetooth.bluetooth);
        // The Peer reads what the bridge writes through the output sink and answers through the
        // input feeder.
        return new Peer(link.getOutputStreamSink(), link.getInputStreamFeeder(), new InetSocketAddress("127.0.0.1", 8735));
    }

    @Test public void bluetoothCarriesTheSyncWhenOnlyThePeerReachesTheMac() throws Exception {
        bluetooth();
        // Each round advances 30 s so that a sync attempt and its timeout can run.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return status(a).equals("2 conversations saved · Bluetooth");
        });
        // library.json fetches over whichever link the transport selected, here Bluetooth.
        assertEquals("demo", a.library.json("/v3/catalog").getJSONArray("projects").getJSONObject(0).getString("id"));
    }

    @Test public void anInvalidFrameEndsTheBluetoothSession() throws Exception {
        Peer peer = bluetooth();
        // Opening a local socket makes the bridge add a stream, which the wait below detects.
        Socket local = new Socket("127.0.0.1", 8734);
        until(() -> !a.transport.bluetooth.streams.isEmpty());
        // The bridge must reject this frame by dropping the whole link and every stream, not just
        // one.
        peer.frame(0, 2, new byte[0], 65537);
        until(() -> !a.transport.bluetooth.ready() && a.transport.bluetooth.streams.isEmpty());
        local.setSoTimeout(5000);
        // Either end of stream or a reset shows the socket was closed; only a timeout means it
        // stayed open.
        try { assertEquals(-1, local.getInputStream().read()); }
        catch (SocketTimeoutException open) { fail("The local stream stayed open"); }
        catch (IOException reset) {}
    }

    @Test public void dataForAGoneLocalStreamEndsOnlyThatStream() throws Exception {
        Peer peer = bluetooth();
        // Two sockets, so the test can show that the second survives.
        Socket other = new Socket("127.0.0.1", 8734), local = new Socket("127.0.0.1", 8734);
        Map<Integer, Socket> streams = a.transport.bluetooth.streams;
        // The bridge's id for a local socket, 0 while it has none.
        ToIntFunction<Socket> idOf = socket -> streams.entrySet().stream()
                .filter(e -> e.getValue().getPort() == socket.getLocalPort()).mapToInt(Map.Entry::getKey).findFirst().orElse(0);
        until(() -> idOf.applyAsInt(local) != 0 && idOf.applyAsInt(other) != 0);
        int id = idOf.applyAsInt(local);
        // The bridge's writes to this stream now fail, as they do once its client has gone.
        streams.get(id).shutdownOutput();
        peer.frame(id, 2, new byte[1], 1);
        until(() -> !streams.containsKey(id));
        // The link stays up and the other stream keeps its id.
        assertTrue(a.transport.bluetooth.ready());
        assertTrue(idOf.applyAsInt(other) != 0);
    }

    @Test public void theNetworkAddressIsTriedLastThenOffline() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        a = screen.get();
        // No Mac answers on any link yet, so select throws this message and sets the label to
        // "Offline".
        try { a.transport.select(); fail(); }
        catch (IOException e) { assertEquals("No Mac link. Connect USB, pair Bluetooth, or use home Wi-Fi / WireGuard.", e.getMessage()); }
        assertEquals("Offline", a.transport.label);
        mac = new Mac(folder.getRoot(), "127.0.0.2", 8733);
        // Once a Mac answers on the address tried last, select settles on that link.
        a.transport.select();
        assertEquals("LAN / WireGuard", a.transport.label);
        assertEquals("https://mac.home.arpa:8733", a.transport.selected);
    }
}
