/*
 * Calls the Dropbox HTTP API. Account checks, folder listing and folder creation are bearer-token
 * JSON POSTs through OkHttp. Uploads go to the content endpoint, and an OAuth1 token pair is
 * exchanged for an OAuth2 token over a signpost-signed HttpURLConnection. executeRequest is the
 * core: it maps 401/403 and I/O errors to AuthenticationException, 304 and other non-success codes
 * to null, and 404 to a RuntimeException wrapping FileNotFoundException. Otherwise it parses the
 * body as a JSON object. The public methods catch these outcomes and turn them into null or ""
 * results.
 */
package com.norrelia.mytrails.util;

import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.account.UploadData;
import com.norrelia.mytrails.account.UploadTask;
import com.norrelia.mytrails.compat.DocumentFileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DropboxApi {

	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

	/**
	 * files and isDir are parallel arrays: index i of each describes the same entry.
	 */
	public static class DirectoryListing {
		public String[] files = null;
		public boolean[] isDir = null;

		public DirectoryListing(String[] files, boolean[] isDir) {
			this.files = files;
			this.isDir = isDir;
		}

		@Override
		public String toString() {
			return "DirectoryListing{" +
					"files=" + (files == null ? null : Arrays.asList(files)) +
					", isDir=" + Arrays.toString(isDir) +
					'}';
		}
	}

	@SuppressWarnings("serial")
	public static class AuthenticationException extends Exception {
	}

	/**
	 * Returns the display name, or "" when the auth fails or the response has no "name" object.
	 * Returns null when the request gave no JSON. A 404 RuntimeException is not caught here.
	 */
	public static String checkCredentials(String oauth_token) {
		Logger.debug("MyTrails", "DropboxApi: checkCredentials");
		try {
			// The body is the JSON literal null, since this endpoint takes no arguments.
			JSONObject json = requestJson("https://api.dropboxapi.com/2/users/get_current_account", oauth_token, RequestBody.create(JSON_MEDIA_TYPE, "null"));
			if (json != null) {
				Logger.info("MyTrails", "DropboxApi: checkCredentials OK");
                JSONObject name = (JSONObject) json.get("name");
                String display_name = name == null ? "" : (String) name.get("display_name");
				Logger.debug("MyTrails", "DropboxApi: checkCredentials " + display_name);
				return display_name;
			} else {
				Logger.info("MyTrails", "DropboxApi: checkCredentials Failed");
				return null;
			}
		} catch (AuthenticationException e) {
			return "";
		}
	}

	public static DirectoryListing listFolder(String oauth_token, String path) {
		Logger.debug("MyTrails", "DropboxApi: files " + path);
		try {
            JSONObject data = new JSONObject();
            // A root path given as "/" is sent as the empty string.
            data.put("path", path.equals("/")?"":path);

			// long_request=true selects MyTrailsApp.getHttpClient() instead of the base client.
			JSONObject json = executeRequest("https://api.dropboxapi.com/2/files/list_folder", oauth_token, RequestBody.create(JSON_MEDIA_TYPE, data.toJSONString()), true);

			if (json == null)
				return null;

            JSONArray entries = (JSONArray) json.get("entries");

			String[] files = new String[entries.size()];
            boolean[] isDir = new boolean[entries.size()];

			for (int i = 0; i < entries.size(); i++) {
                JSONObject file = (JSONObject) entries.get(i);
                files[i] = (String) file.get("path_display");
                // Only a ".tag" of "folder" marks a directory; any other tag counts as a file.
                isDir[i] = "folder".equals(file.get(".tag"));
			}

			// The listing holds only this response's entries; a has_more of true, as a Boolean or
			// a string, is reported through Logger.logException.
			Object hasMore = json.get("has_more");
			if ("true".equals(String.valueOf(hasMore))) {
				Logger.logException(new RuntimeException("Directory incompletely listed " + json.toJSONString()));
			}

			return new DirectoryListing(files, isDir);

		} catch (Throwable e) {
			Logger.errorWithThrowable("MyTrails", "DropboxApi: files", e);
			return null;
		}
	}

	/**
	 * As in executeRequest, 403 throws AuthenticationException, 304 returns null, and 404 throws a
	 * RuntimeException wrapping FileNotFoundException. An I/O error becomes
	 * AuthenticationException, and a parse error returns null.
	 */
	public static JSONObject getOAuth1Response(String uri, OAuthConsumer consumer) throws AuthenticationException, IOException {

		HttpURLConnection request = null;
		try {
			URL url = new URL(uri);
			request = MyTrailsApp.openConnection(url);
			request.setRequestMethod("POST");
			// Signing adds headers, so it must come before connect().
			consumer.sign(request);
			request.connect();
		} catch (OAuthException e) {
			Logger.errorWithThrowable("MyTrails", "DropboxApi: getOAuth1Response", e);
			request.disconnect();
			return null;
		}

		JSONParser parser = new JSONParser();
		try {
			int statusCode = request.getResponseCode();
			Logger.debug("MyTrails", "DropboxApi: getOAuth1Response status: " + statusCode);
			if (statusCode == 403) {
				throw new AuthenticationException();
			} else if (statusCode == 304) {
				return null;
			} else if (statusCode == 404) {
				throw new RuntimeException(new FileNotFoundException());
			}
			// Same status mapping as executeRequest, except that 401 is not treated as an auth
			// failure here.
			return (JSONObject) parser.parse(new InputStreamReader(request.getInputStream()));
		} catch (IOException e) {
			Logger.errorWithThrowable("MyTrails", "DropboxApi: getOAuth1Response", e);
			throw new AuthenticationException();
		} catch (ParseException e) {
			Logger.errorWithThrowable("MyTrails", "DropboxApi: getOAuth1Response", e);
			return null;
		} finally {
			// The connection is disconnected on every exit, including early returns and throws.
			request.disconnect();
		}
	}

	/**
	 * Returns the created folder's JSON, or null on any failure. A 404 returns null without
	 * logging; other errors are logged.
	 */
	public static JSONObject createDirectory(String oauthToken, String path) {
		Logger.debug("MyTrails", "DropboxApi: createDirectory " + path);
		try {
			JSONObject metadata;
			JSONObject data = new JSONObject();
			data.put("path", path);

			metadata = requestJson("https://api.dropboxapi.com/2/files/create_folder", oauthToken, RequestBody.create(JSON_MEDIA_TYPE, data.toJSONString()));
			return metadata;
		} catch (RuntimeException e) {
			if (e.getCause() instanceof FileNotFoundException)
				return null;
			else
				Logger.errorWithThrowable("MyTrails", "DropboxApi: metadata", e);
		} catch (AuthenticationException e) {
			Logger.errorWithThrowable("MyTrails", "DropboxApi: metadata", e);
		} catch (Throwable e) {
			Logger.errorWithThrowable("MyTrails", "DropboxApi: metadata", e);
		}
		return null;
	}

	/**
	 * Uses the base HTTP client (long_request=false).
	 */
	public static JSONObject requestJson(String url, String oauthToken, RequestBody data) throws AuthenticationException {
		return executeRequest(url, oauthToken, data, false);
	}

	public static JSONObject executeRequest(String url, String oauthToken, RequestBody data, boolean long_request) throws AuthenticationException {
		Request.Builder request = new Request.Builder();
		request.url(url);
		// With no body the builder stays a GET request.
		if (data != null)
			request.post(data);

		addAuthHeader(request, oauthToken);

		Response response = null;

		JSONParser parser = new JSONParser();
		try {
			response = (long_request ? MyTrailsApp.getHttpClient() : MyTrailsApp.getBaseHttpClient()).newCall(request.build()).execute();
			int statusCode = response.code();
			Logger.debug("MyTrails", "DropboxApi: getResponse status: " + statusCode + " - " + response.message());
			// Both 401 and 403 count as authentication failures.
			if (statusCode == 403 || statusCode == 401) {
				throw new AuthenticationException();
			} else if (statusCode == 304) {
				return null;
			} else if (statusCode == 404) {
				throw new RuntimeException(new FileNotFoundException());
			} else if (!response.isSuccessful()) {
				// Any other error status, such as 409 with its JSON error, gives no result.
				return null;
			}
			// Reached only for success codes other than 304; a non-object JSON body fails the cast
			// with ClassCastException.
			return (JSONObject) parser.parse(response.body().string());
		} catch (IOException e) {
			Logger.errorWithThrowable("MyTrails", "DropboxApi: getResponse", e);
			throw new AuthenticationException();
		} catch (ParseException e) {
			Logger.errorWithThrowable("MyTrails", "DropboxApi: getResponse", e);
			return null;
		} finally {
			// Closes the response on every path, including the early returns.
			AppUtil.closeQuietly(response);
		}
	}

	/**
	 * header() replaces any existing Authorization header instead of adding a second one.
	 */
	public static void addAuthHeader(Request.Builder req, String oauthToken) {
		req.header("Authorization", "Bearer " + oauthToken);
	}

	/**
	 * Returns the access token, null when no JSON came back, or "" when authentication failed.
	 */
	public static String getOauth2Token(String oauthToken1Key, String oauthToken1Secret) throws IOException {
		Logger.debug("MyTrails", "DropboxApi: getOauth2Token");
		OAuthConsumer consumer = new DefaultOAuthConsumer(MyTrailsApp.dropboxKey, MyTrailsApp.dropboxSecret);
		consumer.setTokenWithSecret(oauthToken1Key, oauthToken1Secret);
		try {
            JSONObject json = getOAuth1Response("https://api.dropboxapi.com/1/oauth2/token_from_oauth1", consumer);
			if (json != null) {
				Logger.info("MyTrails", "DropboxApi: getOauth2Token OK");
				return (String) json.get("access_token");
			} else {
				Logger.info("MyTrails", "DropboxApi: getOauth2Token Failed");
				return null;
			}
		} catch (AuthenticationException e) {
			return "";
		}
	}

	/**
	 * Never throws: results go into uploadData. The status code and raw body are stored, or the
	 * code is set to -1 on any failure, leaving uploadData.response unchanged.
	 */
	public static void uploadFile(String accessToken, String destDir, String destFile, DocumentFile handle, UploadTask task, UploadData uploadData) {
		// Ensures a single separator, so "/Trails" with "a.gpx" becomes "/Trails/a.gpx".
		if (!destDir.endsWith("/")) {
			destDir += "/";
		}

		Logger.debug("MyTrails", "DropboxApi: upload " + AppUtil.describeFile(handle) + " to " + destDir + destFile);

		Response response = null;
		try {
			JSONObject data = new JSONObject();
			data.put("path", destDir + destFile);
			// "overwrite" replaces any existing file at the path.
			data.put("mode", "overwrite");

			RequestBody body;
			body = DocumentFileUtil.requestBody(MediaType.parse("application/octet-stream"), handle);
			// A non-null task wraps the body in ProgressRequestBody so the upload can report
			// progress.
			if (task != null)
				body = new ProgressRequestBody(body, task);

			Request.Builder req = new Request.Builder();
			HttpUrl.Builder urlBuilder = HttpUrl.parse("https://content.dropboxapi.com/2/files/upload").newBuilder();
			// The upload's arguments travel as JSON in the "arg" query parameter, because the body
			// carries the raw file bytes.
			urlBuilder.addQueryParameter("arg", data.toJSONString());
			req.url(urlBuilder.build());
			req.post(body);

			addAuthHeader(req, accessToken);

			response = MyTrailsApp.getBaseHttpClient().newCall(req.build()).execute();
			uploadData.responseCode = response.code();
			uploadData.response = response.body().string();
			Logger.debug("MyTrails", "DropboxApi: getResponse status: " + uploadData.responseCode + " - " + uploadData.response);
		} catch (Throwable e) {
			Logger.errorWithThrowable("MyTrails", "DropboxApi: upload", e);
			uploadData.responseCode = -1;
		} finally {
			AppUtil.closeQuietly(response);
		}
	}

}
