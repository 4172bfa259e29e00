/*
 * Holds a photo view's parallax settings, all at their defaults until readJson() overwrites every
 * field from one JSON object. Keys absent there fall back to the same defaults, so a second read
 * also resets anything the first one set.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

import rs.lib.display.Point2;
import rs.lib.json.JsonUtil;

/**
 * The "parallaxMap" of a photo view: how the parallax map moves the photo. quality -1 and focus
 * NaN mean not given; radiusFactor is one number for both axes or an object with x and y.
 */
public class ParallaxInfo {
	/**
	 * Turns per second of the photo's own parallax animation.
	 */
	public static final float SPEED_RPS = 0.05f;

	private int myQuality = -1;
	private float myFocus = Float.NaN;
	private Point2 myRadiusFactor = new Point2(1, 1);
	private float mySpeedRps = SPEED_RPS;

	public void readJson(JSONObject json) {
		myQuality = JsonUtil.getInt(json, "quality", -1);
		myFocus = JsonUtil.getFloat(json, "focus", Float.NaN);
		// An object value gives separate x and y factors. Otherwise the key is read as one number
		// for both axes: "radiusFactor": 1.5 gives (1.5, 1.5), and a missing key gives (1, 1).
		JSONObject radius = json.optJSONObject("radiusFactor");
		if (radius != null) {
			myRadiusFactor = new Point2(JsonUtil.getFloat(radius, "x", 1), JsonUtil.getFloat(radius, "y", 1));
		}
		else {
			float factor = JsonUtil.getFloat(json, "radiusFactor", 1);
			myRadiusFactor = new Point2(factor, factor);
		}
		mySpeedRps = JsonUtil.getFloat(json, "speedRps", SPEED_RPS);
	}

	public int getQuality() {
		return myQuality;
	}

	public float getFocus() {
		return myFocus;
	}

	public Point2 getRadiusFactor() {
		return myRadiusFactor;
	}

	public float getSpeedRps() {
		return mySpeedRps;
	}
}
