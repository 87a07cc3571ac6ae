// Stands in for the platform's content server (the banner list at /contents/banner) and the member
// site's SSO sign-in (member.sso.example/login/MobileOauth), which hands the web pages a session cookie.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentEndpoints {
	private ContentEndpoints() { }

	/** The banners every service runs: key, banner_type, name, is_close_checkbox, priority. */
	private static final Object[][] BANNERS = {
			{ "event", "BNT002", "Event", false, 1 },
			{ "sale", "BNT001", "Sale", true, 3 },
			{ "update", "BNT001", "Update", false, 2 },
	};

	static void register(ApiServer server) {
		server.on("/contents/banner", new ApiServer.Handler() {
			@Override
			public ApiServer.Reply handle(ApiServer.Request req) throws Exception {
				return ApiServer.Reply.ok(banners(req.host, req.json().optString("service_code")));
			}
		});
		server.onPublic("/login/MobileOauth", new ApiServer.Handler() {
			@Override
			public ApiServer.Reply handle(ApiServer.Request req) throws Exception {
				String token = req.header("Authorization");
				if (token == null || token.isEmpty()) {
					return ApiServer.Reply.status(401, "no token");
				}
				return ApiServer.Reply.status(200, "OK").header("Set-Cookie", "MOCAA_SSO=" + sha256(token) + "; Path=/");
			}
		});
	}

	/** The service's banners, named and addressed after its code; none for a request without one. */
	private static JSONObject banners(String host, String serviceCode) throws Exception {
		JSONArray items = new JSONArray();
		if (!serviceCode.isEmpty()) {
			for (int i = 0; i < BANNERS.length; i++) {
				Object[] row = BANNERS[i];
				String page = "https://" + host + "/web/" + serviceCode.toLowerCase() + "/banner/" + row[0];
				items.put(new JSONObject()
						.put("banner_id", (Math.abs(serviceCode.hashCode()) % 1000) * 10 + i + 1)
						.put("banner_code", serviceCode + "_" + row[0])
						.put("banner_type", row[1])
						.put("banner_name", serviceCode + " " + row[2])
						.put("content", page + ".html")
						.put("link", page + "/link")
						.put("is_close_checkbox", row[3])
						.put("priority", row[4]));
			}
		}
		return new JSONObject().put("total_count", items.length()).put("items", items);
	}

	private static String sha256(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
