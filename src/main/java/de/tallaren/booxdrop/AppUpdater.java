/*
 * Checks a JSON release feed for a newer build of the running app, downloads and verifies that
 * package, and hands it to Android's installer. tick() starts a silent check at most once a
 * minute, and click() moves the user on from whatever step was last reached. All network work runs
 * on one background thread. Results are applied on the UI thread through ui(), which sets release
 * and then ready. The busy flag keeps a check and a download from running at the same time. A
 * download must pass a size bound, an exact byte count, a SHA-256 match, package name and
 * version-code tests and a signer comparison before it is renamed and installed.
 */
package de.tallaren.booxdrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AppUpdater {
    static final String FEED = "https://downloads.example/boox-drop/latest.json";
    final Activity context;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Consumer<String> label;
    volatile boolean busy;
    long lastCheck;
    JSONObject release;
    File ready;

    AppUpdater(Activity context, Consumer<String> label) {
        this.context = context;
        this.label = label;
    }

    /**
     * Android P and later report the full long version code; older releases only have the int
     * versionCode, so comparisons use whichever the platform offers.
     */
    long code(PackageInfo p) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    }

    /**
     * Signatures are requested as well, because download() compares this signer set with the
     * downloaded archive's.
     */
    PackageInfo installed() throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(),
            PackageManager.GET_SIGNATURES);
    }

    /**
     * Gate example: a tick 30 s after the last check does nothing, while one 61 s after starts a
     * silent check. lastCheck is stamped when a check starts, so a failed check also waits a full
     * minute.
     */
    void tick() {
        if (System.currentTimeMillis() - lastCheck > 60_000) check(false);
    }

    /**
     * A downloaded file that still exists on disk is installed. Failing that, a known newer
     * release is offered. Otherwise a manual check runs so its outcome is shown. If the cached
     * file was deleted, ready stays set but the click falls through to offer().
     */
    void click() {
        if (ready != null && ready.exists()) install();
        else if (release != null) offer();
        else check(true);
    }

    /**
     * The returned connection is not yet opened; callers open it with getInputStream() and must
     * disconnect() it afterwards.
     */
    HttpURLConnection connect(String address) throws Exception {
        URL url = new URL(address);
        // Only plain HTTPS to the update host on its default port is accepted;
        // redirects are not followed.
        if (!"https".equals(url.getProtocol()) || !"downloads.example".equals(url.getHost())
                || url.getPort() != -1 || url.getUserInfo() != null)
            throw new IOException("Invalid update address");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setInstanceFollowRedirects(false);
        // Asks caches along the way for a fresh copy and disables connection reuse, so each
        // request goes out on its own connection.
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Connection", "close");
        return conn;
    }

    /**
     * Late background results are dropped when the activity is finishing or destroyed, so they
     * never show dialogs on a dead activity.
     */
    void ui(Runnable r) {
        context.runOnUiThread(() -> {
            if (!context.isFinishing() && !context.isDestroyed()) r.run();
        });
    }

    /**
     * Puts the button label back to its idle text and shows the exception message. The message may
     * be null for some exceptions, in which case the dialog has no body.
     */
    void error(final Exception e) {
        ui(() -> {
            label.accept("Updates");
            new AlertDialog.Builder(context).setTitle("Update unavailable")
                .setMessage(e.getMessage()).setPositiveButton("OK", null).show();
        });
    }

    /**
     * busy is set before the task is queued and cleared in the worker's finally, so a second check
     * or a download requested meanwhile returns at once. manual decides whether the user sees the
     * outcome. Silent checks only update the label and release, and they swallow errors.
     */
    void check(final boolean manual) {
        if (busy) return;
        busy = true;
        lastCheck = System.currentTimeMillis();
        worker.execute(() -> {
            try {
                HttpURLConnection conn = connect(FEED);
                try (InputStream in = conn.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // The size test runs after each 4 KiB write, so the buffer can reach at most
                    // 65,536 + 4,096 bytes before rejection.
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = in.read(b)) != -1) {
                        out.write(b, 0, n);
                        // The feed is small; anything above 64 KiB is rejected.
                        if (out.size() > 65536) throw new IOException("Invalid release feed");
                    }
                    JSONObject info = new JSONObject(out.toString("UTF-8"));
                    // getString throws JSONException when a key is missing, and that ends in the
                    // catch like any other failure.
                    if (!info.getString("packageName").equals(context.getPackageName()))
                        throw new IOException("Wrong package in feed");
                    // Only a strictly greater code counts: feed 42 against installed 42 means up
                    // to date.
                    boolean newer = info.getLong("versionCode") > code(installed());
                    ui(() -> {
                        // release is written only on the UI thread, and a not-newer result clears
                        // any release stored earlier.
                        release = newer ? info : null;
                        label.accept(newer ? "Update " + info.optString("versionName") : "Updates");
                        if (newer && manual) offer();
                        else if (!newer && manual)
                            Toast.makeText(context, "You have the latest version",
                                Toast.LENGTH_LONG).show();
                    });
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                // A silent failure leaves the label and release as they were.
                if (manual) error(e);
            } finally { busy = false; }
        });
    }

    void offer() {
        // The release is captured when the dialog opens, so Update downloads exactly what was
        // shown even if a later check replaces release.
        final JSONObject offered = release;
        if (offered == null) return;
        new AlertDialog.Builder(context)
            .setTitle("BOOX Drop " + offered.optString("versionName"))
            .setMessage(offered.optString("notes", "A new version is ready.") +
                "\n\nDownload and open Android’s installer? Your reading library stays in place.")
            .setNegativeButton("Later", null)
            .setPositiveButton("Update", (d, w) -> download(offered)).show();
    }

    void download(final JSONObject offered) {
        if (busy) return;
        busy = true;
        label.accept("Downloading…");
        worker.execute(() -> {
            // The download goes to a fixed temporary name, and only a fully verified file is
            // renamed to its final name. ready therefore never points at a partial file, and a
            // failed attempt deletes the temporary file.
            File dir = new File(context.getCacheDir(), "updates"); dir.mkdirs();
            File temp = new File(dir, "download.apk");
            try {
                // The feed's size is bounded to 1..104,857,600 bytes (100 MiB) before any network
                // use.
                final long expected = offered.getLong("size");
                if (expected <= 0 || expected > 104_857_600L)
                    throw new IOException("Invalid update size");
                // The package URL passes the same host checks in connect() as the feed.
                HttpURLConnection conn = connect(offered.getString("url"));
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(temp)) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) != -1) {
                        downloaded += n;
                        // A compromised or broken feed must not force Android to
                        // store more data than the release metadata promised.
                        if (downloaded > expected) throw new IOException("Unexpected update size");
                        out.write(b, 0, n);
                        digest.update(b, 0, n);
                    }
                    // Forces the written bytes to storage before the file is parsed and renamed.
                    out.getFD().sync();
                } finally { conn.disconnect(); }
                StringBuilder hex = new StringBuilder();
                // Builds lowercase hex, two digits per byte. The & 255 stops sign extension, so
                // byte -1 prints "ff". The feed's sha256 must be the same 64 lowercase characters.
                for (byte x : digest.digest()) hex.append(String.format("%02x", x & 255));
                // A short download never trips the loop's check, so the exact length is compared
                // here.
                if (downloaded != expected || !hex.toString().equals(offered.getString("sha256")))
                    throw new IOException("Download verification failed; try again");
                // The archive's own version code must equal the feed's and also exceed the
                // installed one; a null result means the file could not be parsed as a package.
                PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(
                    temp.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo current = installed();
                if (archive == null || !archive.packageName.equals(current.packageName) ||
                        code(archive) != offered.getLong("versionCode") ||
                        code(archive) <= code(current)) throw new IOException("Invalid APK version");
                // The package manager verifies the signature again at install
                // time. This check turns a wrong-key download into a clear
                // message instead of a confusing Android failure.
                if (archive.signatures == null || current.signatures == null ||
                        !new HashSet<>(Arrays.asList(archive.signatures)).equals(
                        new HashSet<>(Arrays.asList(current.signatures))))
                    throw new IOException("Update signer does not match this app");
                // The final name carries the version code, and REPLACE_EXISTING overwrites a
                // leftover file from an earlier attempt at the same version.
                File apk = new File(dir, "BOOX-Drop-" + code(archive) + ".apk");
                Files.move(temp.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // ready is set on the UI thread, and the installer opens at once.
                ui(() -> { ready = apk; label.accept("Install update"); install(); });
            } catch (Exception e) {
                temp.delete(); error(e);
            } finally { busy = false; }
        });
    }

    /**
     * Without install permission, a dialog opens this app's unknown-sources setting. After
     * returning, the user taps again and click() calls install() with the same ready file.
     */
    void install() {
        if (ready == null) return;
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(context).setTitle("Allow BOOX Drop updates")
                .setMessage("Enable “Allow from this source” on the next Android screen, then return and tap Install update.")
                .setNegativeButton("Later", null)
                .setPositiveButton("Open settings", (d, w) -> context.startActivity(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())))).show();
            return;
        }
        // The authority, package name plus ".files", must match a FileProvider declared for this
        // app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context,
            context.getPackageName() + ".files", ready);
        Intent intent = new Intent(Intent.ACTION_VIEW)
            // The package-archive MIME type makes Android present the standard
            // installer prompt.
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also attached as ClipData so the read grant reaches the installer.
        intent.setClipData(ClipData.newRawUri("BOOX Drop update", uri));
        // If no activity handles package archives, the failure is shown through the usual error
        // dialog.
        try { context.startActivity(intent); }
        catch (ActivityNotFoundException e) { error(e); }
    }

    /**
     * A running task finishes, but later check() or download() calls make the executor throw
     * RejectedExecutionException.
     */
    void close() { worker.shutdown(); }
}
