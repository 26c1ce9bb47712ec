// Stand-in for Dropbox: api.dropboxapi.com (1/oauth2/token_from_oauth1, 2/users/get_current_account,
// 2/files/create_folder, 2/files/list_folder) and content.dropboxapi.com (2/files/upload,
// 2/files/download). Each account has its own folder tree; uploads are kept and are what a later
// listing or download returns. See README.md here.
package com.norrelia.mytrails.stubs.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DropboxStandIn {

	/** A Dropbox account: its OAuth2 access token, and the OAuth1 token pair of the old API. */
	public static final class Account {
		public final String accountId;
		public final String displayName;
		public final String accessToken;
		public final String oauth1Token;
		public final String oauth1Secret;
		/** Entries by lower-case path ("" is the root folder). */
		private final TreeMap<String, Entry> entries = new TreeMap<String, Entry>();

		private Account(String displayName) {
			this.displayName = displayName;
			accountId = "dbid:" + UUID.randomUUID().toString().replace("-", "");
			accessToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
			oauth1Token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			oauth1Secret = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		}
	}

	private static final class Entry {
		final String pathDisplay;
		final boolean folder;
		final String id = "id:" + UUID.randomUUID().toString().replace("-", "").substring(0, 22);
		byte[] data;
		long modified;
		int rev;

		Entry(String pathDisplay, boolean folder) {
			this.pathDisplay = pathDisplay;
			this.folder = folder;
		}
	}

	private static final Map<String, Account> accounts = new HashMap<String, Account>();

	static synchronized void reset() {
		accounts.clear();
	}

	/** Accounts are made on Dropbox's site, which the app never calls: tests add them here. */
	public static synchronized Account addAccount(String displayName) {
		Account account = new Account(displayName);
		accounts.put(account.accessToken, account);
		return account;
	}

	private static Map<String, Object> error(String summary, Object error) {
		return StandInJson.map("error_summary", summary, "error", error);
	}

	private static Map<String, Object> tag(String tag) {
		return StandInJson.map(".tag", tag);
	}

	private static Map<String, Object> metadata(Entry e) {
		Map<String, Object> result = StandInJson.map(".tag", e.folder ? "folder" : "file", "name", e.pathDisplay.substring(e.pathDisplay.lastIndexOf('/') + 1),
				"path_lower", e.pathDisplay.toLowerCase(Locale.ROOT), "path_display", e.pathDisplay, "id", e.id);
		if (!e.folder) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			String time = format.format(new Date(e.modified));
			result.put("client_modified", time);
			result.put("server_modified", time);
			result.put("rev", String.format("%09x", e.rev));
			result.put("size", e.data.length);
		}
		return result;
	}

	private static String key(String path) {
		String p = path == null ? "" : path.trim();
		if (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.toLowerCase(Locale.ROOT);
	}

	/** Creates the missing folders above (and including, when folder) the given path. */
	private static void makeParents(Account account, String pathDisplay) {
		int slash = 0;
		while ((slash = pathDisplay.indexOf('/', slash + 1)) > 0) {
			String parent = pathDisplay.substring(0, slash);
			if (!account.entries.containsKey(key(parent)))
				account.entries.put(key(parent), new Entry(parent, true));
		}
	}

	/** The call's argument: the JSON body, or the arg parameter / Dropbox-API-Arg header of content calls. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> argument(StandInRequest r, boolean content) {
		String json = content ? (r.param("arg") != null ? r.param("arg") : r.header("Dropbox-API-Arg")) : new String(r.body, java.nio.charset.StandardCharsets.UTF_8);
		Object parsed = json == null || json.trim().isEmpty() ? null : StandInJson.parse(json);
		return parsed instanceof Map ? (Map<String, Object>) parsed : new HashMap<String, Object>();
	}

	static synchronized boolean handle(StandInRequest r) throws IOException {
		boolean api = r.host.equals("api.dropboxapi.com");
		boolean content = r.host.equals("content.dropboxapi.com");
		if (!api && !content)
			return false;
		if (api && r.path.equals("/1/oauth2/token_from_oauth1")) {
			Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(String.valueOf(r.header("Authorization")));
			String token = m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
			for (Account account : accounts.values())
				if (account.oauth1Token.equals(token)) {
					r.json(200, StandInJson.map("access_token", account.accessToken, "token_type", "bearer"));
					return true;
				}
			r.json(401, StandInJson.map("error", "Invalid OAuth1 token."));
			return true;
		}
		String authorization = r.header("Authorization");
		Account account = authorization == null || !authorization.startsWith("Bearer ") ? null : accounts.get(authorization.substring(7).trim());
		if (account == null) {
			r.json(401, error("invalid_access_token/", tag("invalid_access_token")));
			return true;
		}
		Map<String, Object> arg = argument(r, content);
		String path = arg.get("path") == null ? "" : (String) arg.get("path");
		Entry entry = account.entries.get(key(path));
		if (api && r.path.equals("/2/users/get_current_account")) {
			String[] names = account.displayName.split(" ", 2);
			r.json(200, StandInJson.map("account_id", account.accountId,
					"name", StandInJson.map("given_name", names[0], "surname", names.length > 1 ? names[1] : "", "familiar_name", names[0],
							"display_name", account.displayName, "abbreviated_name", names[0].substring(0, 1)),
					"email", account.displayName.toLowerCase(Locale.ROOT).replace(' ', '.') + "@example.com", "email_verified", true, "disabled", false,
					"account_type", tag("basic")));
		} else if (api && r.path.equals("/2/files/list_folder")) {
			// A file path gives not_found here, where Dropbox answers path/not_folder.
			if (!key(path).isEmpty() && (entry == null || !entry.folder)) {
				r.json(409, error("path/not_found/", StandInJson.map(".tag", "path", "path", tag("not_found"))));
				return true;
			}
			List<Object> list = new ArrayList<Object>();
			String prefix = key(path) + "/";
			for (Map.Entry<String, Entry> e : account.entries.tailMap(prefix).entrySet()) {
				if (!e.getKey().startsWith(prefix))
					break;
				if (e.getKey().indexOf('/', prefix.length()) < 0)
					list.add(metadata(e.getValue()));
			}
			r.json(200, StandInJson.map("entries", list, "cursor", UUID.randomUUID().toString(), "has_more", false));
		} else if (api && r.path.equals("/2/files/create_folder")) {
			// An existing file also gives conflict/folder here; Dropbox names what is in the way,
			// conflict/file for a file.
			if (entry != null) {
				r.json(409, error("path/conflict/folder/", StandInJson.map(".tag", "path", "path", StandInJson.map(".tag", "conflict", "conflict", tag("folder")))));
				return true;
			}
			makeParents(account, path);
			Entry folder = new Entry(path, true);
			account.entries.put(key(path), folder);
			r.json(200, metadata(folder));
		} else if (content && r.path.equals("/2/files/upload")) {
			// A missing mode overwrites here, while Dropbox treats a missing mode as add and,
			// without autorename, reports the conflict; autorename and the rev of update mode are
			// not read.
			if (entry != null && (entry.folder || "add".equals(arg.get("mode")))) {
				r.json(409, error("path/conflict/file/", StandInJson.map(".tag", "path", "reason", StandInJson.map(".tag", "conflict", "conflict", tag("file")))));
				return true;
			}
			makeParents(account, path);
			Entry file = new Entry(path, false);
			file.data = r.body;
			file.modified = System.currentTimeMillis();
			file.rev = entry == null ? 1 : entry.rev + 1;
			account.entries.put(key(path), file);
			r.json(200, metadata(file));
		} else if (content && r.path.equals("/2/files/download")) {
			// A folder gives not_found here, where Dropbox answers path/not_file.
			if (entry == null || entry.folder) {
				r.json(409, error("path/not_found/", StandInJson.map(".tag", "path", "path", tag("not_found"))));
				return true;
			}
			StringBuilder result = new StringBuilder();
			for (char c : StandInJson.write(metadata(entry)).toCharArray())
				result.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
			r.responseHeaders.put("Dropbox-API-Result", result.toString());
			r.send(200, "application/octet-stream", entry.data);
		} else
			return false;
		return true;
	}
}
