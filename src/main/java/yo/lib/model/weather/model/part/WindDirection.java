/*
 * YoNumber with a variable flag, which is written only when true, and interpolation that goes
 * round the 0..360 degree circle.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Direction the wind blows from, degrees clockwise from north; variable is set when it keeps
 * changing.
 */
public class WindDirection extends YoNumber {
	public boolean variable;

	@Override
	public void clear() {
		super.clear();
		variable = false;
	}

	public void setContent(WindDirection d) {
		setNumber(d);
		variable = d.variable;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		variable = JsonUtil.getBoolean(json, "variable", false);
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		if (variable) JsonUtil.putBoolean(result, "variable", true);
		return result;
	}

	/**
	 * Turns the shorter way round the compass: from 350 towards 10 passes north.
	 */
	@Override
	public void interpolate(YoNumber n, float f) {
		float a = value;
		float b = n.value;
		if (Float.isNaN(a) || Float.isNaN(b)) {
			// If either side is unknown, the base leaves the value unchanged.
			super.interpolate(n, f);
			return;
		}
		// The difference is wrapped into -180..180 so the turn goes the short way: a=350 and b=10
		// give d=20, and f 0.5 gives 360, which wraps to 0. For inputs in 0..360 the result stays
		// in 0 up to but not including 360.
		float d = b - a;
		if (d > 180) d -= 360;
		if (d < -180) d += 360;
		float result = a + d * f;
		if (result < 0) result += 360;
		if (result >= 360) result -= 360;
		value = result;
	}
}
