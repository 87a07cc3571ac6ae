// Stands in for the game's update-check server (SdkConst.authUrl, krEnp/gameVersion): it keeps the
// build each game (pid) requires and answers "-1" when the client's build is current, else the
// required version name, as plain text; a game it does not know gets 404 with an error page.
package stubserver;

import java.util.HashMap;
import java.util.Map;

public final class UpdateEndpoints {
    private UpdateEndpoints() { }

    /** pid → {required version name, required version code}. */
    private static final Map<String, Object[]> required = new HashMap<>();

    static {
        required.put("10001", new Object[] { "1.0.0", 1 });
    }

    /** Publishes a build that every older client of the game must update to (runs and tests). */
    public static void release(String pid, String versionName, int versionCode) {
        synchronized (required) {
            required.put(pid, new Object[] { versionName, versionCode });
        }
    }

    static void register(ApiServer server) {
        server.onPublic("/krEnp/gameVersion", new ApiServer.Handler() {
            @Override
            public ApiServer.Reply handle(ApiServer.Request req) {
                Object[] build;
                synchronized (required) {
                    build = required.get(req.query.get("pid"));
                }
                if (build == null) {
                    return ApiServer.Reply.status(404, "<html><body>No game " + req.query.get("pid") + "</body></html>");
                }
                int clientCode;
                try {
                    clientCode = Integer.parseInt(req.query.get("clientcode"));
                } catch (NumberFormatException e) {
                    clientCode = -1;
                }
                boolean current = clientCode >= (Integer) build[1];
                return ApiServer.Reply.status(200, current ? "-1" : (String) build[0]);
            }
        });
    }
}
