/*
 * Holds a view's depth map parameters as one JSON object; readJson() replaces the stored object
 * with the given one.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

/**
 * The "depthMap" of a photo view: a depth image (depth_map.jpg) comes with the photo, and its
 * parameters are handed to the photo's sprite as they are.
 */
public class DepthInfo {
	private JSONObject myJson = new JSONObject();

	public void readJson(JSONObject json) {
		myJson = json;
	}
}
