// Stand-in for the vendor's account and subscription servers: maps.example (user, login.jsp,
// subscription), maps.appvendor.example/user (Google sign-in), maps.tilevendor.example/subscription,
// maps.vendor.example/subscription (purchase registration), maps.mapvendor.example/session and
// gcm-registrar.example/register3 (push registration: one id per app and sender).
// Nothing is ever paid here: purchases are refused and an item has a subscription only when a
// test sets one with setSubscription. See README.md here.
package com.norrelia.mytrails.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class VendorStandIn {

	private static final class Account {
		String userId;
		String email;
		String name;
		String password;
		String googleId;
		final Set<String> devices = new HashSet<String>();
	}

	private static final class Subscription {
		long end;
		long allotmentKm2;
		final List<String> areas = new ArrayList<String>();
		String token;
	}

	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	private static final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
	private static final Map<Integer, String> sessions = new HashMap<Integer, String>();
	private static final Set<String> ignKeys = new HashSet<String>();
	private static final Map<String, String> loginTokens = new HashMap<String, String>();
	private static final Map<String, String> pushIds = new HashMap<String, String>();
	private static int nextId;

	static synchronized void reset() {
		accounts.clear();
		subscriptions.clear();
		sessions.clear();
		ignKeys.clear();
		loginTokens.clear();
		nextId = 1000;
	}

	/**
	 * The only way an item becomes paid: gives the user (the app's user id, or its device id
	 * without an account) a subscription to the item until the given time, with the given offline
	 * area allotment.
	 */
	public static synchronized void setSubscription(String userId, String itemId, long subscriptionEnd, long areaAllotmentKm2) {
		Subscription s = new Subscription();
		s.end = subscriptionEnd;
		s.allotmentKm2 = areaAllotmentKm2;
		subscriptions.put(userId + "|" + itemId, s);
	}

	private static Subscription subscription(String userId, String itemId) {
		Subscription s = subscriptions.get(userId + "|" + itemId);
		return s != null && s.end > System.currentTimeMillis() ? s : null;
	}

	/** Whether the session key was handed out for this item. */
	static synchronized boolean sessionAllows(String sessionKey, String itemId) {
		try {
			return itemId != null && itemId.equals(sessions.get(Integer.valueOf(sessionKey)));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	static synchronized boolean ignKeyValid(String key) {
		return ignKeys.contains(key);
	}

	private static Map<String, Object> error(int code, String message) {
		return StandInJson.map("error", message, "error_code", code);
	}

	private static Account byEmail(String email) {
		for (Account a : accounts.values())
			if (a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	static synchronized boolean handle(StandInRequest r) throws IOException {
		String host = r.host;
		if ((host.equals("maps.example") || host.equals("maps.appvendor.example")) && r.path.equals("/user")) {
			r.json(200, r.param("google_auth_token") != null ? googleUser(r) : user(r));
			return true;
		}
		if (host.equals("maps.example") && r.path.equals("/login.jsp")) {
			String userId = loginTokens.remove(r.param("login_token") == null ? "" : r.param("login_token"));
			if (userId == null)
				r.html(403, "Login", "<p>This login link is not valid or was already used.</p>");
			else
				r.html(200, "Account", "<p>Logged in as " + StandInRequest.esc(accounts.get(userId).email) + ".</p>");
			return true;
		}
		if ((host.equals("maps.example") || host.equals("maps.tilevendor.example")) && r.path.equals("/subscription")) {
			r.json(200, subscriptionAnswer(r));
			return true;
		}
		if (host.equals("maps.vendor.example") && r.path.equals("/subscription")) {
			r.json(200, error(302, "The purchase could not be verified"));
			return true;
		}
		if (host.equals("gcm-registrar.example") && r.path.equals("/register3") && r.param("app") != null && r.param("sender") != null) {
			String key = r.param("app") + "/" + r.param("sender");
			if (!pushIds.containsKey(key))
				pushIds.put(key, UUID.randomUUID().toString());
			r.text(200, "token=" + pushIds.get(key));
			return true;
		}
		if (host.equals("maps.mapvendor.example") && r.path.equals("/session")) {
			r.json(200, session(r));
			return true;
		}
		return false;
	}

	/** Registration (with name), token, device removal and login, by email or by user id. */
	private static Map<String, Object> user(StandInRequest r) {
		String password = r.param("pass");
		if (r.param("name") != null) {
			String email = r.param("email");
			if (email == null || !email.contains("@") || password == null || password.isEmpty() || r.param("name").isEmpty())
				return error(309, "Name, email and password are needed");
			if (byEmail(email) != null)
				return error(308, "An account already exists for " + email);
			Account a = new Account();
			a.userId = String.valueOf(nextId++);
			a.email = email;
			a.name = r.param("name");
			a.password = password;
			if (r.param("dev_id") != null)
				a.devices.add(r.param("dev_id"));
			accounts.put(a.userId, a);
			return StandInJson.map("user_id", a.userId);
		}
		Account a = r.param("user_id") != null ? accounts.get(r.param("user_id")) : r.param("email") != null ? byEmail(r.param("email")) : null;
		if (a == null)
			return error(306, "This account does not exist");
		if (a.password == null)
			return error(313, "No password is set for this account");
		if (!a.password.equals(password))
			return error(305, "Incorrect password");
		if (r.param("get_token") != null) {
			String token = UUID.randomUUID().toString();
			loginTokens.put(token, a.userId);
			return StandInJson.map("token", token);
		}
		if (r.param("remove_device") != null) {
			a.devices.remove(r.param("dev_id"));
			return StandInJson.map("user_id", a.userId, "removed", r.param("dev_id"));
		}
		if (r.param("dev_id") != null)
			a.devices.add(r.param("dev_id"));
		return StandInJson.map("user_id", a.userId, "email", a.email, "name", a.name);
	}

	/** Sign-in with a Google token: links (or creates) the account of that email. */
	private static Map<String, Object> googleUser(StandInRequest r) {
		String[] google = GeoStandIn.googleAccount(r.param("google_auth_token"));
		if (google == null || !google[0].equals(r.param("google_id")))
			return error(311, "The Google sign-in could not be verified");
		String email = r.param("email");
		Account a = byEmail(email);
		if (a != null && a.googleId != null && !a.googleId.equals(google[0]))
			return error(312, email);
		if (r.param("user_id") != null) {
			Account current = accounts.get(r.param("user_id"));
			if (current != null && a != null && current != a)
				return error(312, email);
			if (a == null)
				a = current;
		}
		if (a == null) {
			a = new Account();
			a.userId = String.valueOf(nextId++);
			a.email = email;
			a.name = google[2];
			accounts.put(a.userId, a);
		}
		a.googleId = google[0];
		if (r.param("dev_id") != null)
			a.devices.add(r.param("dev_id"));
		return StandInJson.map("user_id", a.userId, "email", a.email);
	}

	private static double areaKm2(String area) {
		String[] v = area.split(",");
		double lat1 = Double.parseDouble(v[0]), lat2 = Double.parseDouble(v[1]);
		double lon1 = Double.parseDouble(v[2]), lon2 = Double.parseDouble(v[3]);
		return Math.abs(lat2 - lat1) * 111.32 * Math.abs(lon2 - lon1) * 111.32 * Math.cos(Math.toRadians((lat1 + lat2) / 2));
	}

	private static String join(List<String> areas) {
		StringBuilder result = new StringBuilder();
		for (String area : areas)
			result.append(result.length() == 0 ? "" : "|").append(area);
		return result.toString();
	}

	/** Status of a subscription, with offline area registration (area, dry_run) and unregister. */
	private static Map<String, Object> subscriptionAnswer(StandInRequest r) {
		String itemId = r.param("item_id");
		Subscription s = subscription(r.param("dev_id"), itemId);
		if (s == null)
			return error(301, "No subscription to " + itemId);
		String token = r.param("token");
		boolean tokenMatches = token != null && token.equals(s.token);
		if (r.param("unregister") != null) {
			if (!tokenMatches)
				return error(310, "Unknown offline registration");
			s.areas.clear();
			s.token = null;
		} else if (r.param("area") != null) {
			if (token != null && !tokenMatches)
				return error(310, "Unknown offline registration");
			double used = 0;
			for (String area : s.areas)
				used += areaKm2(area);
			if (used + areaKm2(r.param("area")) > s.allotmentKm2)
				return error(303, String.format(Locale.US, "The area allotment of %d km² would be exceeded", s.allotmentKm2));
			if (r.param("dry_run") == null) {
				s.areas.add(r.param("area"));
				if (s.token == null)
					s.token = UUID.randomUUID().toString();
			}
		}
		Map<String, Object> result = StandInJson.map("item_id", itemId, "subscription_end", s.end, "offline_end", s.end,
				"area_allotment", s.allotmentKm2, "total_area_def", join(s.areas));
		if (r.param("area") != null && r.param("dry_run") == null)
			result.put("token", s.token);
		return result;
	}

	/** A tile session for a subscribed item (any of the items of "a|b"), with the IGN key for IGN items. */
	private static Map<String, Object> session(StandInRequest r) {
		String itemId = r.param("item_id");
		boolean subscribed = false;
		for (String item : (itemId == null ? "" : itemId).split("\\|"))
			subscribed |= subscription(r.param("dev_id"), item) != null;
		if (!subscribed)
			return error(301, "No subscription to " + itemId);
		int key = sessions.size() + 1;
		sessions.put(key, itemId);
		Map<String, Object> result = StandInJson.map("session_key", key);
		if (itemId.startsWith("ign")) {
			String ignKey = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			ignKeys.add(ignKey);
			result.put("ign_key", ignKey);
		}
		return result;
	}
}
