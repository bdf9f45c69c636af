package de.tallaren.booxdrop;

import static de.tallaren.booxdrop.Ui.click;
import static de.tallaren.booxdrop.Ui.request;
import static de.tallaren.booxdrop.Ui.status;
import static de.tallaren.booxdrop.Ui.texts;
import static de.tallaren.booxdrop.Ui.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Mac;

/** The Library's jobs against the Mac stand-in on the USB address. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Mac mac;
    ActivityController<MainActivity> screen;
    MainActivity a;

    @Before public void sync() throws Exception {
        Ui.sample(folder.getRoot());
        mac = new Mac(folder.getRoot(), "127.0.0.1", 8733);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        a = screen.get();
        // Both conditions are required, so no sync is still running when a test starts clicking.
        until(() -> status(a).contains("conversations saved") && !a.library.syncing);
    }

    @After public void close() {
        screen.pause().stop().destroy();
        mac.close();
    }

    @Test public void syncSavesConversationsAndImagesThenFallsBackOffline() throws Exception {
        // The sample has one conversation for each of two providers.
        assertEquals("2 conversations saved · USB", status(a));
        assertEquals(2, a.library.docs.list().length);
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "demo/cover.png").toPath()),
                Files.readAllBytes(a.library.assets.listFiles()[0].toPath()));
        mac.close();
        // Moves the main looper's clock ahead 30 s so the next scheduled sync runs without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        until(() -> status(a).equals("Offline · showing saved projects"));
        // The project row keeps its counts from the saved catalog while offline.
        assertTrue(texts(a.root), texts(a.root).contains("demo\n2 conversations · Mac\n"));
    }

    @Test public void projectPageListsConversationsByProvider() {
        assertTrue(click(a.root, "demo"));
        String shown = texts(a.root);
        // (?s) lets .* span lines. Each provider heading is followed by the conversation title and
        // a line ending " · Saved offline".
        assertTrue(shown, shown.matches("(?s).*CLAUDE CODE\nReader\n[^\n]* · Saved offline\nCODEX\nSync\n[^\n]* · Saved offline\n"));
    }

    WebView reader() throws Exception {
        click(a.root, "demo");
        click(a.root, "Reader");
        // The HTML is loaded some time after the click, so the test waits for a load to be
        // recorded.
        until(() -> a.library.web != null && shadowOf(a.library.web).getLastLoadDataWithBaseURL() != null);
        return a.library.web;
    }

    @Test public void readerEscapesHtmlNeutralisesLinksAndServesCachedImages() throws Exception {
        WebView web = reader();
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The sample conversation contains a script tag and a javascript: link, and both must
        // reach the page only in harmless form.
        assertTrue(html, html.contains("&lt;script&gt;alert(1)&lt;/script&gt;"));
        assertTrue(html, html.contains("<a href=\"#\">this</a>"));
        assertFalse(html, html.contains("javascript:"));
        String image = a.library.activeDocument.getJSONArray("assets").getString(0);
        assertTrue(html, html.contains("https://boox.local/asset/" + image));
        // Closing the Mac first proves the image is served from the local cache.
        mac.close();
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "demo/cover.png").toPath()),
                client.shouldInterceptRequest(web, request("https://boox.local/asset/" + image)).getData().readAllBytes());
    }

    @Test public void readerTurnsPagesResizesKeepsItsPlaceAndFollowsNewMessages() throws Exception {
        WebView web = reader();
        assertTrue(click(a.root, "Top"));
        // Top first puts the reader at 0. a.scroll is null on this page, so onKeyDown hands the
        // key to library.page.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(100, web.getScrollY());
        // Twenty steps of 2 from 24 would reach 64, so the asserts below pin the upper limit: 48
        // sp and a text zoom of 200%.
        for (int i = 0; i < 20; i++) click(a.root, "A+");
        assertEquals(200, web.getSettings().getTextZoom());
        assertEquals(48, a.prefs.getInt("textSize", 0));
        a.onBackPressed();
        // Back stores the reader's scroll under a preference key made from the conversation's
        // path.
        assertEquals(100, a.prefs.getInt("conversation-scroll-demo/claude-code/reader.md", 0));
        click(a.root, "Reader");
        // Reopening builds a new WebView, so the wait is for one that differs from the old
        // instance.
        until(() -> a.library.web != web && a.library.web != null);
        Ui.write(new File(folder.getRoot(), "demo/.conversations/claude-code/reader.md"), "# Reader\n\nA new message\n");
        // After the file on the Mac changes, 30 s of looper time lets the library refresh and
        // reload the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        until(() -> shadowOf(a.library.web).getLastLoadDataWithBaseURL().data.contains("A new message"));
    }

    @Test public void linksOpenProjectFilesInTheReaderAndWebPagesInABrowser() throws Exception {
        WebView web = reader();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView does not load the URL itself; a project file link opens in the
        // reader instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://boox.local/file?project=demo&path=notes.txt")));
        until(() -> texts(a.root).startsWith("notes.txt\n"));
        assertTrue(texts(a.root), texts(a.root).endsWith("Notes for the reader\n"));
        // An outside link is handed on as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/a")));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/a", browser.getDataString());
    }

    @Test public void filesTabListsFoldersOpensFilesAndKeepsListingsOffline() throws Exception {
        click(a.root, "demo");
        click(a.root, "Files");
        // Folders appear as "name /" with the subtitle "Folder".
        until(() -> texts(a.root).contains("docs /\nFolder\n"));
        assertEquals("Text and image files · USB", status(a));
        click(a.root, "notes.txt");
        until(() -> texts(a.root).endsWith("Notes for the reader\n"));
        a.onBackPressed();
        until(() -> texts(a.root).contains("cover.png\nImage\n"));
        click(a.root, "cover.png");
        // open sets a.scroll when it shows a file, here an image.
        until(() -> a.scroll != null);
        assertTrue(((ImageView) a.scroll.getChildAt(0)).getDrawable() != null);
        mac.close();
        // With the Mac gone, the files page that Back reruns falls back to its cached listing.
        a.onBackPressed();
        until(() -> status(a).equals("Offline · cached folder"));
        assertTrue(texts(a.root), texts(a.root).contains("notes.txt\nText\n"));
    }
}
