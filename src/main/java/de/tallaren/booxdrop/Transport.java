/*
 * Chooses one of three HTTPS base addresses for the same service and opens connections against it.
 * select() probes /v2/ping on each route in a fixed order and records the first that answers, with
 * a display name in label. connection() selects lazily, and failed() clears the choice so the next
 * request probes again.
 */
package de.tallaren.booxdrop;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class Transport implements AutoCloseable {
    final MainActivity activity;
    final BluetoothBridge bluetooth;
    volatile String selected = "";
    volatile String label = "Connecting";
    long checked = 0;
    Transport(MainActivity main) { activity = main; bluetooth = new BluetoothBridge(main); }
    /**
     * A route counts only if the ping returns HTTP 200 within the timeout; any exception counts as
     * failure.
     */
    boolean probe(String base, int timeout) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + "/v2/ping").openConnection();
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            c.setInstanceFollowRedirects(false); return c.getResponseCode() == 200;
        } catch (Exception e) { return false; }
        finally { if (c != null) c.disconnect(); }
    }
    // Tries USB, then Bluetooth, then the network address; a working choice is reused for 4 seconds.
    synchronized void select() throws Exception {
        if (System.currentTimeMillis() - checked < 4000 && !selected.isEmpty()) return;
        String local = "https://127.0.0.1:8733";
        if (probe(local, 350)) { selected = local; label = "USB"; checked = System.currentTimeMillis(); return; }
        // connect() is asynchronous, so the first select() usually skips Bluetooth, and later
        // calls use it once ready() turns true.
        bluetooth.connect();
        String bluetoothLocal = "https://127.0.0.1:8734";
        if (bluetooth.ready() && probe(bluetoothLocal, 1200)) {
            selected = bluetoothLocal; label = "Bluetooth";
            checked = System.currentTimeMillis(); return;
        }
        String remote = activity.base();
        if (probe(remote, 2500)) { selected = remote; label = "LAN / WireGuard"; checked = System.currentTimeMillis(); return; }
        selected = ""; label = "Offline";
        throw new IOException("No Mac link. Connect USB, pair Bluetooth, or use home Wi-Fi / WireGuard.");
    }
    synchronized HttpURLConnection connection(String path) throws Exception {
        if (selected.isEmpty()) select();
        HttpURLConnection c = (HttpURLConnection) new URL(selected + path).openConnection();
        // Requests under /v2/next get a 15 s read timeout; all others get 60 s.
        c.setConnectTimeout(4000); c.setReadTimeout(path.startsWith("/v2/next") ? 15000 : 60000);
        c.setInstanceFollowRedirects(false); c.setRequestProperty("Connection", "close"); return c;
    }
    /**
     * Clearing both fields makes the next connection() run the full probe sequence again.
     */
    synchronized void failed() { checked = 0; selected = ""; }
    @Override public void close() { bluetooth.close(); }
}
