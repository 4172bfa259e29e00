/*
 * YoNumber with a calm flag stored beside the value in the same node. The flag defaults to false,
 * is written only when true, is reset by clear and is copied by setContent. calm and the number
 * are set independently, so a calm reading may still carry a value.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Wind speed in m/s; calm is set when the provider reports no wind at all.
 */
public class WindSpeed extends YoNumber {
	public boolean calm;

	@Override
	public void clear() {
		super.clear();
		calm = false;
	}

	public void setContent(WindSpeed s) {
		setNumber(s);
		calm = s.calm;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		calm = JsonUtil.getBoolean(json, "calm", false);
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		if (calm) JsonUtil.putBoolean(result, "calm", true);
		return result;
	}
}
