// Part of the local stand-in for the outside web servers (see README.md here): reads and writes
// the JSON the services exchange (objects are Maps, arrays Lists, numbers Doubles when read).
package com.norrelia.mytrails.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A hand-written JSON reader and writer. parse moves one cursor through the text and returns Maps,
 * Lists, Doubles, Booleans, Strings or null. map builds insertion-ordered objects from alternating
 * keys and values, and write turns such trees back into text.
 */
final class StandInJson {
	private final String s;
	private int i;

	private StandInJson(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		return new StandInJson(text).value();
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (int k = 0; k < keysAndValues.length; k += 2)
			result.put((String) keysAndValues[k], keysAndValues[k + 1]);
		return result;
	}

	private Object value() {
		skip();
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			skip();
			if (s.charAt(i) == '}') {
				i++;
				return result;
			}
			while (true) {
				skip();
				String key = string();
				skip();
				i++; // ':'
				result.put(key, value());
				skip();
				if (s.charAt(i++) == '}')
					return result;
			}
		}
		if (c == '[') {
			i++;
			List<Object> result = new ArrayList<Object>();
			skip();
			if (s.charAt(i) == ']') {
				i++;
				return result;
			}
			while (true) {
				result.add(value());
				skip();
				if (s.charAt(i++) == ']')
					return result;
			}
		}
		if (c == '"')
			return string();
		for (String literal : new String[] { "true", "false", "null" })
			if (s.startsWith(literal, i)) {
				i += literal.length();
				return literal.equals("null") ? null : Boolean.valueOf(literal);
			}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		return Double.valueOf(s.substring(start, i));
	}

	private String string() {
		i++;
		StringBuilder result = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"')
				return result.toString();
			if (c != '\\') {
				result.append(c);
				continue;
			}
			char e = s.charAt(i++);
			switch (e) {
				case 'n': result.append('\n'); break;
				case 't': result.append('\t'); break;
				case 'r': result.append('\r'); break;
				case 'b': result.append('\b'); break;
				case 'f': result.append('\f'); break;
				case 'u': result.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: result.append(e);
			}
		}
	}

	private void skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value == null || value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// Whole numbers below 1e15 are written without a fraction, so 30.0 comes out as 30,
			// while 2.5 keeps the Number's own text.
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				out.append((long) d);
			else
				out.append(value);
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					out.append(',');
				first = false;
				write(String.valueOf(entry.getKey()), out);
				out.append(':');
				write(entry.getValue(), out);
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first)
					out.append(',');
				first = false;
				write(item, out);
			}
			out.append(']');
		} else {
			String text = value.toString();
			out.append('"');
			for (int k = 0; k < text.length(); k++) {
				char c = text.charAt(k);
				if (c == '"' || c == '\\')
					out.append('\\').append(c);
				else if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
			out.append('"');
		}
	}
}
