/*
 * Pairs a text with the JSON key it is written under; toJson() builds a fresh object holding just
 * that one entry.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * One named text value, written as {name: value}, e.g. {"id": "yrno"}.
 */
public class YoValue {
	public final String value;
	public final String name;

	public YoValue(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, name, value);
		return json;
	}
}
