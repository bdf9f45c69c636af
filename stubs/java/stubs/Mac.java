package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Mac's companion server: serves a folder over HTTPS. Each subfolder is a
 * project whose files, hidden ones left out, are its tree; its conversations are the Markdown
 * files in .conversations/claude-code and .conversations/codex. A relative image becomes a
 * boox.local asset, a relative link a boox.local link to that project file.
 * Run: java stubs.Mac FOLDER [HOST [PORT]] (default 127.0.0.1 8733).
 */
public final class Mac {
    // Folder to provider; sorted, so Claude Code comes first.
    static final Map<String, String> PROVIDERS = new TreeMap<>(Map.of("claude-code", "Claude Code", "codex", "Codex"));
    static final Pattern LINK = Pattern.compile("(!?)\\[([^\\]]*)\\]\\(([^)\\s]+)\\)");
    final File folder;
    final HttpsServer server;
    final Map<String, File> assets = new ConcurrentHashMap<>();

    public Mac(File folder, String host, int port) throws Exception {
        this.folder = folder;
        server = Https.server(host, port);
        server.createContext("/", this::handle);
        server.start();
    }

    public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        new Mac(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.1",
                args.length > 2 ? Integer.parseInt(args[2]) : 8733);
    }

    void handle(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = x.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        try {
            byte[] body;
            switch (x.getRequestURI().getPath()) {
                case "/v2/ping": body = "ok".getBytes(); break;
                case "/v3/catalog": body = json(catalog()); break;
                case "/v3/conversation": body = json(conversation(q.get("id"))); break;
                case "/v3/asset": body = Files.readAllBytes(assets.get(q.get("id")).toPath()); break;
                case "/v3/tree": body = json(tree(q.get("project"), q.get("path"))); break;
                case "/v3/file": body = Files.readAllBytes(new File(new File(folder, q.get("project")), q.get("path")).toPath()); break;
                default: throw new IllegalArgumentException("No such call");
            }
            Https.send(x, 200, body);
        } catch (Exception e) {
            Https.send(x, 404, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] json(JSONObject o) { return o.toString().getBytes(StandardCharsets.UTF_8); }

    static File[] visible(File dir) {
        File[] all = dir.listFiles(f -> !f.getName().startsWith("."));
        if (all == null) return new File[0];
        Arrays.sort(all);
        return all;
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) b.append(String.format("%02x", x & 255));
        return b.toString();
    }

    JSONObject catalog() throws Exception {
        JSONArray projects = new JSONArray();
        for (File p : visible(folder)) {
            if (!p.isDirectory()) continue;
            JSONArray conversations = new JSONArray();
            for (String provider : PROVIDERS.keySet())
                for (File f : visible(new File(p, ".conversations/" + provider)))
                    conversations.put(entry(p.getName() + "/" + provider + "/" + f.getName()));
            projects.put(new JSONObject().put("id", p.getName()).put("name", p.getName())
                    .put("conversations", conversations));
        }
        return new JSONObject().put("projects", projects);
    }

    /** An id is project/provider folder/file name. */
    File source(String id) {
        String[] part = id.split("/", 3);
        return new File(folder, part[0] + "/.conversations/" + part[1] + "/" + part[2]);
    }

    JSONObject entry(String id) throws Exception {
        String[] part = id.split("/", 3);
        File f = source(id);
        byte[] data = Files.readAllBytes(f.toPath());
        Matcher title = Pattern.compile("(?m)^# (.+)$").matcher(new String(data, StandardCharsets.UTF_8));
        return new JSONObject().put("id", id).put("title", title.find() ? title.group(1) : part[2])
                .put("provider", PROVIDERS.get(part[1]))
                .put("revision", sha256(data).substring(0, 16)).put("updated", f.lastModified() / 1000.0);
    }

    JSONObject conversation(String id) throws Exception {
        JSONObject doc = entry(id);
        String project = id.split("/", 2)[0];
        String markdown = new String(Files.readAllBytes(source(id).toPath()), StandardCharsets.UTF_8);
        JSONArray images = new JSONArray();
        StringBuffer out = new StringBuffer();
        Matcher m = LINK.matcher(markdown);
        while (m.find()) {
            String target = m.group(3), url = target;
            if (!target.contains(":") && !target.startsWith("#")) {
                if (m.group(1).isEmpty()) {
                    url = "https://boox.local/file?project=" + URLEncoder.encode(project, StandardCharsets.UTF_8)
                            + "&path=" + URLEncoder.encode(target, StandardCharsets.UTF_8);
                } else {
                    String asset = sha256((project + "/" + target).getBytes(StandardCharsets.UTF_8)).substring(0, 24);
                    assets.put(asset, new File(new File(folder, project), target));
                    images.put(asset);
                    url = "https://boox.local/asset/" + asset;
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + "[" + m.group(2) + "](" + url + ")"));
        }
        m.appendTail(out);
        return doc.put("markdown", out.toString()).put("assets", images);
    }

    JSONObject tree(String project, String path) throws Exception {
        JSONArray entries = new JSONArray();
        for (File f : visible(new File(new File(folder, project), path)))
            entries.put(new JSONObject().put("name", f.getName()).put("directory", f.isDirectory())
                    .put("path", path.isEmpty() ? f.getName() : path + "/" + f.getName()));
        return new JSONObject().put("entries", entries);
    }
}
