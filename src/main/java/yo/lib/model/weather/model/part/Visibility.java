/*
 * Holds either a finite distance or the unlimited flag, never both: setUnlimited(true) clears the
 * distance and setDistance clears the flag. isProvided looks only at these two fields, so a value
 * set in code counts even without a JSON read. The JSON uses one "value" key for both forms,
 * either a number or the unlimited token.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.Utils;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoDataEntity;

/**
 * Visibility as the provider gave it: a distance in meters, or "unlimited".
 */
public class Visibility extends YoDataEntity {
	public float distance = Float.NaN;
	private boolean myIsUnlimited;

	@Override
	public void clear() {
		super.clear();
		distance = Float.NaN;
		myIsUnlimited = false;
	}

	public void setContent(Visibility v) {
		setDataEntity(v);
		distance = v.distance;
		myIsUnlimited = v.myIsUnlimited;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		String value = JsonUtil.getString(json, "value");
		// The key is read as a string first; on the unlimited token distance stays NaN, and
		// otherwise the same key is read as a float.
		myIsUnlimited = Utils.areEqual(value, Cwf.VISIBILITY_UNLIMITED);
		distance = myIsUnlimited ? Float.NaN : JsonUtil.getFloat(json, "value");
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		if (myIsUnlimited) JsonUtil.putValue(result, "value", Cwf.VISIBILITY_UNLIMITED);
		else JsonUtil.put(result, "value", distance);
		return result;
	}

	@Override
	public boolean isProvided() {
		return myIsUnlimited || !Float.isNaN(distance);
	}

	public boolean isUnlimited() {
		return myIsUnlimited;
	}

	public void setUnlimited(boolean value) {
		myIsUnlimited = value;
		// With false, distance is left as it is, so a NaN distance then means not provided.
		if (value) distance = Float.NaN;
	}

	public void setDistance(float value) {
		distance = value;
		myIsUnlimited = false;
	}

	@Override
	public String toString() {
		return myIsUnlimited ? Cwf.VISIBILITY_UNLIMITED : distance + " m";
	}
}
