/*
 * Builds the whole screen in code on one vertical root and moves between pages that ProjectLibrary
 * or open() draw into it. Each page calls visit first, which records a key and a Runnable that
 * redraws it. onBackPressed pops the top entry and reruns the one below, and restoreList brings
 * back that page's list offset. Lifecycle callbacks forward to library, updater and transport, and
 * active tells background work whether the screen is showing. Page keys and the viewer buttons
 * scroll the open file's ScrollView when there is one, and otherwise hand the work to library.
 */
package de.tallaren.booxdrop;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The screen shell: a header, a status line and one page column, all built in code. It starts
 * the parts with the lifecycle and keeps the Back history of the pages visited.
 */
public class MainActivity extends Activity {
    // Read by the sync thread, which stops between conversations once the activity pauses.
    volatile boolean active;
    /**
     * Holds "textSize" and whatever else the parts store under this activity's private file
     * "booxdrop".
     */
    SharedPreferences prefs;
    Transport transport;
    ProjectLibrary library;
    AppUpdater updater;
    LinearLayout root;
    TextView status;
    TextView updates;
    /**
     * Kept here because the Updates tab is destroyed with every page; navigation rebuilds it with
     * the latest text AppUpdater reported.
     */
    String updateLabel = "Updates";
    // The file reader's state. A library page clears it when it takes the screen.
    boolean reading;
    /**
     * jump and onKeyDown act on this view whenever it is non-null, and hand the action to library
     * otherwise.
     */
    ScrollView scroll;
    /**
     * Null while an image is shown, so resize then only reaches library.
     */
    TextView body;
    String currentId = "";
    /**
     * In sp. It starts from the stored preference, or 24 on a first run.
     */
    int textSize;
    // Bumped by every visit, so that late results of a page left meanwhile are dropped.
    int navigationGeneration;
    // Back history: each page's key, how to show it again and its list offset.
    final ArrayList<String> keys = new ArrayList<>();
    final ArrayList<Runnable> pages = new ArrayList<>();
    final ArrayList<Integer> offsets = new ArrayList<>();
    /**
     * The ScrollView that the top page registered through restoreList. It is null right after a
     * new visit until the page registers one, so visit only saves an offset for pages that have a
     * list.
     */
    ScrollView list;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("booxdrop", MODE_PRIVATE);
        textSize = prefs.getInt("textSize", 24);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        // Created once and re-added by every shell call, so a message set on one page stays
        // visible on the next.
        status = label("", 16);
        transport = new Transport(this);
        library = new ProjectLibrary(this);
        // The callback stores the text before touching the tab, because updates is null until
        // navigation has built the first row.
        updater = new AppUpdater(this, text -> { updateLabel = text; if (updates != null) updates.setText(text); });
        // BluetoothBridge checks it before every attempt, so a later grant needs no restart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
        // Draws the first page, which makes the first history entry; Back from there falls through
        // to the default behaviour.
        library.showProjects();
    }

    @Override protected void onResume() {
        super.onResume();
        // Set before library.resume so that work it starts already sees the screen as showing;
        // tick runs the update check on every return, which UpdateTest waits for.
        active = true;
        library.resume();
        updater.tick();
    }

    @Override protected void onPause() {
        // Cleared before library.pause so the sync thread can stop at its next check.
        active = false;
        library.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The activity owns these three parts and closes each exactly once, here.
        library.close();
        updater.close();
        transport.close();
        super.onDestroy();
    }

    /**
     * A page calls this before it builds itself. The same key again (a refresh, or Back) keeps
     * its entry; a new key saves the list offset of the page it leaves.
     */
    void visit(String key, Runnable show) {
        // Trace: keys [projects] with the list at y=340, then visit("project:demo"): top=0 and the
        // key differs, so offsets[0]=340, then "project:demo" is appended with offset 0 and list
        // is cleared. A second visit("project:demo") only swaps pages[1].
        navigationGeneration++;
        // Runs on every visit, the same-key case included, so the page being left or redrawn keeps
        // its position.
        library.savePosition();
        int top = keys.size() - 1;
        // Only the Runnable is replaced, so a refresh keeps the saved offset and adds no duplicate
        // entry.
        if (top >= 0 && keys.get(top).equals(key)) { pages.set(top, show); return; }
        if (top >= 0 && list != null) offsets.set(top, list.getScrollY());
        // Clearing list stops the next visit from saving the old page's scroll under the new
        // page's entry.
        keys.add(key); pages.add(show); offsets.add(0); list = null;
    }

    @Override public void onBackPressed() {
        int top = keys.size() - 1;
        // With one entry or none there is nothing to go back to, so the activity takes the default
        // action.
        if (top < 1) { super.onBackPressed(); return; }
        keys.remove(top); pages.remove(top); offsets.remove(top);
        // The rerun page calls visit with its own key, which hits the same-key branch, so the
        // stack is not pushed again; it then finds its saved offset at the top.
        pages.get(top - 1).run();
    }

    void restoreList(ScrollView scroll) {
        list = scroll;
        // Posted because the list is not laid out yet.
        int y = offsets.get(offsets.size() - 1);
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    void shell(String title) {
        // Every page starts from an empty root, so views from the previous page never stay behind.
        root.removeAllViews();
        TextView header = label(title, 26);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(header);
        root.addView(status);
    }

    void viewerShell(String title) {
        shell(title);
        LinearLayout tools = row();
        // Each step changes the size by 2 sp; library.resize handles persisting and limits.
        tab(tools, "A−", false, () -> resize(-2));
        tab(tools, "A+", false, () -> resize(2));
        tab(tools, "Top", false, () -> jump(false));
        tab(tools, "End", false, () -> jump(true));
        root.addView(tools);
    }

    void resize(int delta) {
        library.resize(delta);
        // Re-applies textSize to an open text file after library.resize has run.
        if (body != null) body.setTextSize(textSize);
    }

    void jump(boolean end) {
        // FOCUS_DOWN scrolls to the end of the content and FOCUS_UP to the top.
        if (scroll != null) scroll.fullScroll(end ? View.FOCUS_DOWN : View.FOCUS_UP);
        else library.jump(end);
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // Volume keys page like Page Down/Up; any other key keeps its default handling.
        int direction = code == KeyEvent.KEYCODE_PAGE_DOWN || code == KeyEvent.KEYCODE_VOLUME_DOWN ? 1
                : code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_VOLUME_UP ? -1 : 0;
        if (direction == 0) return super.onKeyDown(code, event);
        // One page is the view height less 50 dp of overlap, but at least 100 px. With a height of
        // 800 px and density 2 that is 800−100=700; a view that is not laid out yet (height 0)
        // moves 100.
        if (scroll != null) scroll.scrollBy(0, direction * Math.max(100, scroll.getHeight() - dp(50)));
        else library.page(direction);
        return true;
    }

    /**
     * The Library's top row. The Updates button keeps AppUpdater's last label across pages.
     */
    void navigation(boolean home) {
        LinearLayout row = row();
        tab(row, "Library", home, library::showProjects);
        // updates is reassigned on every build, so the updater callback always writes into the tab
        // that is on screen.
        updates = tab(row, updateLabel, false, updater::click);
        root.addView(row);
    }

    LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(12), dp(4), dp(12), dp(4));
        return row;
    }

    TextView tab(LinearLayout row, String text, boolean selected, Runnable click) {
        TextView tab = label(text, 18);
        tab.setGravity(Gravity.CENTER);
        tab.setTextColor(selected ? Color.WHITE : Color.BLACK);
        tab.setBackgroundColor(selected ? Color.BLACK : Color.LTGRAY);
        tab.setOnClickListener(v -> click.run());
        // Width 0 with weight 1 gives every tab in the row an equal share.
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        size.setMargins(dp(4), 0, dp(4), 0);
        row.addView(tab, size);
        return tab;
    }

    void section(LinearLayout list, String text) {
        TextView heading = label(text, 15);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(dp(16), dp(20), dp(16), dp(4));
        list.addView(heading);
    }

    TextView label(String text, int size) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(Color.BLACK);
        label.setPadding(dp(16), dp(8), dp(16), dp(8));
        return label;
    }

    void entry(LinearLayout list, String title, String subtitle, Runnable click) {
        LinearLayout entry = new LinearLayout(this);
        entry.setOrientation(LinearLayout.VERTICAL);
        entry.addView(label(title, 22));
        // subtitle must not be null; an empty one leaves out the second line.
        if (!subtitle.isEmpty()) {
            TextView line = label(subtitle, 16);
            line.setTextColor(Color.DKGRAY);
            entry.addView(line);
        }
        entry.setOnClickListener(v -> click.run());
        list.addView(entry);
    }

    String stamp(long millis) {
        // Month names follow the device locale.
        return new SimpleDateFormat("d MMM · HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Rounds to the nearest pixel, for example 50 dp at density 2.625 gives 131.25, which becomes
     * 131.
     */
    int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }

    void showError(String message) { status.setText(message); }

    String fileType(String name) {
        // Matches the whole lower-cased name, so "Cover.JPG" is an Image, while "cover.png.txt"
        // and names with no extension are Text.
        return name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|webp|bmp)") ? "Image" : "Text";
    }

    /**
     * Shows a file that ProjectLibrary saved: its text at the reader's size, or its image.
     */
    void open(JSONObject item) {
        // The key is the file id, so opening the same file again is a refresh and not a new
        // history entry.
        visit("file:" + item.optString("id"), () -> open(item));
        // The library no longer owns the screen, so a sync does not render over the file.
        library.page = "file";
        String name = item.optString("name");
        viewerShell(name);
        currentId = item.optString("id");
        status.setText((item.optBoolean("offline") ? "Offline · " : "") + "Checked " + stamp(item.optLong("checkedAt")));
        scroll = new ScrollView(this);
        String path = item.optString("storagePath");
        if (fileType(name).equals("Image")) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            // decodeFile gives null for a file it cannot decode, and the ImageView then stays
            // empty.
            image.setImageBitmap(BitmapFactory.decodeFile(path));
            scroll.addView(image);
            body = null;
        } else {
            // Reads the whole file into memory as UTF-8. On failure it returns before adding the
            // ScrollView, so the page shows only the header, status and tools.
            try { body = label(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), textSize); }
            catch (IOException e) { showError("File unavailable: " + e.getMessage()); return; }
            body.setTextIsSelectable(true);
            scroll.addView(body);
        }
        // Height 0 with weight 1 lets the file fill the space below the toolbar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Connects at once, so that a link that stopped answering is probed anew next time.
     */
    HttpURLConnection connection(String path, boolean post) throws Exception {
        try {
            HttpURLConnection c = transport.connection(path);
            // setDoOutput has to come before connect, because HttpURLConnection rejects it once
            // connected.
            c.setDoOutput(post);
            c.connect();
            return c;
        } catch (IOException e) { transport.failed(); throw e; }
    }

    /**
     * The Mac's LAN / WireGuard address: the one line of res/raw/server.
     */
    String base() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getResources().openRawResource(R.raw.server), StandardCharsets.UTF_8))) {
            // The checked IOException is wrapped so that callers do not need to declare it.
            return in.readLine().trim();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
