// Stands in for the platform's account server (mapi /user/*), the member site's OAuth sign-in for the
// platform's own accounts (member.sso.example/login/MobileAuthorize and /login/MobileToken) and the
// Nintendo account service (mapi.service.example/v2/account/nintendo/*). It keeps game accounts, each
// with its pin id, the partner accounts (partner code and user id) linked to it and the devices (uuid)
// that signed in to it. The member site and Nintendo sign in as the account a run or test sets.
package stubserver;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class AccountEndpoints {
	private AccountEndpoints() { }

	/** A game account: its number, pin id, linked partner accounts ("code:userId") and devices. */
	private static final class GameAccount {
		final int no;
		final String pinId;
		final List<String> links = new ArrayList<>();
		final Set<String> devices = new HashSet<>();

		GameAccount(int no) {
			this.no = no;
			this.pinId = "PIN" + Integer.toString(no * 7919, 36).toUpperCase();
		}
	}

	private static final Map<Integer, GameAccount> accounts = new HashMap<>();
	private static final Map<String, GameAccount> byPartner = new HashMap<>();
	/** Issued sign-in codes and Nintendo refresh tokens, each naming its user. */
	private static final Map<String, String> codes = new HashMap<>();
	private static final Map<String, String> nintendoTokens = new HashMap<>();
	private static int lastAccountNo = 100000;
	private static String platformAccount;
	private static String nintendoAccount;

	/** The platform member the sign-in page signs in as; null leaves the page waiting (a closed tab cancels). */
	public static synchronized void setPlatformAccount(String userId) {
		platformAccount = userId;
	}

	/** The Nintendo account the Nintendo sign-in page signs in as; null leaves the page waiting. */
	public static synchronized void setNintendoAccount(String userId) {
		nintendoAccount = userId;
	}

	static void register(ApiServer server) {
		for (final String name : new String[] { "login", "logout", "me", "disconnect", "check-exist-gameaccount",
				"multi-add-partner", "multi-overwrite-partner", "change-partner", "disconnect-by-load" }) {
			server.on("/user/" + name, new ApiServer.Handler() {
				@Override
				public ApiServer.Reply handle(ApiServer.Request req) throws Exception {
					return user(name, req.json());
				}
			});
		}
		server.onPublic("/login/MobileAuthorize", new ApiServer.Handler() {
			@Override
			public ApiServer.Reply handle(ApiServer.Request req) throws Exception {
				return platformAuthorize(req.query);
			}
		});
		server.onPublic("/login/MobileToken", new ApiServer.Handler() {
			@Override
			public ApiServer.Reply handle(ApiServer.Request req) throws Exception {
				return platformToken(req.json());
			}
		});
		server.onPublic("/account/nintendo/Authorize", new ApiServer.Handler() {
			@Override
			public ApiServer.Reply handle(ApiServer.Request req) throws Exception {
				return nintendoAuthorize(req.query);
			}
		});
		server.on("/account/nintendo/me", new ApiServer.Handler() {
			@Override
			public ApiServer.Reply handle(ApiServer.Request req) throws Exception {
				return nintendoMe(req.json());
			}
		});
	}

	private static synchronized ApiServer.Reply user(String name, JSONObject body) throws Exception {
		String addCode = body.optString("add_partner_code");
		List<String> keys = keys(body.optString("partner_code"), body.optString("partner_user_id"));
		List<String> addKeys = keys(addCode, body.optString("add_partner_user_id"));
		GameAccount account = accounts.get(body.optInt("game_account_no"));
		switch (name) {
			case "login": {
				if (keys.isEmpty()) {
					return ApiServer.Reply.error(90101, "partner_code and partner_user_id are required");
				}
				account = find(keys);
				if (account == null) {
					account = new GameAccount(++lastAccountNo);
					accounts.put(account.no, account);
					link(account, keys);
				}
				JSONObject params = body.optJSONObject("params");
				if (params != null && !params.optString("uuid").isEmpty()) {
					account.devices.add(params.optString("uuid"));
				}
				return ApiServer.Reply.ok(describe(account));
			}
			case "check-exist-gameaccount": {
				GameAccount found = find(keys);
				return ApiServer.Reply.ok(new JSONObject().put("exist_account", found != null)
						.put("exist_push_token", found != null && found.devices.contains(body.optString("uuid"))));
			}
			default:
				break;
		}
		if (account == null) {
			return ApiServer.Reply.error(90201, "no game account " + body.optInt("game_account_no"));
		}
		GameAccount owner = find(addKeys);
		switch (name) {
			case "logout":
				return ApiServer.Reply.ok(new JSONObject().put("game_account_no", account.no));
			case "me":
				return ApiServer.Reply.ok(describe(account).put("partner_type", account.links.get(0).split(":")[0]));
			case "disconnect":
				unlink(new ArrayList<>(account.links));
				accounts.remove(account.no);
				return ApiServer.Reply.ok(new JSONObject().put("game_account_no", account.no));
			case "multi-add-partner":
				// 90130: the partner has a game account of its own, which the reply names for a load.
				if (owner != null && owner != account) {
					return ApiServer.Reply.ok(describe(owner).put("return_code", 90130).put("message", "partner has another game account"));
				}
				for (String link : account.links) {
					if (link.startsWith(addCode + ":") && !addKeys.contains(link)) {
						return ApiServer.Reply.ok(describe(account).put("return_code", 90131).put("message", "another account of this partner is linked"));
					}
				}
				link(account, addKeys);
				return ApiServer.Reply.ok(describe(account));
			case "multi-overwrite-partner":
				if (owner == null) {
					return ApiServer.Reply.error(90202, "partner has no game account to move from");
				}
				unlink(addKeys);
				link(account, addKeys);
				return ApiServer.Reply.ok(describe(account));
			case "change-partner":
				if (owner != null && owner != account) {
					return ApiServer.Reply.ok(describe(owner).put("return_code", 90130).put("message", "partner has another game account"));
				}
				if (find(keys) != account || addKeys.isEmpty()) {
					return ApiServer.Reply.error(90203, "partner " + keys + " is not linked to " + account.no);
				}
				link(account, addKeys);
				unlink(keys);
				return ApiServer.Reply.ok(describe(account));
			case "disconnect-by-load":
				// The signed-in partner leaves its game account for the one it loads.
				unlink(keys);
				return ApiServer.Reply.ok(new JSONObject().put("game_account_no", account.no));
			default:
				return ApiServer.Reply.error(404, name);
		}
	}

	/** "code:id" per user id; Facebook sends all of a person's ids, comma-separated. None without both. */
	private static List<String> keys(String code, String userIds) {
		List<String> keys = new ArrayList<>();
		for (String id : userIds.split(",")) {
			if (!code.isEmpty() && !id.isEmpty()) {
				keys.add(code + ":" + id);
			}
		}
		return keys;
	}

	/** The game account any one of the keys is linked to, or null. */
	private static GameAccount find(List<String> keys) {
		for (String key : keys) {
			if (byPartner.containsKey(key)) {
				return byPartner.get(key);
			}
		}
		return null;
	}

	private static JSONObject describe(GameAccount account) throws Exception {
		return new JSONObject().put("game_account_no", account.no).put("pin_id", account.pinId);
	}

	private static void link(GameAccount account, List<String> keys) {
		for (String key : keys) {
			if (!account.links.contains(key)) {
				account.links.add(key);
			}
			byPartner.put(key, account);
		}
	}

	/** Removes the links; a game account left without any is deleted. */
	private static void unlink(List<String> keys) {
		for (String key : keys) {
			GameAccount account = byPartner.remove(key);
			if (account != null) {
				account.links.remove(key);
				if (account.links.isEmpty()) {
					accounts.remove(account.no);
				}
			}
		}
	}

	/** The sign-in page: redirects to redirect_uri with a one-time code and the state it was given. */
	private static synchronized ApiServer.Reply platformAuthorize(Map<String, String> query) throws Exception {
		String redirect = query.get("redirect_uri");
		if (platformAccount == null || redirect == null || query.get("client_id") == null) {
			return ApiServer.Reply.html("<html><body><p>Sign in to continue.</p></body></html>");
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, query.get("client_id") + "\n" + redirect + "\n" + platformAccount);
		return ApiServer.Reply.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
				+ "&state=" + URLEncoder.encode(String.valueOf(query.get("state")), "UTF-8"));
	}

	/** Exchanges a code once, for the client and redirect it was issued to, for a token and the user id. */
	private static synchronized ApiServer.Reply platformToken(JSONObject body) throws Exception {
		String issued = codes.remove(body.optString("code"));
		String[] parts = issued == null ? null : issued.split("\n");
		if (parts == null || !parts[0].equals(body.optString("client_id")) || !parts[1].equals(body.optString("redirect_uri"))
				|| body.optString("client_secret").isEmpty()) {
			return ApiServer.Reply.status(400, "invalid_grant");
		}
		return ApiServer.Reply.ok(new JSONObject().put("access_token", UUID.randomUUID().toString())
				.put("user_id", parts[2]).put("email", parts[2] + "@member.sso.example"));
	}

	/** The Nintendo sign-in page: returns to returnUrl with the sign-in result (JSON) as its code. */
	private static synchronized ApiServer.Reply nintendoAuthorize(Map<String, String> query) throws Exception {
		String returnUrl = query.get("returnUrl");
		if (nintendoAccount == null || returnUrl == null) {
			return ApiServer.Reply.html("<html><body><p>Nintendo Account sign in.</p></body></html>");
		}
		String result = nintendoTokens(nintendoAccount).toString();
		return ApiServer.Reply.redirect(returnUrl + "?code=" + URLEncoder.encode(result, "UTF-8")
				+ "&state=" + URLEncoder.encode(String.valueOf(query.get("state")), "UTF-8"));
	}

	/** Refreshes a signed-in Nintendo account: the refresh token is used up and new tokens issued. */
	private static synchronized ApiServer.Reply nintendoMe(JSONObject body) throws Exception {
		String user = nintendoTokens.remove(body.optString("refresh_token"));
		if (user == null) {
			return ApiServer.Reply.error(90301, "unknown refresh_token");
		}
		return ApiServer.Reply.ok(nintendoTokens(user));
	}

	private static JSONObject nintendoTokens(String user) throws Exception {
		String refresh = UUID.randomUUID().toString();
		nintendoTokens.put(refresh, user);
		return new JSONObject().put("return_code", 1).put("id", user).put("id_token", UUID.randomUUID().toString())
				.put("access_token", UUID.randomUUID().toString()).put("refresh_token", refresh).put("expires_in", 3600);
	}
}
