/*
 * Float value beside the base error and read state, with NaN meaning unknown. isProvided needs no
 * error and a number but no read, so a value set in code counts. toJson leaves NaN out, so reading
 * the node back gives NaN again.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A number of the weather ({"value": 12.5}); NaN when unknown.
 */
public class YoNumber extends YoDataEntity {
	public float value = Float.NaN;

	@Override
	public void clear() {
		super.clear();
		value = Float.NaN;
	}

	public float getValue() {
		return value;
	}

	public boolean isNan() {
		return Float.isNaN(value);
	}

	public void setNumber(YoNumber n) {
		setDataEntity(n);
		value = n.value;
	}

	@Override
	public boolean isProvided() {
		return error == null && !Float.isNaN(value);
	}

	/**
	 * Moves the value the part f (0..1) of the way toward n's value; unknown values stay as they are.
	 */
	public void interpolate(YoNumber n, float f) {
		if (Float.isNaN(value) || Float.isNaN(n.value)) return;
		// For example, 10 toward 20 with f 0.25 gives 12.5; f outside 0..1 extrapolates past
		// either end.
		value = value + (n.value - value) * f;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		value = JsonUtil.getFloat(json, "value");
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		if (!Float.isNaN(value)) JsonUtil.put(json, "value", value);
		return json;
	}

	@Override
	public String toString() {
		return error != null ? "error=" + error : Float.toString(value);
	}
}
