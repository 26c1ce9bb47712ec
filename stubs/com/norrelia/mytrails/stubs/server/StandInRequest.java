// Part of the local stand-in for the outside web servers (see README.md here): one request as the
// stand-in sees it, with the host the app meant (X-Original-Host) and its parameters.
package com.norrelia.mytrails.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInRequest {

	static final class Part {
		final String name;
		final String filename;
		final byte[] data;

		Part(String name, String filename, byte[] data) {
			this.name = name;
			this.filename = filename;
			this.data = data;
		}

		String value() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	final String host;
	final String scheme;
	final String method;
	final String path;
	final String query;
	final byte[] body;
	final InetAddress remoteAddress;
	final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
	private final OutputStream out;

	/**
	 * Reads one HTTP/1.1 request. The request target is taken as sent: OkHttp leaves characters
	 * such as | { } ^ unencoded in queries, which a strict URI parser would refuse.
	 */
	StandInRequest(InputStream in, OutputStream out, InetAddress remoteAddress) throws IOException {
		this.out = out;
		this.remoteAddress = remoteAddress;
		String[] requestLine = readLine(in).split(" ");
		method = requestLine[0];
		String target = requestLine.length > 1 ? requestLine[1] : "/";
		target = target.replaceFirst("^[a-z]+://[^/]*", "");
		int question = target.indexOf('?');
		path = URLDecoder.decode((question < 0 ? target : target.substring(0, question)).replace("+", "%2B"), "UTF-8");
		query = question < 0 ? null : target.substring(question + 1);
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			// Only the first of repeated header lines is kept and later duplicates are dropped,
			// whereas an HTTP server keeps every value of a repeated field.
			if (colon > 0 && !headers.containsKey(line.substring(0, colon).trim()))
				headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		if ("chunked".equalsIgnoreCase(header("Transfer-Encoding"))) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
				data.write(readFully(in, size));
				readLine(in);
			}
			// Trailer fields after the last chunk are read and thrown away here rather than added
			// to the headers, as HTTP would allow.
			while (!readLine(in).isEmpty())
				;
			body = data.toByteArray();
		} else
			body = readFully(in, header("Content-Length") == null ? 0 : Integer.parseInt(header("Content-Length")));
		String original = header("X-Original-Host");
		if (original == null)
			original = header("Host");
		host = original == null ? "" : original.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		scheme = header("X-Original-Scheme") == null ? "http" : header("X-Original-Scheme");
		addParams(query);
		String type = header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			addParams(new String(body, StandardCharsets.UTF_8));
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				line.append((char) c);
		if (c == -1 && line.length() == 0)
			throw new IOException("connection closed");
		return line.toString();
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		for (int n = 0, read; n < length; n += read)
			if ((read = in.read(data, n, length - n)) == -1)
				throw new IOException("request body cut short");
		return data;
	}

	private void addParams(String encoded) throws UnsupportedEncodingException {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			List<String> values = params.get(name);
			if (values == null)
				params.put(name, values = new ArrayList<String>());
			values.add(value);
		}
	}

	String param(String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	List<String> params(String name) {
		List<String> values = params.get(name);
		return values == null ? Collections.<String>emptyList() : values;
	}

	/** For OGC services, whose parameter names are case-insensitive. */
	String paramIgnoreCase(String name) {
		for (Map.Entry<String, List<String>> entry : params.entrySet())
			if (entry.getKey().equalsIgnoreCase(name))
				return entry.getValue().get(0);
		return null;
	}

	String header(String name) {
		return headers.get(name);
	}

	/** The scheme and host the app asked for, to build links that come back through the stand-in. */
	String origin() {
		return scheme + "://" + host;
	}

	List<Part> multipart() {
		List<Part> parts = new ArrayList<Part>();
		String type = header("Content-Type");
		Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (m == null || !m.find())
			return parts;
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headerStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headerStart);
			if (next < 0 || headerStart > body.length)
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			if (headerEnd < 0 || headerEnd > next)
				break;
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			byte[] data = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
			System.arraycopy(body, headerEnd + 4, data, 0, data.length);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			parts.add(new Part(name.find() ? name.group(1) : "", filename.find() ? filename.group(1) : null, data));
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	void send(int code, String type, byte[] data) throws IOException {
		// The reason phrase depends only on the range of the code: 404 and any 3xx both give
		// "Client Error", and 1xx gives "OK". HTTP servers normally send the phrase of each code,
		// such as "Not Found".
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code < 300 ? " OK" : code < 500 ? " Client Error" : " Server Error").append("\r\n");
		if (type != null)
			head.append("Content-Type: ").append(type).append("\r\n");
		for (Map.Entry<String, String> e : responseHeaders.entrySet())
			head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		// Every response closes the connection, so only one request is served per connection.
		// HTTP/1.1 servers keep connections open by default.
		head.append("Content-Length: ").append(data.length).append("\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.flush();
	}

	void text(int code, String text) throws IOException {
		send(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	void json(int code, Object value) throws IOException {
		send(code, "application/json; charset=utf-8", StandInJson.write(value).getBytes(StandardCharsets.UTF_8));
	}

	void xml(int code, String text) throws IOException {
		send(code, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	void html(int code, String title, String body) throws IOException {
		send(code, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><title>" + esc(title) + "</title></head><body>\n"
				+ body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
