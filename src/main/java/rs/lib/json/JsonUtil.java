/*
 * Walks slash-separated paths through nested JSONObjects with parent() and leaf(), then reads or
 * writes the last key. parent() and child() create missing objects when asked, and every write
 * goes through putRaw(), which drops non-finite numbers. The many differently named getters and
 * setters route to a few cores: getValue(), getJson(), getArray(), the typed getters and put().
 * Further helpers flatten XML-style text objects, format and parse text, and read or write JSON
 * through asset files and streams.
 */
package rs.lib.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;

/**
 * Null-safe helpers over org.json. A key may be a path: "sky/clouds" walks the nested objects.
 * Reading from a null object or a missing key gives the default (null, false, 0, NaN for floats);
 * the create variants add the missing objects on the way. Writing a null, NaN or infinite value
 * removes the key, so it reads back as missing.
 */
public class JsonUtil {

	private static JSONObject parent(JSONObject json, String path, boolean create) {
		int i;
		// Every segment but the last is followed: "sky/clouds/count" goes through sky and clouds
		// and returns the clouds object, for which leaf() gives "count". A path without a slash
		// returns json itself. A missing segment ends the walk with null unless create is set.
		while (json != null && (i = path.indexOf('/')) != -1) {
			json = child(json, path.substring(0, i), create);
			path = path.substring(i + 1);
		}
		return json;
	}

	private static String leaf(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static JSONObject child(JSONObject json, String key, boolean create) {
		Object value = json.opt(key);
		if (value instanceof JSONObject) return (JSONObject) value;
		// With create, a key whose value is not an object, such as a string, is overwritten by the
		// new empty object.
		if (!create) return null;
		JSONObject result = new JSONObject();
		putRaw(json, key, result);
		return result;
	}

	private static void putRaw(JSONObject json, String key, Object value) {
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// A non-finite number becomes null, and org.json removes a key that is put with null,
			// so the key disappears.
			if (Double.isNaN(d) || Double.isInfinite(d)) value = null;
		}
		try {
			json.put(key, value);
		}
		catch (JSONException e) {
			throw new IllegalArgumentException("key=" + key, e);
		}
	}

	public static Object getValue(JSONObject json, String path) {
		json = parent(json, path, false);
		if (json == null) return null;
		Object value = json.opt(leaf(path));
		// JSONObject.NULL, an explicit null in the text, is reported as null, so the string
		// getters give their default for it.
		return value == JSONObject.NULL ? null : value;
	}

	public static Object getRaw(JSONObject json, String path) {
		return getValue(json, path);
	}

	public static JSONObject getJson(JSONObject json, String path, boolean create) {
		json = parent(json, path, create);
		return json == null ? null : child(json, leaf(path), create);
	}

	public static JSONObject getJson(JSONObject json, String path) {
		return getJson(json, path, false);
	}

	public static Object getChild(JSONObject json, String path, boolean create) {
		return getJson(json, path, create);
	}

	public static JSONObject getObject(JSONObject json, String path, boolean create) {
		return getJson(json, path, create);
	}

	public static JSONObject getObject(JSONObject json, String path) {
		return getJson(json, path, false);
	}

	public static JSONObject findJson(JSONObject json, String path, boolean create) {
		return getJson(json, path, create);
	}

	public static JSONObject getJsonObject(JSONObject json, String path) {
		return getJson(json, path, false);
	}

	public static JSONObject getJsonOrNull(JSONObject json, String path) {
		return getJson(json, path, false);
	}

	public static JSONObject optObject(JSONObject json, String path) {
		return getJson(json, path, false);
	}

	public static JSONObject requireJson(JSONObject json, String path) {
		// Creates every missing object on the path, so the result is null only when json is null.
		return getJson(json, path, true);
	}

	public static JSONObject getOrCreateObject(JSONObject json, String path, boolean create) {
		return getJson(json, path, create);
	}

	public static JSONObject getOrCreateObject(JSONObject json, String path) {
		return getJson(json, path, true);
	}

	public static JSONObject getOrCreateJsonObject(JSONObject json, String path, boolean create) {
		return getJson(json, path, create);
	}

	public static JSONObject getOrCreateJsonObject(JSONObject json, String path) {
		return getJson(json, path, true);
	}

	/**
	 * Works like getJson(), but the leaf must hold an array. With create, a missing or non-array
	 * value is replaced by an empty array.
	 */
	public static JSONArray getArray(JSONObject json, String path, boolean create) {
		json = parent(json, path, create);
		if (json == null) return null;
		Object value = json.opt(leaf(path));
		if (value instanceof JSONArray) return (JSONArray) value;
		if (!create) return null;
		JSONArray result = new JSONArray();
		putRaw(json, leaf(path), result);
		return result;
	}

	public static JSONArray getArray(JSONObject json, String path) {
		return getArray(json, path, false);
	}

	public static JSONArray findJsonArray(JSONObject json, String path, boolean create) {
		return getArray(json, path, create);
	}

	public static JSONArray getJsonArray(JSONObject json, String path) {
		return getArray(json, path, false);
	}

	public static JSONArray getOrCreateJsonArray(JSONObject json, String path, boolean create) {
		return getArray(json, path, create);
	}

	/**
	 * An array stays as it is; any other value becomes a one-element array.
	 */
	public static JSONArray toJsonArray(Object value) {
		if (value instanceof JSONArray) return (JSONArray) value;
		return new JSONArray().put(value);
	}

	public static String getString(JSONObject json, String path, String defaultValue) {
		Object value = getValue(json, path);
		// A non-string value is given as its toString(), so the number 5 reads as "5".
		return value == null ? defaultValue : value.toString();
	}

	public static String getString(JSONObject json, String path) {
		return getString(json, path, null);
	}

	public static String getAttribute(JSONObject json, String path) {
		return getString(json, path, null);
	}

	/**
	 * true/false and the strings "true"/"false" are read; anything else gives the default.
	 */
	public static boolean getBoolean(JSONObject json, String path, boolean defaultValue) {
		json = parent(json, path, false);
		return json == null ? defaultValue : json.optBoolean(leaf(path), defaultValue);
	}

	public static boolean getBoolean(JSONObject json, String path) {
		return getBoolean(json, path, false);
	}

	/**
	 * Numbers and numeric strings are read, so "5" gives 5.
	 */
	public static int getInt(JSONObject json, String path, int defaultValue) {
		json = parent(json, path, false);
		return json == null ? defaultValue : json.optInt(leaf(path), defaultValue);
	}

	public static int getInt(JSONObject json, String path) {
		return getInt(json, path, 0);
	}

	public static long getLong(JSONObject json, String path, long defaultValue) {
		json = parent(json, path, false);
		return json == null ? defaultValue : json.optLong(leaf(path), defaultValue);
	}

	public static float getFloat(JSONObject json, String path, float defaultValue) {
		json = parent(json, path, false);
		// The default is widened to double for optDouble and the result narrowed back to float, so
		// a missing key in getFloat(json, path) yields NaN.
		return json == null ? defaultValue : (float) json.optDouble(leaf(path), defaultValue);
	}

	public static float getFloat(JSONObject json, String path) {
		return getFloat(json, path, Float.NaN);
	}

	public static void put(JSONObject json, String path, Object value) {
		// Missing objects along the path are created before the leaf is written.
		putRaw(parent(json, path, true), leaf(path), value);
	}

	public static void putValue(JSONObject json, String path, Object value) {
		put(json, path, value);
	}

	public static void putString(JSONObject json, String path, String value) {
		put(json, path, value);
	}

	public static void setString(JSONObject json, String path, String value) {
		put(json, path, value);
	}

	public static void setAttribute(JSONObject json, String path, String value) {
		put(json, path, value);
	}

	public static void putBoolean(JSONObject json, String path, boolean value) {
		put(json, path, value);
	}

	public static void setBoolean(JSONObject json, String path, boolean value) {
		put(json, path, value);
	}

	public static void putInt(JSONObject json, String path, int value) {
		put(json, path, value);
	}

	public static void putLong(JSONObject json, String path, long value) {
		put(json, path, value);
	}

	public static void setLong(JSONObject json, String path, long value) {
		put(json, path, value);
	}

	public static void setDouble(JSONObject json, String path, double value) {
		put(json, path, value);
	}

	public static void putObject(JSONObject json, String path, JSONObject value) {
		put(json, path, value);
	}

	public static void putJsonArray(JSONObject json, String path, JSONArray value) {
		put(json, path, value);
	}

	public static void remove(JSONObject json, String path) {
		json = parent(json, path, false);
		// Removing a key that is absent, or one under a path that does not exist, changes nothing.
		if (json != null) json.remove(leaf(path));
	}

	public static void removeKey(JSONObject json, String path) {
		remove(json, path);
	}

	/**
	 * Replaces every {"$t": text} object (the text of a converted XML element) by its text, at any
	 * depth.
	 */
	public static void normalize(JSONObject json) {
		Iterator<String> it = json.keys();
		ArrayList<String> keys = new ArrayList<>();
		while (it.hasNext()) keys.add(it.next());
		for (String key : keys) {
			Object value = json.opt(key);
			if (value instanceof JSONArray) normalizeArray((JSONArray) value);
			// An array is handed to normalizeArray() and then skipped, since it is not an object.
			if (!(value instanceof JSONObject)) continue;
			JSONObject child = (JSONObject) value;
			// Only an object whose single key is $t is replaced, so {"name": {"$t": "rain"}}
			// becomes {"name": "rain"}. An object such as {"$t": "rain", "lang": "en"} is
			// descended into and left as it is.
			if (child.length() == 1 && child.has("$t")) putRaw(json, key, child.opt("$t"));
			else normalize(child);
		}
	}

	private static void normalizeArray(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			Object value = array.opt(i);
			if (value instanceof JSONArray) normalizeArray((JSONArray) value);
			if (!(value instanceof JSONObject)) continue;
			JSONObject child = (JSONObject) value;
			if (child.length() == 1 && child.has("$t")) {
				try {
					array.put(i, child.opt("$t"));
				}
				catch (JSONException e) {
					throw new IllegalArgumentException("index=" + i, e);
				}
			}
			else normalize(child);
		}
	}

	public static String toJsonString(JSONObject json) {
		// String.valueOf gives "null" for a null object instead of throwing.
		return String.valueOf(json);
	}

	/**
	 * Indented by two spaces per level.
	 */
	public static String formatJson(JSONObject json) {
		try {
			return json.toString(2);
		}
		catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns null, after logging, when the text is not a JSON object.
	 */
	public static JSONObject parseJson(String text) {
		try {
			return new JSONObject(text);
		}
		catch (JSONException e) {
			DebugLog.logSevere("JsonUtil.parseJson(), " + e);
			return null;
		}
	}

	/**
	 * Reads a JSON object from an app asset.
	 */
	public static JSONObject readJson(String assetPath) throws IOException, JSONException {
		InputStream in = SystemContext.getInstance().getAssets().open(assetPath);
		try {
			// The stream is closed in finally, whether parsing succeeds or throws.
			return new JSONObject(readText(in));
		}
		finally {
			in.close();
		}
	}

	public static JSONObject loadAssetJson(String assetPath) throws IOException, JSONException {
		return readJson(assetPath);
	}

	/**
	 * Reads the stream to its end and parses it, leaving the stream open. IOException and
	 * JSONException are thrown undeclared.
	 */
	public static JSONObject readJsonStream(InputStream in) {
		try {
			return new JSONObject(readText(in));
		}
		catch (IOException | JSONException e) {
			// sneakyThrow never returns. The throw here only tells the compiler that the method
			// ends, and the checked exception reaches the caller as it is.
			throw JsonUtil.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * Writes the object as UTF-8 text, leaving the stream open. IOException is thrown undeclared.
	 */
	public static void writeJsonStream(OutputStream out, JSONObject json) {
		try {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		catch (IOException e) {
			throw JsonUtil.<RuntimeException>sneakyThrow(e);
		}
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		// All bytes are collected before decoding, so a multi-byte UTF-8 character split across
		// two 8192-byte reads decodes correctly.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneakyThrow(Throwable e) throws E {
		// E is inferred as RuntimeException at the call sites, so no checked exception needs
		// declaring. The cast is erased at run time, and the original exception is thrown
		// unchanged.
		throw (E) e;
	}
}
