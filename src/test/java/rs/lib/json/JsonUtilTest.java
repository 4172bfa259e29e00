/*
 * Tests the JsonUtil helpers: reading values by slash-separated paths with defaults, writing
 * through paths that are created on demand, removing keys with null or NaN, parsing and
 * normalizing text nodes. The tests work on plain org.json objects.
 */
package rs.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilTest {

	@Test
	public void pathsReadNestedValuesAndMissingOnesGiveDefaults() throws Exception {
		JSONObject json = new JSONObject("{\"sky\":{\"clouds\":{\"value\":\"overcast\"}},"
				+ "\"latitude\":\"51.75\",\"v\":\"5\",\"auto\":\"true\",\"none\":null,\"list\":[1]}");
		assertEquals("overcast", JsonUtil.getString(json, "sky/clouds/value"));
		// The string "51.75" reads as a float and "5" as an int, so numeric strings are converted.
		assertEquals(51.75f, JsonUtil.getFloat(json, "latitude"), 0f);
		assertEquals(5, JsonUtil.getInt(json, "v"));
		assertTrue(JsonUtil.getBoolean(json, "auto", false));
		// A JSON null reads as a null string.
		assertNull(JsonUtil.getString(json, "none"));
		assertNull(JsonUtil.getString(json, "sky/rain/value"));
		// A missing float reads as NaN.
		assertTrue(Float.isNaN(JsonUtil.getFloat(json, "longitude")));
		assertEquals(7, JsonUtil.getInt(null, "v", 7));
		// A null object gives the default passed in.
		assertEquals("x", JsonUtil.getString(null, "v", "x"));
		// a value of another kind than asked for reads as missing
		assertNull(JsonUtil.getJson(json, "latitude"));
		assertNull(JsonUtil.getArray(json, "sky"));
		// "sky" is an object, so getBoolean returns the given default, true.
		assertTrue(JsonUtil.getBoolean(json, "sky", true));
		assertEquals(1, JsonUtil.getArray(json, "list").length());
	}

	@Test
	public void writingCreatesThePathAndNullOrNaNRemovesTheKey() throws Exception {
		JSONObject json = new JSONObject();
		// With true, the missing "a" and "b" objects are created and the inner one is returned.
		JSONObject b = JsonUtil.getJson(json, "a/b", true);
		assertSame(b, json.getJSONObject("a").getJSONObject("b"));
		assertNull(JsonUtil.getJson(json, "a/c"));
		// Without the create flag, reading a missing path adds no key.
		assertFalse(json.getJSONObject("a").has("c"));
		JsonUtil.put(json, "a/b/rate", 1.5f);
		assertEquals(1.5f, JsonUtil.getFloat(json, "a/b/rate"), 0f);
		JsonUtil.put(json, "a/b/rate", Float.NaN);
		// Putting NaN removes the key rather than storing it.
		assertFalse(b.has("rate"));
		JsonUtil.setString(json, "name", "Oxford");
		JsonUtil.setString(json, "name", null);
		// Setting a null string removes the key.
		assertFalse(json.has("name"));
		JSONArray list = JsonUtil.getArray(json, "list", true);
		list.put(3);
		// A second call finds the array already there and returns that same instance.
		assertSame(list, JsonUtil.getArray(json, "list", true));
		JsonUtil.remove(json, "a/b");
		// The output is compact and keeps "a" even though it is now empty.
		assertEquals("{\"a\":{},\"list\":[3]}", JsonUtil.toJsonString(json));
	}

	@Test
	public void badTextIsRefusedAndTextNodesAreNormalized() throws Exception {
		assertNull(JsonUtil.parseJson("{\"name\": "));
		// A top-level array is refused by parseJson just like broken text.
		assertNull(JsonUtil.parseJson("[1, 2]"));
		try {
			JsonUtil.readJsonStream(new ByteArrayInputStream("{\"a\": [1,".getBytes("UTF-8")));
			fail();
		}
		catch (Exception e) {
			// The stream reader throws a JSONException instead of returning null.
			assertTrue(e instanceof JSONException);
		}
		JSONObject json = new JSONObject("{\"name\":{\"$t\":\"Oxford\"},\"error\":{\"id\":\"x\",\"text\":{\"$t\":\"Bad\"}}}");
		// Replaces each object of the form {"$t": text} with its text, nested ones too, leaving
		// other keys as they are.
		JsonUtil.normalize(json);
		assertEquals("Oxford", json.getString("name"));
		assertEquals("Bad", JsonUtil.getString(json, "error/text"));
		assertEquals("x", JsonUtil.getString(json, "error/id"));
	}
}
