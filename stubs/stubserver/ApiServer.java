// Stands in for the platform's API server (mapi/sapi .acme.example, mapi.service.example,
// member.sso.example and the update-check host): one HTTPS server on 127.0.0.1:443 that the hosts
// file points those names at. Endpoints are registered by path suffix by CoreEndpoints,
// AccountEndpoints, DeviceEndpoints, ContentEndpoints, BillingEndpoints and UpdateEndpoints; they compute their
// answers from the request and their own state.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welbelor.mocaa.PayloadCodec;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static ApiServer instance;
    private static final List<String> answered = Collections.synchronizedList(new ArrayList<String>());
    /** Path suffix → the HTTP status its next request fails with. */
    private static final Map<String, Integer> outages = new ConcurrentHashMap<>();

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> publicRoutes = new ConcurrentHashMap<>();
    /** Client token → the client id it was issued to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private ApiServer() {
    }

    /**
     * Starts the server once per JVM (later calls return the running one) and registers every
     * endpoint group. The TLS key comes from the PKCS12 keystore named by -Dstub.server.keystore.
     */
    public static synchronized ApiServer start() {
        if (instance != null) {
            return instance;
        }
        ApiServer server = new ApiServer();
        CoreEndpoints.register(server);
        AccountEndpoints.register(server);
        DeviceEndpoints.register(server);
        ContentEndpoints.register(server);
        BillingEndpoints.register(server);
        UpdateEndpoints.register(server);
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("stub.server.keystore"))) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ApiServer");
                t.setDaemon(true);
                return t;
            }));
            https.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    server.serve(exchange);
                }
            });
            https.start();
        } catch (BindException e) {
            // another class loader of this JVM (a second Robolectric sandbox) already serves 443
            System.err.println("ApiServer: port 443 already served: " + e);
        } catch (Exception e) {
            throw new IllegalStateException("ApiServer could not start", e);
        }
        instance = server;
        return server;
    }

    /** Registers a handler that needs "Authorization: Bearer <valid client token>". */
    public void on(String pathSuffix, Handler h) {
        routes.put(pathSuffix, h);
        publicRoutes.remove(pathSuffix);
    }

    /** Registers a handler that is answered without a token check. */
    public void onPublic(String pathSuffix, Handler h) {
        routes.put(pathSuffix, h);
        publicRoutes.put(pathSuffix, Boolean.TRUE);
    }

    /** "METHOD host path" of every request answered so far. */
    public static List<String> requests() {
        synchronized (answered) {
            return new ArrayList<>(answered);
        }
    }

    /** Test hook: every client token issued so far answers 401 from now on. */
    public static void expireTokens() {
        if (instance != null) {
            instance.tokens.clear();
        }
    }

    /** Test hook: the next request to the endpoint fails with the HTTP status and no body. */
    public static void failNext(String pathSuffix, int httpStatus) {
        outages.put(pathSuffix, httpStatus);
    }

    /** Issues a new client token for the client. */
    public String issueToken(String clientId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, clientId);
        return token;
    }

    /** The client a valid token was issued to, or null. */
    public String clientOf(Request req) {
        String token = req.token();
        return token == null ? null : tokens.get(token);
    }

    private void serve(HttpExchange ex) throws IOException {
        String raw = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        boolean encoded = isEncoded(raw);
        Request req = new Request(ex, encoded ? PayloadCodec.decode(raw) : raw);
        Reply reply;
        try {
            String suffix = route(req.path);
            Integer outage = suffix == null ? null : outages.remove(suffix);
            if (outage != null) {
                reply = Reply.status(outage, null);
            } else if (suffix == null) {
                reply = Reply.status(404, "no endpoint " + req.path);
            } else if (!publicRoutes.containsKey(suffix) && clientOf(req) == null) {
                reply = Reply.status(401, "invalid or expired client token");
            } else {
                reply = routes.get(suffix).handle(req);
            }
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        String text = reply.body == null ? "" : reply.body;
        byte[] out = (encoded ? PayloadCodec.encode(text) : text).getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        answered.add(req.method + " " + req.host + " " + req.path);
    }

    /** The longest registered suffix of the path, or null. */
    private String route(String path) {
        String best = null;
        for (String suffix : routes.keySet()) {
            if (path.endsWith(suffix) && (best == null || suffix.length() > best.length())) {
                best = suffix;
            }
        }
        return best;
    }

    /** A body is PayloadCodec-encoded when it is not JSON itself but decodes to JSON. */
    private static boolean isEncoded(String raw) {
        String t = raw.trim();
        if (t.isEmpty() || t.startsWith("{") || t.startsWith("[")) {
            return false;
        }
        try {
            String d = PayloadCodec.decode(t).trim();
            return d.startsWith("{") || d.startsWith("[");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /** One request: method, host (without port), path, query, headers and the decoded body. */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final String body;
        private final HttpExchange exchange;

        Request(HttpExchange ex, String body) {
            this.exchange = ex;
            this.method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            this.host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            this.path = ex.getRequestURI().getPath();
            this.body = body;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int i = pair.indexOf('=');
                    try {
                        query.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                                i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException ignored) {
                    }
                }
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The bearer token of the Authorization header, or null. */
        public String token() {
            String auth = header("Authorization");
            return (auth != null && auth.startsWith("Bearer ")) ? auth.substring(7).trim() : null;
        }

        /** The body as a JSON object ({} when empty). */
        public JSONObject json() throws JSONException {
            return (body == null || body.trim().isEmpty()) ? new JSONObject() : new JSONObject(body);
        }
    }

    /** One answer: status, content type, body text and extra headers. */
    public static class Reply {
        final int status;
        final String contentType;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** HTTP 200 with the object, given return_code 1 when it has none. */
        public static Reply ok(JSONObject o) {
            try {
                if (!o.has("return_code")) {
                    o.put("return_code", 1);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, "application/json; charset=utf-8", o.toString());
        }

        /** HTTP 200 with {return_code, message}: the API's way of refusing. */
        public static Reply error(int returnCode, String message) {
            JSONObject o = new JSONObject();
            try {
                o.put("return_code", returnCode);
                o.put("message", message);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, "application/json; charset=utf-8", o.toString());
        }

        public static Reply status(int httpStatus, String text) {
            return new Reply(httpStatus, "text/plain; charset=utf-8", text);
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html);
        }

        public static Reply redirect(String location) {
            return new Reply(302, "text/plain; charset=utf-8", "").header("Location", location);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
