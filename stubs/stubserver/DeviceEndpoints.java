// Stands in for the platform's push server (mapi /push/*): it keeps the devices registered for push
// by service code and uuid, their tags, game account and push settings, and settings kept under an
// identity key.
package stubserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceEndpoints {
	private DeviceEndpoints() { }

	private static final String[] SETTINGS = { "is_push", "is_ad_push", "is_night_push", "is_night_ad_push" };
	private static final Map<String, JSONObject> devices = new HashMap<>();
	private static final Map<String, JSONObject> identities = new HashMap<>();
	private static int lastDeviceNo;

	static void register(ApiServer server) {
		for (final String name : new String[] { "regist-device", "update-device", "delete-device", "open", "regist-tag",
				"delete-tag", "set-push-notification", "update-push-notification", "get-push-notification" }) {
			server.on("/push/" + name, new ApiServer.Handler() {
				@Override
				public ApiServer.Reply handle(ApiServer.Request req) throws Exception {
					synchronized (devices) {
						return answer(name, req.json());
					}
				}
			});
		}
	}

	/** A device is named by service_code and uuid; every call but regist-device needs its device_token. */
	private static ApiServer.Reply answer(String name, JSONObject body) throws Exception {
		String key = body.optString("service_code") + "/" + body.optString("uuid");
		JSONObject device = devices.get(key);
		if (name.equals("regist-device")) {
			if (body.optString("uuid").isEmpty() || body.optString("device_token").isEmpty()) {
				return ApiServer.Reply.error(400, "uuid and device_token are required");
			}
			JSONObject registered = new JSONObject(body.toString());
			registered.put("device_no", device != null ? device.getInt("device_no") : ++lastDeviceNo);
			registered.put("tags", device != null ? device.getJSONArray("tags") : new JSONArray());
			registered.put("settings", device != null ? device.getJSONObject("settings") : settings(body));
			registered.put("opens", device != null ? device.getJSONObject("opens") : new JSONObject());
			devices.put(key, registered);
			return ApiServer.Reply.ok(new JSONObject().put("device_no", registered.getInt("device_no"))
					.put("device_token", registered.getString("device_token")));
		}
		if (device == null || !device.getString("device_token").equals(body.optString("device_token"))) {
			return ApiServer.Reply.error(404, "device not registered");
		}
		JSONObject reply = new JSONObject().put("device_no", device.getInt("device_no"));
		switch (name) {
			case "update-device":
				device.put("game_account_no", body.optInt("game_account_no")).put("params", body.optString("params"));
				return ApiServer.Reply.ok(reply.put("game_account_no", device.getInt("game_account_no")).put("params", device.getString("params")));
			case "delete-device":
				devices.remove(key);
				return ApiServer.Reply.ok(reply);
			case "open": {
				int pushNo = body.optInt("push_no");
				if (pushNo < 1) {
					return ApiServer.Reply.error(400, "push_no is required");
				}
				JSONObject opens = device.getJSONObject("opens");
				opens.put(String.valueOf(pushNo), opens.optInt(String.valueOf(pushNo)) + 1);
				return ApiServer.Reply.ok(reply.put("push_no", pushNo).put("open_count", opens.getInt(String.valueOf(pushNo))));
			}
			case "regist-tag":
			case "delete-tag": {
				String tag = body.optString("tag");
				JSONArray tags = device.getJSONArray("tags");
				JSONArray kept = new JSONArray();
				for (int i = 0; i < tags.length(); i++) {
					if (!tags.getString(i).equals(tag)) kept.put(tags.getString(i));
				}
				if (tag.isEmpty() || (name.equals("delete-tag") && kept.length() == tags.length())) {
					return ApiServer.Reply.error(404, "no tag " + tag);
				}
				if (name.equals("regist-tag")) kept.put(tag);
				device.put("tags", kept);
				return ApiServer.Reply.ok(reply.put("tags", kept));
			}
			case "set-push-notification":
				device.put("settings", settings(body));
				return ApiServer.Reply.ok(copy(device.getJSONObject("settings"), reply));
			case "update-push-notification": {
				String identity = body.optString("identity_key");
				if (identity.isEmpty()) {
					return ApiServer.Reply.error(400, "identity_key is required");
				}
				identities.put(body.optString("service_code") + "/" + identity, settings(device.getJSONObject("settings")));
				return ApiServer.Reply.ok(copy(device.getJSONObject("settings"), reply.put("identity_key", identity)));
			}
			default: { // get-push-notification: the identity's settings, else this device's
				String identity = body.optString("identity_key");
				JSONObject kept = identities.get(body.optString("service_code") + "/" + identity);
				return ApiServer.Reply.ok(copy(kept != null ? kept : device.getJSONObject("settings"), reply.put("identity_key", identity)));
			}
		}
	}

	/** The four push settings of a request, false where absent. */
	private static JSONObject settings(JSONObject from) throws Exception {
		JSONObject settings = new JSONObject();
		for (String name : SETTINGS) {
			settings.put(name, from.optBoolean(name));
		}
		return settings;
	}

	private static JSONObject copy(JSONObject settings, JSONObject into) throws Exception {
		for (String name : SETTINGS) {
			into.put(name, settings.getBoolean(name));
		}
		return into;
	}
}
