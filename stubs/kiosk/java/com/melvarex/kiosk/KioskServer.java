package com.melvarex.kiosk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the kiosk web service: a small HTTPS server on 127.0.0.1:443 that answers the app's
 * calls to https://kiosk.example/... from the data files in stubs/kiosk/data.
 * <p>
 * The host name reaches it through a hosts file (-Djdk.net.hosts.file=stubs/kiosk/hosts). Its key
 * is the PKCS12 file named by javax.net.ssl.trustStore (password javax.net.ssl.trustStorePassword),
 * the same file the app's connections trust. The data folder is the system property
 * kiosk.data.dir, by default stubs/kiosk/data under the working directory. Every answer is worked
 * out by {@link KioskCatalog} from that data and from the request.
 * <p>
 * {@link #start()} may be called by many tests: the first call starts the server, later calls
 * (also from another class loader, such as a Robolectric sandbox) find it running.
 */
public final class KioskServer {

    /**
     * The host every served URL names.
     */
    public static final String HOST = "kiosk.example";

    /**
     * The start of every served URL.
     */
    public static final String BASE_URL = "https://" + HOST + "/";

    /**
     * Set while a server runs in this JVM, whichever class loader started it.
     */
    private static final String RUNNING_PROPERTY = "com.melvarex.kiosk.running";

    private static KioskServer sharedInstance;

    private static final List<Request> requests = new CopyOnWriteArrayList<>();

    /**
     * A request served: its path and its query and form parameters.
     */
    public static final class Request {
        public final String path;
        public final Map<String, String> parameters;

        Request(String path, Map<String, String> parameters) {
            this.path = path;
            this.parameters = parameters;
        }
    }

    private final HttpsServer httpsServer;
    private final ExecutorService executor;
    private final KioskCatalog catalog;

    private KioskServer(HttpsServer httpsServer, ExecutorService executor, KioskCatalog catalog) {
        this.httpsServer = httpsServer;
        this.executor = executor;
        this.catalog = catalog;
    }

    // MARK: - Start and stop

    /**
     * Starts the server if none runs in this JVM yet, and returns it.
     *
     * @throws UncheckedIOException when the data, the key store or the port cannot be had
     */
    public static synchronized KioskServer start() {
        if (sharedInstance != null)
            return sharedInstance;

        // Another class loader's copy of this class already serves: share its port.
        if (Boolean.getBoolean(RUNNING_PROPERTY)) {
            sharedInstance = new KioskServer(null, null, null);
            return sharedInstance;
        }

        KioskCatalog catalog = new KioskCatalog(System.getProperty("kiosk.data.dir", "stubs/kiosk/data"));
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
            ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "kiosk-stand-in");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            KioskServer kioskServer = new KioskServer(server, executor, catalog);
            server.createContext("/", kioskServer::handle);
            // The dispatcher thread takes the daemon state of the thread that starts the server:
            // started from a daemon thread, it never keeps the JVM alive.
            Thread starter = new Thread(server::start, "kiosk-stand-in-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(RUNNING_PROPERTY, "true");
            sharedInstance = kioskServer;
            return kioskServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("kiosk stand-in: start interrupted", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("kiosk stand-in: key store unusable", e);
        }
    }

    /**
     * Stops the server started by {@link #start()}, if this class loader started it. Does nothing
     * otherwise, or when it is already stopped.
     */
    public static synchronized void stop() {
        if (sharedInstance == null)
            return;
        if (sharedInstance.httpsServer != null) {
            sharedInstance.httpsServer.stop(0);
            sharedInstance.executor.shutdownNow();
            System.clearProperty(RUNNING_PROPERTY);
        }
        sharedInstance = null;
    }

    private static SSLContext createSslContext() throws IOException, GeneralSecurityException {
        String keyStorePath = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "");
        if (keyStorePath == null)
            throw new IOException("kiosk stand-in: set -Djavax.net.ssl.trustStore=<kiosk.p12>");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }

    // MARK: - Requests

    /**
     * @return the requests this class loader's server has served, oldest first
     */
    public static List<Request> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> parameters = readParameters(exchange);
            requests.add(new Request(path, parameters));
            KioskCatalog.Reply reply = catalog.answer(path, parameters,
                    exchange.getRequestHeaders().getFirst("Authorization"));
            if (reply == null)
                reply = KioskCatalog.Reply.notFound(path);
            send(exchange, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, new KioskCatalog.Reply(500, "text/plain; charset=utf-8",
                    String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends the reply. A file reply honours "Range: bytes=N-" (206 with Content-Range), which the
     * app's download service uses to resume a file.
     */
    private static void send(HttpExchange exchange, KioskCatalog.Reply reply) throws IOException {
        byte[] body = reply.body;
        int status = reply.status;
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null)
            exchange.getResponseHeaders().set("Location", reply.location);
        if (reply.authenticate != null)
            exchange.getResponseHeaders().set("WWW-Authenticate", reply.authenticate);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (status == 200 && reply.isFile) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.startsWith("bytes=")) {
                String first = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'));
                int start = first.isEmpty() ? 0 : Integer.parseInt(first.trim());
                if (start >= body.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                byte[] part = new byte[body.length - start];
                System.arraycopy(body, start, part, 0, part.length);
                exchange.getResponseHeaders().set("Content-Range",
                        String.format(Locale.US, "bytes %d-%d/%d", start, body.length - 1, body.length));
                body = part;
                status = 206;
            }
        }
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * The query parameters and the body's form parameters (key=value&amp;...) together. As a real
     * server does, the body is read as a form only when its Content-Type says it is one.
     */
    private static Map<String, String> readParameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<>();
        addForm(parameters, exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                body.write(buffer, 0, read);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
            addForm(parameters, body.toString(StandardCharsets.UTF_8.name()).trim());
        return parameters;
    }

    private static void addForm(Map<String, String> parameters, String form) throws IOException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    // MARK: - Standalone

    /**
     * Runs the server until the process is stopped, e.g. from /work/main:
     * {@code java -cp <classes:deps> -Djavax.net.ssl.trustStore=target/kiosk.p12
     * -Djavax.net.ssl.trustStorePassword=<pw> com.melvarex.kiosk.KioskServer}, then
     * {@code curl -k --resolve kiosk.example:443:127.0.0.1 https://kiosk.example/api54/...}.
     */
    public static void main(String[] args) throws InterruptedException {
        KioskServer server = start();
        System.out.println("Kiosk stand-in serving " + BASE_URL + " on 127.0.0.1:443 from "
                + server.catalog.getDataDirectory());
        for (String route : server.catalog.describeRoutes())
            System.out.println("  " + route);
        Thread.currentThread().join();
    }
}
