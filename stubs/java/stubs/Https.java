package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update host downloads.example: a plain static HTTPS file server over a folder
 * (the hosts file maps the name to 127.0.0.1, and it listens on 443). It also gives the Mac
 * stand-in its HTTPS server: both use the one certificate in stubs.p12, which is res/raw/mac.
 */
public final class Https {
    private Https() {}

    static HttpsServer server(String host, int port) throws Exception {
        char[] password = "booxdrop".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stubs.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    /** Serves the files below folder at their paths; anything else is 404. */
    public static HttpsServer files(File folder, String host, int port) throws Exception {
        HttpsServer server = server(host, port);
        server.createContext("/", x -> {
            File f = new File(folder, x.getRequestURI().getPath());
            if (f.isFile()) send(x, 200, Files.readAllBytes(f.toPath()));
            else send(x, 404, new byte[0]);
        });
        server.start();
        return server;
    }
}
