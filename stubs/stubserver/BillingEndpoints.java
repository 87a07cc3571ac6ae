// Stands in for the platform's billing, file and Play Games record servers (mapi /billing/product,
// /billing/purchase, /file/upload-from-binary, /game/google-play-game-service-sign-in and -sign-out).
// Products are computed per service code and store type from a small table; purchases, uploads and
// Play Games sign-in records are kept in memory.
package stubserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class BillingEndpoints {
	private BillingEndpoints() { }

	/** Product name, price in KRW, the stores that sell it. */
	private static final Object[][] PRODUCTS = {
			{ "gem_60", 1200, "playstore onestore" },
			{ "gem_330", 5900, "playstore onestore" },
			{ "monthly_pass", 9900, "playstore" },
	};
	private static final Map<String, JSONObject> purchases = new HashMap<>();
	private static final Map<Integer, String> uploads = new HashMap<>();
	private static final Map<String, JSONObject> pgsRecords = new HashMap<>();

	static void register(ApiServer server) {
		server.on("/billing/product", req -> {
			JSONObject body = req.json();
			JSONArray products = products(body.optString("service_code"), body.optString("store_type"), body.optString("country"));
			return products == null ? ApiServer.Reply.error(400, "unknown store_type " + body.optString("store_type"))
					: ApiServer.Reply.ok(new JSONObject().put("total_count", products.length()).put("products", products));
		});
		server.on("/billing/purchase", req -> {
			synchronized (purchases) {
				return purchase(req.json());
			}
		});
		server.on("/file/upload-from-binary", req -> {
			JSONObject body = req.json();
			String data = body.optString("data");
			if (data.isEmpty()) {
				return ApiServer.Reply.error(400, "data is required");
			}
			synchronized (uploads) {
				int fileId = uploads.size() + 1;
				uploads.put(fileId, data);
				return ApiServer.Reply.ok(new JSONObject().put("file_id", fileId).put("file_name", body.optString("file_name"))
						.put("size", data.length()));
			}
		});
		server.on("/game/google-play-game-service-sign-in", req -> {
			synchronized (pgsRecords) {
				return pgs(true, req.json());
			}
		});
		server.on("/game/google-play-game-service-sign-out", req -> {
			synchronized (pgsRecords) {
				return pgs(false, req.json());
			}
		});
	}

	/**
	 * The store's products as "<service code>.<name>"; prices in KRW for KR, else in USD (1,000 KRW a
	 * dollar, less a cent). Null for a store the table does not know.
	 */
	private static JSONArray products(String serviceCode, String storeType, String country) throws Exception {
		JSONArray products = new JSONArray();
		for (Object[] p : PRODUCTS) {
			if (!(" " + p[2] + " ").contains(" " + storeType + " ") || storeType.isEmpty()) continue;
			int krw = (Integer) p[1];
			products.put(new JSONObject().put("product_code", serviceCode.toLowerCase() + "." + p[0]).put("store_type", storeType)
					.put("currency_code", "KR".equals(country) ? "KRW" : "USD")
					.put("price", "KR".equals(country) ? krw : krw / 1000 + 0.99));
		}
		return products.length() == 0 ? null : products;
	}

	/** Records a store purchase once, for a product its store sells. */
	private static ApiServer.Reply purchase(JSONObject body) throws Exception {
		JSONArray products = products(body.optString("service_code"), body.optString("store_type"), "KR");
		String productCode = body.optString("product_code"), token = body.optString("purchase_token");
		boolean sold = false;
		for (int i = 0; products != null && i < products.length(); i++) {
			sold |= products.getJSONObject(i).getString("product_code").equals(productCode);
		}
		if (!sold) {
			return ApiServer.Reply.error(404, "no product " + productCode + " in " + body.optString("store_type"));
		}
		if (token.isEmpty()) {
			return ApiServer.Reply.error(400, "purchase_token is required");
		}
		String key = body.optString("store_type") + "/" + token;
		if (purchases.containsKey(key)) {
			return ApiServer.Reply.error(409, "purchase already recorded");
		}
		JSONObject recorded = new JSONObject(body.toString()).put("purchase_no", purchases.size() + 1);
		purchases.put(key, recorded);
		return ApiServer.Reply.ok(new JSONObject().put("purchase_no", recorded.getInt("purchase_no"))
				.put("product_code", productCode).put("order_code", body.optString("order_code")));
	}

	/**
	 * A Play Games record per service code, app id and Google account: sign-in keeps the player and
	 * counts sign-ins; sign-out needs that player signed in.
	 */
	private static ApiServer.Reply pgs(boolean signIn, JSONObject body) throws Exception {
		String key = body.optString("service_code") + "/" + body.optString("app_id") + "/" + body.optString("partner_user_id");
		String playerId = body.optString("player_id");
		if (body.optString("partner_user_id").isEmpty() || playerId.isEmpty()) {
			return ApiServer.Reply.error(400, "partner_user_id and player_id are required");
		}
		JSONObject record = pgsRecords.get(key);
		if (signIn) {
			record = new JSONObject().put("player_id", playerId).put("signed_in", true)
					.put("sign_in_count", record != null ? record.getInt("sign_in_count") + 1 : 1);
			pgsRecords.put(key, record);
		} else if (record == null || !record.getBoolean("signed_in") || !record.getString("player_id").equals(playerId)) {
			return ApiServer.Reply.error(404, "player " + playerId + " is not signed in");
		} else {
			record.put("signed_in", false);
		}
		return ApiServer.Reply.ok(new JSONObject(record.toString()));
	}
}
