/*
 * Static helpers that the tests share. until polls a condition and idles the main looper between
 * checks, so posted UI work runs while background threads progress. texts flattens a view tree
 * into one line per TextView, depth first. click performs a click on the first clickable view
 * whose text starts with a prefix. sample writes the demo project, and request builds a minimal
 * WebResourceRequest.
 */
package de.tallaren.booxdrop;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helpers: waiting on the main looper, reading and clicking the screen, sample data. */
final class Ui {
    private Ui() {}

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // The limit is 2001 rounds of at least 10 ms each, about 20 s plus idle time.
            if (i > 2000) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String texts(View v) {
        // A TextView ends the recursion, so each one adds exactly one line.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static boolean click(View v, String text) {
        // Depth first, and the first match wins. A clickable entry matches through its title line,
        // and the non-clickable header "Library" is skipped so that the tab gets the click.
        if (v.hasOnClickListeners() && texts(v).startsWith(text)) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static String status(MainActivity a) { return a.status.getText().toString(); }

    static void write(File f, String text) throws IOException {
        // The mkdirs result is ignored; Files.write reports a missing directory by throwing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** One project, "demo", with a conversation of each provider, a text file, an image and a folder. */
    static void sample(File root) throws IOException {
        File demo = new File(root, "demo");
        write(new File(demo, ".conversations/claude-code/reader.md"), "# Reader\n\n![cover](cover.png)\n\n"
                + "See [the notes](notes.txt) and [this](javascript:steal).\n\n<script>alert(1)</script>\n");
        write(new File(demo, ".conversations/codex/sync.md"), "# Sync\n\nDone.\n");
        write(new File(demo, "notes.txt"), "Notes for the reader");
        write(new File(demo, "docs/plan.txt"), "Plan");
        // The path is relative, so tests must run from the module directory. Files.copy fails if
        // the target exists, which the fresh folder rules out.
        Files.copy(Paths.get("src/main/res/drawable/ic_book.png"), new File(demo, "cover.png").toPath());
    }

    static WebResourceRequest request(String url) {
        // A plain GET for the main frame with a user gesture, as a tapped link would send.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
