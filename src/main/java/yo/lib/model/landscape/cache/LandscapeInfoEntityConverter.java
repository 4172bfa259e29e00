/*
 * Room converter between an OrientationInfo and json text; only info.transform is written and
 * read.
 */
package yo.lib.model.landscape.cache;

import androidx.room.TypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;

/**
 * Stores an orientation's view transform as json: {"transform": {"scale", "panX", "panY"}}, with no
 * "transform" when the user kept the default view.
 */
public class LandscapeInfoEntityConverter {
	@TypeConverter
	public static String stringFromOrientationInfo(LandscapeViewInfo.OrientationInfo info) {
		// Null maps to a null column, while the reverse direction turns a null column into a new,
		// empty info.
		if (info == null) return null;
		JSONObject json = new JSONObject();
		try {
			LandscapeTransform transform = info.transform;
			if (transform != null) {
				JSONObject t = new JSONObject();
				// Floats go in as doubles. org.json rejects NaN and infinities with a
				// JSONException, which is rethrown unchecked.
				t.put("scale", (double) transform.scale);
				t.put("panX", (double) transform.pan.getX());
				t.put("panY", (double) transform.pan.getY());
				json.put("transform", t);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	@TypeConverter
	public static LandscapeViewInfo.OrientationInfo orientationInfoFromString(String text) {
		LandscapeViewInfo.OrientationInfo info = new LandscapeViewInfo.OrientationInfo();
		if (text == null) return info;
		try {
			JSONObject json = new JSONObject(text);
			// A missing transform leaves the info's transform as its constructor set it. A
			// transform without scale, panX or panY makes getDouble throw, and the error reports
			// the whole text.
			JSONObject t = json.optJSONObject("transform");
			if (t != null) {
				LandscapeTransform transform = new LandscapeTransform();
				transform.scale = (float) t.getDouble("scale");
				transform.pan.setX((float) t.getDouble("panX"));
				transform.pan.setY((float) t.getDouble("panY"));
				info.transform = transform;
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("orientation info broken: " + text, e);
		}
		return info;
	}
}
