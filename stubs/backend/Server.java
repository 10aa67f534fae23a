// Stand-in for the app's backend, written from the app's own requests: the HTTPS side on
// localhost:8443 (R.string.hostname "localhost:8443", http_ssl "S"). It makes a certificate for
// localhost with the JDK's keytool and makes it the JVM's trust store, so the app's unchanged
// HttpsURLConnection code trusts it. Requests go to Backend.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Server {

    public static final int PORT = 8443;
    private static final String ALIAS = "localhost";
    private static final char[] PASSWORD = "backend".toCharArray();
    private static final Pattern API = Pattern.compile("/api/([A-Za-z_]+)\\.json");

    private static HttpsServer server;
    private static ExecutorService pool;
    private static Backend backend;

    private Server() {
    }

    /** Starts HTTPS on localhost:8443 and the mail side (once) and returns their handler. */
    public static synchronized Backend start() {
        if (server != null) return backend;
        try {
            Path store = keyStore();
            // before any SSL use, so the default SSL context and serviceCall's context trust it
            System.setProperty("javax.net.ssl.trustStore", store.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            // TLS from the first provider that has it: the JDK's own, or Conscrypt when it was put
            // first (as Robolectric does; the JDK's TLS classes then fail to initialise)
            KeyStore ks = load(store);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);

            // also for connections made without their own SSL context (picture downloads), in case
            // the default context was already made before the properties above were set
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

            Backend b = new Backend();
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            s.createContext("/", exchange -> serve(b, exchange));
            ExecutorService p = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-https");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(p);
            s.start();
            server = s;
            pool = p;
            backend = b;
            System.out.println("backend: listening on https://localhost:" + PORT);
            MailSide.start(b, serverContext.getServerSocketFactory());
            return b;
        } catch (Exception e) {
            throw new IllegalStateException("backend could not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        MailSide.stop();
        server.stop(0);
        pool.shutdownNow();
        server = null;
        pool = null;
        backend = null;
    }

    /** Runs until killed: java -cp <classes>:<gson> backend.Server (from the project folder). */
    public static void main(String[] args) throws InterruptedException {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(Server::stop));
        Thread.currentThread().join();
    }

    private static void serve(Backend b, HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = read(ex.getRequestBody());
            Matcher m = API.matcher(path);
            if ("POST".equals(method) && path.equals("/api/keepAlive.json")) {
                send(ex, 200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && m.matches()) {
                String reply = b.handle(m.group(1), new String(body, StandardCharsets.UTF_8));
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.startsWith("/images/")) {
                byte[] img = b.image(path.substring("/images/".length()));
                if (img == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", img);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ certificate

    /** The keystore in the temp folder, reused while its certificate is valid, else made anew. */
    private static Path keyStore() throws Exception {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"));
        Path store = dir.resolve("backend-localhost.p12");
        if (Files.isRegularFile(store) && usable(store)) return store;

        Path tmp = Files.createTempFile(dir, "backend-localhost", ".p12");
        Files.delete(tmp); // keytool wants to create the file itself
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", tmp.toString(), "-storepass", new String(PASSWORD),
                "-keypass", new String(PASSWORD), "-noprompt")
                .redirectErrorStream(true).start();
        String out = new String(read(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !Files.isRegularFile(tmp)) {
            Files.deleteIfExists(tmp);
            throw new IOException("keytool failed: " + out);
        }
        Files.move(tmp, store, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return store;
    }

    private static boolean usable(Path store) {
        try {
            X509Certificate c = (X509Certificate) load(store).getCertificate(ALIAS);
            c.checkValidity(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static KeyStore load(Path store) throws Exception {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12", "SUN");
        } catch (Exception e) {
            ks = KeyStore.getInstance("PKCS12");
        }
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }
}
