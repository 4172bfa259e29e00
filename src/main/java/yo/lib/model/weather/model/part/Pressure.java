/*
 * Extends YoNumber with two floats kept beside the station value in the same JSON node, under
 * "sea" and "trend". clear, copy, read and write each call the base first and then handle the
 * extras; interpolate blends valueSea the same way the base blends value.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Air pressure in hPa: value at the station, valueSea reduced to sea level, and trend, the change
 * in hPa per hour (positive when rising).
 */
public class Pressure extends YoNumber {
	public float valueSea = Float.NaN;
	public float trend = Float.NaN;

	@Override
	public void clear() {
		super.clear();
		valueSea = Float.NaN;
		trend = Float.NaN;
	}

	public void setContent(Pressure p) {
		setNumber(p);
		valueSea = p.valueSea;
		trend = p.trend;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		valueSea = JsonUtil.getFloat(json, "sea");
		trend = JsonUtil.getFloat(json, "trend");
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		JsonUtil.put(result, "sea", valueSea);
		JsonUtil.put(result, "trend", trend);
		return result;
	}

	@Override
	public void interpolate(YoNumber n, float f) {
		super.interpolate(n, f);
		// trend keeps this side's value. valueSea is blended only when both sides know it, e.g.
		// 1010 toward 1020 at f 0.3 gives 1013.
		if (n instanceof Pressure) {
			float b = ((Pressure) n).valueSea;
			if (!Float.isNaN(valueSea) && !Float.isNaN(b)) valueSea = valueSea + (b - valueSea) * f;
		}
	}
}
