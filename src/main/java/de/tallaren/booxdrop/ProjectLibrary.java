/*
 * Keeps an offline copy of a remote project catalog, its conversations and their images, and
 * builds screens for browsing projects, conversations, folder trees and files with the owning
 * activity's views. A repeating main-thread tick starts sync on its own executor. Sync fetches the
 * catalog, saves each conversation whose revision changed as a hashed JSON file, caches the
 * referenced images and posts the results back to the UI thread. The show methods rebuild a screen
 * from scratch and record page, project, folder and session. Background loads compare the
 * activity's navigation generation so that results for an abandoned screen are dropped.
 */
package de.tallaren.booxdrop;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owned by the activity and closed through AutoCloseable. worker runs loads started by the user,
 * while syncWorker runs only catalog syncs, so opening a conversation, folder or file does not
 * queue behind a long sync.
 */
class ProjectLibrary implements AutoCloseable {
    final MainActivity activity;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ExecutorService syncWorker = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    final File disk;
    final File docs;
    final File assets;
    final File trees;
    final File files;
    /**
     * syncing is set on the main thread and cleared by the sync task. visible and closed are read
     * by the sync loop off the main thread, hence volatile.
     */
    volatile boolean syncing;
    volatile boolean visible;
    volatile boolean closed;
    /**
     * Last accepted catalog, replaced as a whole on the main thread. Its projects array holds
     * objects with id, name, host and conversations.
     */
    JSONObject catalog = new JSONObject();
    /**
     * page, project, folder and session describe the screen on display, and callbacks check them
     * before touching views.
     */
    String page = "projects";
    String project = "";
    String folder = "";
    String session = "";
    /**
     * Document in the reader, or null while a conversation is still opening; render, acceptSynced
     * and the open callback treat null as nothing shown yet.
     */
    JSONObject activeDocument;
    String syncStatus = "Waiting for Mac";
    /**
     * Epoch millis of the last successful catalog fetch; viewerStatus uses it when the open
     * document matches the catalog revision.
     */
    long lastChecked;
    boolean offline;
    /**
     * True from WebView creation until the reader has been placed at its saved offset or at the
     * end, or the user touches it. While true, savePosition records nothing, so transient offsets
     * are not stored.
     */
    boolean placementPending;
    WebView web;
    ScrollView libraryScroll;
    /**
     * Starts a sync every 30 seconds while the activity is active. Once the activity goes inactive
     * or the library closes, it stops rescheduling until resume posts it again.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (activity.active && !closed) {
                sync();
                handler.postDelayed(this, 30_000);
            }
        }
    };

    ProjectLibrary(MainActivity activity) {
        this.activity = activity;
        disk = new File(activity.getFilesDir(), "project-library");
        docs = new File(disk, "conversations");
        assets = new File(disk, "images");
        trees = new File(disk, "trees");
        files = new File(disk, "files");
        // Conversations, images, folder listings and downloaded files each get their own
        // subdirectory of the cache.
        for (File f : new File[]{disk, docs, assets, trees, files}) f.mkdirs();
        // A saved catalog makes the library usable before the first sync. offline is set only when
        // one was read; a missing or unreadable file leaves the empty catalog and offline false.
        try {
            catalog = readJson(new File(disk, "catalog.json"));
            lastChecked = catalog.optLong("checkedAt");
            offline = true;
        } catch (Exception ignored) {}
    }

    void resume() {
        // Removing before posting keeps a single tick chain even if resume is called twice in a
        // row.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void pause() {
        handler.removeCallbacks(tick);
        savePosition();
    }

    /**
     * Stores the reader offset per session, only while a conversation is on screen and placement
     * has finished.
     */
    void savePosition() {
        if (visible && page.equals("conversation") && activeDocument != null && web != null && !placementPending)
            activity.prefs.edit()
                    .putInt("conversation-scroll-" + session, web.getScrollY())
                    .apply();
    }

    /**
     * Form-encodes a query value as UTF-8, so a space becomes + and a slash becomes %2F.
     */
    String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long. It turns ids and project:path
     * pairs into flat file names without separators.
     */
    String hash(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")))
                b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    JSONObject readJson(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    /**
     * Writes a temporary .part file in the same directory, syncs it to disk and then moves it over
     * the target. The target is therefore replaced only after the new bytes are fully written.
     */
    void write(File f, byte[] data) throws Exception {
        File tmp = File.createTempFile(f.getName(), ".part", f.getParentFile());
        try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(data); out.getFD().sync(); }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Any status other than 200 becomes an IOException. The body is buffered in memory, and the 24
     * MiB cap is checked after each 64 KiB read, so the read stops once the buffer passes the cap.
     * The connection is disconnected in every case.
     */
    byte[] get(String path) throws Exception {
        HttpURLConnection c = activity.connection(path, false);
        try {
            if (c.getResponseCode() != 200) throw new IOException("Mac returned " + c.getResponseCode());
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) != -1) {
                    out.write(b, 0, n);
                    if (out.size() > 24 * 1024 * 1024) throw new IOException("Preview is too large");
                }
                return out.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    JSONObject json(String path) throws Exception {
        return new JSONObject(new String(get(path), "UTF-8"));
    }

    /**
     * Cache path for a conversation; hashing maps any id to one flat file name.
     */
    File document(String id) { return new File(docs, hash(id) + ".json"); }

    void sync() {
        // Returns early if a sync is running, the library is closed or the activity is inactive.
        // The finally below clears syncing, so a failed sync does not block later ticks.
        if (syncing || closed || !activity.active) return;
        syncing = true;
        syncWorker.execute(() -> {
            try {
                // Asks the activity's transport to select a connection before any request of this
                // pass.
                activity.transport.select();
                JSONObject fresh = json("/v3/catalog");
                JSONArray projects = fresh.optJSONArray("projects");
                // A catalog without a projects array counts as a failed sync and goes to the
                // offline branch.
                if (projects == null) throw new IOException("Invalid project index");
                fresh.put("checkedAt", System.currentTimeMillis());
                activity.runOnUiThread(() -> {
                    // Compares the old and new project arrays by their JSON text, so any change in
                    // a field or in order rebuilds the list. Otherwise only the status line
                    // updates.
                    boolean changed = !String.valueOf(catalog.optJSONArray("projects"))
                            .equals(String.valueOf(fresh.optJSONArray("projects")));
                    catalog = fresh;
                    lastChecked = fresh.optLong("checkedAt");
                    offline = false;
                    refreshViewerStatus();
                    syncStatus = "Syncing conversations · " + activity.transport.label;
                    if (visible && page.equals("projects")) {
                        if (changed) refreshProjects();
                        else activity.status.setText(syncStatus);
                    }
                });

                int count = 0;
                int failures = 0;
                // Stops early when the activity goes inactive or the library closes. Conversations
                // not reached are fetched on a later pass, because their files still hold the old
                // revision or are absent.
                for (int i = 0; i < projects.length() && activity.active && !closed; i++) {
                    JSONArray list = projects.getJSONObject(i).getJSONArray("conversations");
                    for (int j = 0; j < list.length() && activity.active && !closed; j++) {
                        JSONObject entry = list.getJSONObject(j);
                        String id = entry.getString("id");
                        File file = document(id);
                        JSONObject saved = null;
                        // A missing or corrupt cache file reads as null and forces a download.
                        try { saved = readJson(file); } catch (Exception ignored) {}
                        try {
                            // Downloads only when nothing is cached or the cached revision differs
                            // from the catalog entry; otherwise the cached copy is kept as is.
                            if (saved == null || !saved.optString("revision").equals(entry.getString("revision"))) {
                                saved = json("/v3/conversation?id=" + encode(id));
                                saved.put("checkedAt", System.currentTimeMillis());
                                write(file, saved.toString().getBytes("UTF-8"));
                            }
                            JSONArray images = saved.optJSONArray("assets");
                            // Images are cached even for unchanged conversations, so images missed
                            // by an earlier failed pass are retried. cacheAsset skips the ones
                            // already on disk.
                            if (images != null) for (int k = 0; k < images.length() && activity.active; k++)
                                cacheAsset(images.getString(k));
                            JSONObject refreshed = saved;
                            // acceptSynced ignores the document unless that conversation is on
                            // screen.
                            activity.runOnUiThread(() -> acceptSynced(refreshed));
                            count++;
                        } catch (Exception failure) {
                            // A failure in one conversation is counted and logged, and the loop
                            // goes on to the next one.
                            failures++;
                            Log.w("BooxLibrary", "Conversation sync failed", failure);
                        }
                    }
                }
                // The catalog file is written only after the loop. If anything throws before this
                // point, the previous catalog file stays on disk, although the in-memory catalog
                // was already replaced.
                write(new File(disk, "catalog.json"), fresh.toString().getBytes("UTF-8"));
                // For example, 12 saved and 2 failed gives "12 conversations saved · label · 2
                // will retry".
                String done = count + " conversations saved · " + activity.transport.label
                        + (failures > 0 ? " · " + failures + " will retry" : "");
                activity.runOnUiThread(() -> {
                    syncStatus = done;
                    if (visible && (page.equals("projects") || page.equals("project")))
                        activity.status.setText(syncStatus);
                });
                Log.i("BooxLibrary", done);
            } catch (Exception e) {
                // Any exception outside the per-conversation try, such as a failed catalog request
                // or a failed catalog write, marks the library offline.
                activity.runOnUiThread(() -> {
                    offline = true;
                    refreshViewerStatus();
                    syncStatus = "Offline · showing saved projects";
                    if (visible && (page.equals("projects") || page.equals("project")))
                        activity.status.setText(syncStatus);
                });
            } finally {
                syncing = false;
            }
        });
    }

    /**
     * Synchronized so that the sync thread and the WebView request thread do not write the same
     * image at once. Only 24 lowercase hex characters are accepted, so an id cannot name a path
     * outside the images directory.
     */
    synchronized File cacheAsset(String id) throws Exception {
        if (!id.matches("[a-f0-9]{24}")) throw new IOException("Invalid image");
        File f = new File(assets, id);
        if (!f.exists()) write(f, get("/v3/asset?id=" + id));
        return f;
    }

    /**
     * Clears the activity's reader fields before a library screen is built and marks the library
     * as visible.
     */
    void shell(String title) {
        visible = true;
        activity.reading = true;
        activity.scroll = null;
        activity.body = null;
        activity.currentId = "";
        activity.shell(title);
        activity.status.setText(syncStatus);
    }

    /**
     * Adds a full-height scroll list under the screen header, stores it as libraryScroll for
     * refreshProjects and restores the activity's saved list offset.
     */
    LinearLayout list() {
        ScrollView scroll = new ScrollView(activity);
        libraryScroll = scroll;
        scroll.setSmoothScrollingEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        activity.root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.restoreList(scroll);
        return list;
    }

    void item(LinearLayout list, String title, Runnable click) {
        activity.entry(list, title, "", click);
    }

    /**
     * Looks up the catalog project whose id equals project. An unknown id yields an empty object,
     * so the callers' optString defaults apply.
     */
    JSONObject selected() {
        JSONArray ps = catalog.optJSONArray("projects");
        if (ps != null) for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.optJSONObject(i);
            if (p != null && p.optString("id").equals(project)) return p;
        }
        return new JSONObject();
    }

    void refreshProjects() {
        // The offset is read before showProjects replaces libraryScroll. It is then applied to the
        // new ScrollView after layout through post.
        int y = libraryScroll == null ? 0 : libraryScroll.getScrollY();
        showProjects();
        ScrollView current = libraryScroll;
        current.post(() -> current.scrollTo(0, y));
    }

    void showProjects() {
        // Registers this screen with activity.visit before drawing, as every screen method here
        // does.
        activity.visit("projects", this::showProjects);
        page = "projects";
        shell("Library");
        activity.navigation(true);
        LinearLayout list = list();
        JSONArray ps = catalog.optJSONArray("projects");
        // With no projects yet, shows a hint and starts a sync right away instead of waiting for
        // the next tick.
        if (ps == null || ps.length() == 0) {
            list.addView(activity.label("Your recent Claude Code and Codex projects appear here when connected to the Mac. Conversations sync while BOOX Drop is open.", 22));
            sync();
            return;
        }
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.optJSONObject(i);
            if (p == null) continue;
            JSONArray conversations = p.optJSONArray("conversations");
            // Subtitle example: two conversations on host "studio" read "2 conversations ·
            // studio", and exactly one uses the singular form.
            activity.entry(list, p.optString("name"), (conversations == null ? 0 : conversations.length()) + (conversations != null && conversations.length() == 1 ? " conversation · " : " conversations · ") + p.optString("host", "Mac"), () -> showProject(p.optString("id")));
        }
    }

    void showProject() { showProject(project); }

    void showProject(String pid) {
        activity.visit("project:" + pid, () -> showProject(pid)); project = pid;
        page = "project"; JSONObject p = selected(); shell(p.optString("name", "Project"));
        LinearLayout actions = activity.row();
        activity.tab(actions, "Conversations", true, this::showProject);
        activity.tab(actions, "Files", false, () -> showTree(""));
        activity.root.addView(actions);
        LinearLayout list = list(); JSONArray all = p.optJSONArray("conversations"); if (all == null) return;
        // Groups entries by provider in this fixed order. Entries whose provider matches neither
        // value are not listed.
        for (String provider : new String[]{"Claude Code", "Codex"}) {
            boolean heading = false;
            for (int i = 0; i < all.length(); i++) {
                JSONObject entry = all.optJSONObject(i);
                if (entry == null || !entry.optString("provider").equals(provider)) continue;
                if (!heading) { activity.section(list, provider.toUpperCase(Locale.ROOT)); heading = true; }
                // "Saved offline" only reflects that the conversation file exists, not that its
                // revision is current.
                boolean saved = document(entry.optString("id")).exists();
                // updated is in seconds and may be fractional; for example, 1.5 becomes 1500 ms
                // for stamp.
                String stamp = activity.stamp((long) (entry.optDouble("updated") * 1000));
                activity.entry(list, entry.optString("title"), stamp + " · " + (saved ? "Saved offline" : "Waiting to sync"), () -> openConversation(entry.optString("id")));
            }
        }
    }

    void openConversation(String id) { openConversation(project, id); }
    void openConversation(String pid, String id) {
        activity.visit("conversation:" + pid + ":" + id, () -> openConversation(pid, id));
        // activeDocument is cleared so that the callback below and acceptSynced know nothing is
        // rendered yet.
        project = pid; session = id; activeDocument = null; page = "conversation";
        if (web != null) { web.destroy(); web = null; }
        shell("Opening conversation…");
        // Captures the navigation generation. If the user navigates elsewhere before the load
        // ends, the result or error is dropped.
        int generation = activity.navigationGeneration;
        worker.execute(() -> {
            try {
                File f = document(id);
                JSONObject doc;
                // A cached file is shown even if stale, and sync later replaces it through
                // acceptSynced. With no cache, the conversation is fetched and saved first.
                if (f.exists()) doc = readJson(f);
                else { doc = json("/v3/conversation?id=" + encode(id)); doc.put("checkedAt", System.currentTimeMillis()); write(f, doc.toString().getBytes("UTF-8")); }
                JSONObject object = doc;
                activity.runOnUiThread(() -> {
                    // The activeDocument check skips rendering when a sync already rendered this
                    // conversation during the load.
                    if (generation == activity.navigationGeneration && activeDocument == null)
                        render(object);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (generation == activity.navigationGeneration)
                        activity.showError("Conversation has not synced yet. Connect to the Mac and retry.");
                });
            }
        });
    }

    /**
     * Builds the reader's status line. If the catalog entry for session has the same revision as
     * the open document, the later of the catalog check and the document check is shown. Otherwise
     * the line shows "Updating" and the document's own check time. Example: online with a matching
     * revision gives "provider · Checked time · label".
     */
    String viewerStatus() {
        if (activeDocument == null) return "Opening…";
        boolean matches = false;
        JSONArray entries = selected().optJSONArray("conversations");
        if (entries != null) for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && entry.optString("id").equals(session)) {
                matches = entry.optString("revision").equals(activeDocument.optString("revision"));
                break;
            }
        }
        long checked = matches ? Math.max(lastChecked, activeDocument.optLong("checkedAt"))
                : activeDocument.optLong("checkedAt");
        return activeDocument.optString("provider") + " · " + (offline ? "Offline · " :
                (matches ? "" : "Updating · ")) + "Checked " + activity.stamp(checked)
                + (offline ? "" : " · " + activity.transport.label);
    }

    void refreshViewerStatus() {
        if (visible && page.equals("conversation") && activeDocument != null)
            activity.status.setText(viewerStatus());
    }

    /**
     * Applies a synced document only when its conversation is on screen. Changed markdown
     * re-renders, following to the end if the reader cannot scroll further down or is within 100
     * dp of the bottom, and otherwise keeping the current offset. Unchanged markdown only swaps
     * the document so the status shows its new check time.
     */
    void acceptSynced(JSONObject doc) {
        if (!visible || !page.equals("conversation") || !session.equals(doc.optString("id"))) return;
        if (activeDocument == null) { render(doc); return; }
        if (!activeDocument.optString("markdown").equals(doc.optString("markdown"))) {
            boolean follow = web == null || !web.canScrollVertically(1)
                    || web.getContentHeight() * web.getScale() - web.getHeight() - web.getScrollY() < activity.dp(100);
            render(doc, follow, web == null ? 0 : web.getScrollY());
        } else { activeDocument = doc; refreshViewerStatus(); }
    }

    void jump(boolean bottom) {
        // Cancels placement so placeReader stops moving the view, then scrolls to the top or to
        // the full scaled content height and saves that offset.
        placementPending = false;
        if (web != null) { web.scrollTo(0, bottom ? (int) Math.ceil(web.getContentHeight() * web.getScale()) : 0); savePosition(); }
    }

    /**
     * Scrolls again every 100 ms because the content height still changes as images load. Each
     * attempt quits if the view was replaced, the reader left or the user touched it. It finishes
     * after attempt 5 when restoring an offset or once the end is reached, and after attempt 12 at
     * the latest, then saves the offset.
     */
    void placeReader(final WebView view, final boolean bottom, final int position, final int attempt) {
        if (view != web || !visible || !page.equals("conversation") || !placementPending) return;
        if (view.getHeight() > 0 && view.getContentHeight() > 0) {
            if (bottom) view.scrollTo(0, (int) Math.ceil(view.getContentHeight() * view.getScale()));
            else view.scrollTo(0, position);
        }
        if (attempt >= 5 && (!bottom || !view.canScrollVertically(1) || attempt >= 12)) {
            placementPending = false;
            savePosition();
        } else view.postDelayed(() -> placeReader(view, bottom, position, attempt + 1), 100);
    }

    void render(JSONObject doc) {
        String key = "conversation-scroll-" + doc.optString("id");
        // A conversation with no saved offset opens at the end; otherwise it opens at its stored
        // offset.
        render(doc, !activity.prefs.contains(key), activity.prefs.getInt(key, 0));
    }

    void render(JSONObject doc, final boolean bottom, final int position) {
        // Same guard as acceptSynced, since render may be posted after the user navigated away.
        if (!visible || !page.equals("conversation") || !session.equals(doc.optString("id"))) return;
        // Saves the old view's offset before activeDocument and the WebView are replaced.
        savePosition(); activeDocument = doc;
        activity.reading = true; activity.scroll = null; activity.body = null; activity.currentId = "";
        activity.viewerShell(doc.optString("title")); refreshViewerStatus();
        if (web != null) web.destroy();
        web = new WebView(activity); web.setBackgroundColor(Color.WHITE);
        // Scripts, file URLs and content URLs are switched off; the page is plain HTML from the
        // Markdown renderer.
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setDefaultTextEncodingName("UTF-8");
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(false);
        // Text zoom is relative to a base size of 24; for example, textSize 30 gives 125 percent.
        web.getSettings().setTextZoom(Math.round(activity.textSize / 24f * 100));
        placementPending = true;
        web.setOnTouchListener((v, event) -> {
            // A touch ends automatic placement so that the reader's own scrolling is not
            // overridden.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) placementPending = false;
            return false;
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(final WebView view, String url) {
                // Waits until the rendered frame is ready, since the content height is not final
                // when the page finishes loading.
                view.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long ignored) {
                        placeReader(view, bottom, position, 0);
                    }
                });
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // Only requests to the local host are served from the image cache; any other
                // request returns null and loads normally.
                if (!"boox.local".equals(u.getHost())) return null;
                try {
                    String id = u.getLastPathSegment();
                    File f = cacheAsset(id);
                    BufferedInputStream input = new BufferedInputStream(new FileInputStream(f));
                    // Detects the type from the first bytes and falls back to PNG; the WebView
                    // reads the stream it is given.
                    String mime = URLConnection.guessContentTypeFromStream(input);
                    return new WebResourceResponse(mime == null ? "image/png" : mime, null, input);
                } catch (Exception e) {
                    // A failed image gets an empty response, so the page still loads without it.
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Links to the local host's /file path with project and path parameters open that
                // project file inside the app.
                if ("https".equals(uri.getScheme()) && "boox.local".equals(uri.getHost()) && "/file".equals(uri.getPath())) {
                    String pid = uri.getQueryParameter("project");
                    String path = uri.getQueryParameter("path");
                    if (pid != null && path != null) openFile(pid, path);
                    return true;
                }
                // Other schemes are dropped, and http and https go to an external browser, so the
                // reader itself never navigates.
                if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) return true;
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (Exception e) { activity.showError("No browser available"); }
                return true;
            }
        });
        Node parsed = Parser.builder().build().parse(doc.optString("markdown"));
        parsed.accept(new AbstractVisitor() {
            // Rewrites any link or image target that does not start with http, https or # to #, so
            // relative, file and script targets lead nowhere.
            String safe(String url) {
                String lower = url.toLowerCase(Locale.ROOT);
                return lower.startsWith("https://") || lower.startsWith("http://")
                        || lower.startsWith("#") ? url : "#";
            }
            @Override public void visit(Link link) { link.setDestination(safe(link.getDestination())); visitChildren(link); }
            @Override public void visit(Image image) { image.setDestination(safe(image.getDestination())); visitChildren(image); }
        });
        // escapeHtml makes raw HTML in the Markdown appear as text instead of markup.
        String html = HtmlRenderer.builder().escapeHtml(true).build().render(parsed);
        String css = "body{margin:28px 16px 48px;color:#000;background:#fff;font:22px/1.6 Georgia,serif;overflow-wrap:anywhere}h1,h2,h3,h4{font-family:sans-serif;line-height:1.3}h1{font-size:1.45em}h2{font-size:1.1em;margin:2.4em 0 .8em}h3{font-size:1em;margin-top:1.8em}p,ul,ol{margin:0 0 1.1em}a{color:#000;text-decoration:underline;text-underline-offset:3px}img{max-width:100%;height:auto;margin:16px 0}pre{white-space:pre-wrap;border-left:2px solid #000;padding:4px 0 4px 16px;margin:1.4em 0;font:17px/1.5 monospace}code{font-size:.85em}pre code{font-size:inherit}blockquote{border-left:2px solid #000;margin:1.4em 0;padding-left:16px}hr{border:0;border-top:1px solid #000;margin:2em 0}table{border-collapse:collapse;width:100%}td,th{border-bottom:1px solid #000;padding:8px;text-align:left}";
        activity.root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The base URL on the local host routes page requests to that host, where
        // shouldInterceptRequest serves them.
        web.loadDataWithBaseURL("https://boox.local/", "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'><style>" + css + "</style>" + html, "text/html", "UTF-8", null);
    }

    void resize(int delta) {
        // Clamps the size to 16..48, saves it and updates a live reader without re-rendering; for
        // example, 46 plus 4 stays at 48.
        activity.textSize = Math.max(16, Math.min(48, activity.textSize + delta));
        activity.prefs.edit().putInt("textSize", activity.textSize).apply();
        if (web != null) web.getSettings().setTextZoom(Math.round(activity.textSize / 24f * 100));
    }

    void page(int direction) {
        if (web != null && page.equals("conversation"))
            web.scrollBy(0, direction * Math.max(100, web.getHeight() - activity.dp(50)));
    }

    void showTree(String path) { showTree(project, path); }
    void showTree(String pid, String path) {
        activity.visit("tree:" + pid + ":" + path, () -> showTree(pid, path));
        // The generation captured here lets the listing callback discard results after navigation.
        project = pid; folder = path; page = "tree"; int generation = activity.navigationGeneration;
        shell(selected().optString("name"));
        LinearLayout actions = activity.row();
        activity.tab(actions, "Conversations", false, this::showProject);
        activity.tab(actions, "Files", true, () -> showTree(""));
        activity.root.addView(actions);
        LinearLayout list = list(); list.addView(activity.label("Loading files…", 20));
        worker.execute(() -> {
            // Listings are cached per project and path under a hashed name.
            File cache = new File(trees, hash(pid + ":" + path) + ".json"); JSONObject tree; boolean cached = false;
            // Network first, falling back to the cached listing.
            try { tree = json("/v3/tree?project=" + encode(pid) + "&path=" + encode(path)); write(cache, tree.toString().getBytes("UTF-8")); }
            catch (Exception e) { try { tree = readJson(cache); cached = true; } catch (Exception fail) { activity.runOnUiThread(() -> { if (generation != activity.navigationGeneration) return; list.removeAllViews(); list.addView(activity.label("Connect to the Mac to browse this folder for the first time.", 22)); }); return; } }
            JSONObject result = tree;
            boolean saved = cached;
            // Drops the result if the user navigated away or to another folder. Otherwise it
            // rebuilds the list, says in the status line whether the listing came from cache, and
            // marks folders with a trailing slash; folders open as subtrees and files through
            // openFile.
            activity.runOnUiThread(() -> { if (generation != activity.navigationGeneration || !visible || !page.equals("tree") || !folder.equals(path)) return; list.removeAllViews(); if (!path.isEmpty()) activity.section(list, path); activity.status.setText(saved ? "Offline · cached folder" : "Text and image files · " + activity.transport.label); JSONArray entries = result.optJSONArray("entries"); if (entries == null || entries.length() == 0) { list.addView(activity.label("No viewable files in this folder.", 20)); return; } for (int i = 0; i < entries.length(); i++) { JSONObject e = entries.optJSONObject(i); if (e == null) continue; activity.entry(list, e.optString("name") + (e.optBoolean("directory") ? " /" : ""), e.optBoolean("directory") ? "Folder" : activity.fileType(e.optString("name")), () -> { if (e.optBoolean("directory")) showTree(e.optString("path")); else openFile(e.optString("path")); }); } activity.restoreList(libraryScroll); });
        });
    }

    void openFile(String path) { openFile(project, path); }
    void openFile(String pid, String path) {
        int generation = activity.navigationGeneration; String name = new File(path).getName();
        // Each file gets its own directory, named by the hash of project and path, and keeps its
        // original file name inside it.
        File parent = new File(files, hash(pid + ":" + path)); parent.mkdirs(); File dest = new File(parent, name);
        activity.status.setText("Opening " + name + "…");
        worker.execute(() -> {
            boolean cached = false;
            try {
                // Downloads anew on every open. If that fails, an existing copy is opened and
                // flagged offline; otherwise the error reaches the outer catch.
                try { write(dest, get("/v3/file?project=" + encode(pid) + "&path=" + encode(path))); }
                catch (Exception e) { if (!dest.exists()) throw e; cached = true; }
                // checkedAt is the file's modification time, so a cached copy reports when it was
                // last written.
                JSONObject item = new JSONObject().put("id", hash(pid + ":" + path)).put("projectId", pid).put("name", name).put("kind", "file").put("storagePath", dest.getAbsolutePath()).put("checkedAt", dest.lastModified()).put("offline", cached);
                activity.runOnUiThread(() -> { if (generation == activity.navigationGeneration) activity.open(item); });
            } catch (Exception e) {
                activity.runOnUiThread(() -> { if (generation == activity.navigationGeneration) activity.showError("File unavailable: " + e.getMessage()); });
            }
        });
    }

    /**
     * Sets closed first so the sync loop and the tick stop. It then saves the reader offset,
     * interrupts both executors and destroys the WebView.
     */
    @Override public void close() { closed = true; pause(); worker.shutdownNow(); syncWorker.shutdownNow(); if (web != null) web.destroy(); }
}
