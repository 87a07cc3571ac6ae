// Stands in for the platform API's core endpoints (client tokens, maintenance, the start-up
// notice and config, sessions and logs). Answers are computed from the request, a small
// registry of clients and services, and what earlier requests stored.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreEndpoints {
    /** Server return codes of refusals. */
    public static final int UNKNOWN_CLIENT = 2001;
    public static final int UNKNOWN_SERVICE = 2002;

    private static final long TOKEN_LIFETIME_S = 3600;

    /** Registered clients: client id → {secret, service code}. */
    private static final Map<String, String[]> CLIENTS = new HashMap<>();
    /** Per service: its registered settings, the config sections of /contents/start. */
    private static final Map<String, JSONObject> SERVICES = new HashMap<>();
    /** Per service: the open maintenance's message; absent when none is open. */
    private static final Map<String, String> MAINTENANCE = new HashMap<>();
    /** Client token → the game account bound to it at update-gameaccount-token. */
    private static final Map<String, Integer> TOKEN_ACCOUNT = new HashMap<>();
    /** Every log received: "target primary secondary content". */
    private static final List<String> LOGS = Collections.synchronizedList(new ArrayList<String>());

    static {
        reset();
    }

    /** Test hook: back to the registered clients and services, no maintenance, no logs. */
    public static synchronized void reset() {
        CLIENTS.clear();
        SERVICES.clear();
        MAINTENANCE.clear();
        LOGS.clear();
        CLIENTS.put("YOUR_CLIENT_ID", new String[] {"YOUR_CLIENT_SECRET", "SVC032"});
        SERVICES.put("SVC032", serviceSettings("SVC032", 0, true, "ko", "en"));
    }

    /** Test hook: the service's settings, to change what /contents/start answers. */
    public static synchronized JSONObject service(String serviceCode) {
        return SERVICES.get(serviceCode);
    }

    /** Test hook: opens a maintenance of the service with the message, or closes it with null. */
    public static synchronized void setMaintenance(String serviceCode, String message) {
        if (message == null) {
            MAINTENANCE.remove(serviceCode);
        } else {
            MAINTENANCE.put(serviceCode, message);
        }
    }

    public static List<String> logs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    /** A service's registration: log level, multi-login, languages and its providers' credentials. */
    private static JSONObject serviceSettings(String code, int logLevel, boolean multiLogin, String... languages) {
        String id = code.toLowerCase();
        JSONObject s = new JSONObject();
        try {
            s.put("log_level", logLevel);
            s.put("is_multilogin", multiLogin);
            s.put("languages", new JSONArray(languages));
            s.put("google_play_game_service", new JSONObject().put("client_id", id + "-pgs.apps.example"));
            s.put("push_notification", new JSONObject().put("gcm", String.valueOf(Math.abs(code.hashCode()))));
            s.put("naver_auth", new JSONObject().put("client_id", id + "-naver").put("client_secret", id + "-naver-secret")
                    .put("client_callback_url", "welbelor" + id + "://naver").put("client_name", code));
            s.put("line_auth", new JSONObject().put("client_id", id + "-line"));
            s.put("twitter_auth", new JSONObject().put("client_id", id + "-twitter").put("client_secret", id + "-twitter-secret"));
            s.put("one_store", new JSONObject().put("app_id", id + "-onestore").put("public_key", id + "-onestore-key"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return s;
    }

    public static void register(ApiServer server) {
        server.onPublic("/oauth/token", req -> {
            JSONObject in = req.json();
            String[] client = CLIENTS.get(in.optString("client_id"));
            if (client == null || !client[0].equals(in.optString("client_secret"))) {
                return ApiServer.Reply.error(UNKNOWN_CLIENT, "unknown client");
            }
            // The token issued here never lapses with time, although expires_in says it lasts this
            // many seconds. Under OAuth 2.0, expires_in is the token's lifetime. Here only
            // ApiServer.expireTokens ends it, or the end of the JVM, since tokens are held in
            // memory.
            return ApiServer.Reply.ok(new JSONObject()
                    .put("access_token", server.issueToken(in.optString("client_id")))
                    .put("token_type", "bearer")
                    .put("expires_in", TOKEN_LIFETIME_S));
        });
        server.on("/user/update-gameaccount-token", req -> {
            int account = req.json().optInt("game_account_no");
            synchronized (TOKEN_ACCOUNT) {
                TOKEN_ACCOUNT.put(req.token(), account);
            }
            return ApiServer.Reply.ok(new JSONObject().put("game_account_no", account));
        });
        server.on("/contents/maintenance", req -> {
            String code = req.json().optString("service_code");
            if (service(code) == null) {
                return ApiServer.Reply.error(UNKNOWN_SERVICE, "unknown service " + code);
            }
            return ApiServer.Reply.ok(maintenance(code).put("service_code", code));
        });
        server.on("/contents/start", CoreEndpoints::start);
        server.on("/session/on", req -> ApiServer.Reply.ok(new JSONObject()
                .put("service_code", req.json().optString("service_code"))
                .put("server_time", System.currentTimeMillis())));
        ApiServer.Handler log = req -> {
            JSONObject in = req.json();
            String target = req.path.substring(req.path.lastIndexOf('/') + 1);
            LOGS.add(target + " " + in.optString("primary_code") + " " + in.optString("secondary_code") + " " + in.opt("content"));
            return ApiServer.Reply.ok(new JSONObject().put("log_no", LOGS.size()));
        };
        server.on("/log/device", log);
        server.on("/log/game", log);
        server.on("/log/platform", log);
        server.on("logging", log);
    }

    private static synchronized JSONObject maintenance(String code) throws Exception {
        String message = MAINTENANCE.get(code);
        return new JSONObject().put("is_open", message != null).put("message", message == null ? "" : message);
    }

    /**
     * The start-up notice: the service's web page URLs on the host asked, its policy URLs per
     * language (language_code is the asked one when the service has it, else its first), the
     * maintenance state and its config sections. The Welbelor account sections follow the
     * region of the host (KR, or GLOBAL with JP), the Nintendo one its tier. The agreement page's
     * URL has no query: the dialog adds its own, lang among it.
     */
    private static synchronized ApiServer.Reply start(ApiServer.Request req) throws Exception {
        JSONObject in = req.json();
        String code = in.optString("service_code");
        JSONObject settings = SERVICES.get(code);
        if (settings == null) {
            return ApiServer.Reply.error(UNKNOWN_SERVICE, "unknown service " + code);
        }
        JSONObject out = new JSONObject(settings.toString());
        JSONArray languages = (JSONArray) out.remove("languages");
        String web = "https://" + req.host + "/web/" + code.toLowerCase() + "/";
        JSONObject servicePolicy = new JSONObject();
        JSONObject privacyPolicy = new JSONObject();
        String language = languages.optString(0);
        for (int i = 0; i < languages.length(); i++) {
            String lang = languages.getString(i);
            servicePolicy.put(lang, web + "policy/service?lang=" + lang);
            privacyPolicy.put(lang, web + "policy/privacy?lang=" + lang);
            if (lang.equals(in.optString("language_code"))) {
                language = lang;
            }
        }
        JSONObject url = new JSONObject();
        for (String page : new String[] {"notice", "event", "cs", "faq", "coupon", "post", "community"}) {
            url.put(page + "_url", web + page + "?lang=" + language);
        }
        url.put("agreement_url", web + "agreement");
        url.put("service_policy_url", servicePolicy).put("privacy_policy_url", privacyPolicy).put("language_code", language);
        out.put("url", url);
        out.put("maintenance", maintenance(code));

        String id = code.toLowerCase();
        boolean global = req.host.contains("global-");
        String tier = req.host.startsWith("alpha-") ? "alpha" : req.host.startsWith("dev-") ? "dev" : "live";
        for (String region : global ? new String[] {"global", "jp"} : new String[] {"kr"}) {
            out.put("welbelor_" + region + "_auth", new JSONObject()
                    .put("client_id", id + "-welbelor-" + region)
                    .put("client_secret", id + "-welbelor-" + region + "-secret")
                    .put("client_callback_url", "com.welbelor.mocaa.customtabs://" + id + "/" + region));
        }
        out.put("live".equals(tier) ? "nintendo_auth" : "nintendo_dev_auth", new JSONObject()
                .put("client_id", id + "-nintendo-" + tier).put("client_secret", id + "-nintendo-secret"));
        return ApiServer.Reply.ok(out);
    }
}
