package de.tallaren.booxdrop;

import static de.tallaren.booxdrop.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsServer;

import stubs.Https;
import stubs.Mac;

/** Updates through the Updates button, against the update host's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpsServer host;
    ActivityController<MainActivity> screen;
    MainActivity a;

    @After public void close() {
        screen.pause().stop().destroy();
        host.stop(0);
    }

    /** Publishes the signed version-2 APK under a feed, then starts the app signed like it. */
    void publish(long versionCode, String sha256) throws Exception {
        // The signed APK must have been built into target/update before these tests run.
        byte[] apk = Files.readAllBytes(Paths.get("target/update/BOOX-Drop-2.apk"));
        Files.createDirectories(folder.getRoot().toPath().resolve("boox-drop"));
        Files.write(folder.getRoot().toPath().resolve("boox-drop/BOOX-Drop-2.apk"), apk);
        Files.writeString(folder.getRoot().toPath().resolve("boox-drop/latest.json"), new JSONObject()
                .put("packageName", "de.tallaren.booxdrop").put("versionCode", versionCode).put("versionName", "2.0")
                .put("url", "https://downloads.example/boox-drop/BOOX-Drop-2.apk").put("size", apk.length)
                .put("sha256", sha256 == null ? Mac.sha256(apk) : sha256).toString());
        host = Https.files(folder.getRoot(), "127.0.0.1", 443);
        Signature signer;
        try (FileInputStream pem = new FileInputStream("src/main/res/raw/mac")) {
            // The same certificate signs both the installed package and the archive, so the
            // signatures match.
            signer = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded());
        }
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.getInternalMutablePackageInfo("de.tallaren.booxdrop").signatures = new Signature[]{signer};
        // Robolectric has no APK parser: this stands for what Android reads from the download.
        PackageInfo archive = new PackageInfo();
        archive.packageName = "de.tallaren.booxdrop";
        archive.setLongVersionCode(2);
        archive.signatures = new Signature[]{signer};
        // The archive info is tied to the path where the download is saved in the cache directory.
        packages.setPackageArchiveInfo(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                "updates/download.apk").getAbsolutePath(), archive);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        a = screen.get();
        // The automatic check on resume keeps a click from checking until it ends.
        until(() -> !a.updater.busy);
    }

    AlertDialog dialog(String title) throws Exception {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void anUpdateIsOfferedVerifiedAndHandedToTheInstaller() throws Exception {
        publish(2, null);
        // A versionCode of 2 is above the installed one, so the check changes the label.
        until(() -> a.updates.getText().toString().equals("Update 2.0"));
        a.updates.performClick();
        dialog("BOOX Drop 2.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without permission to install packages, a dialog asks for it and the label becomes
        // "Install update".
        dialog("Allow BOOX Drop updates");
        assertEquals("Install update", a.updates.getText().toString());
        // Once installs are allowed, the next click starts the installer with a content URI that
        // grants read access.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        a.updates.performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://de.tallaren.booxdrop.files/updates/BOOX-Drop-2.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void aDownloadThatFailsItsChecksLeavesNoFile() throws Exception {
        // Sixty-four zeros never match the file's SHA-256, so verification fails and the updates
        // directory must end up empty.
        publish(2, "0".repeat(64));
        until(() -> a.updates.getText().toString().equals("Update 2.0"));
        a.updates.performClick();
        dialog("BOOX Drop 2.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Download verification failed; try again",
                shadowOf(dialog("Update unavailable")).getMessage().toString());
        assertEquals(0, new File(a.getCacheDir(), "updates").list().length);
    }

    @Test public void theInstalledVersionIsTheLatest() throws Exception {
        // A versionCode of 1 is not newer, so the click shows a toast and the label stays
        // "Updates".
        publish(1, null);
        a.updates.performClick();
        until(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Updates", a.updates.getText().toString());
    }
}
