/*
 * Holds one nullable text value on top of the YoDataEntity base; clear(), reflectJson() and
 * toJson() each call the super method first, so the base fields and the value always change
 * together.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A text value of the weather ({"value": "overcast"}); null when unknown.
 */
public class YoString extends YoDataEntity {
	public String value;

	@Override
	public void clear() {
		super.clear();
		value = null;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setString(YoString s) {
		setDataEntity(s);
		value = s.value;
	}

	@Override
	public boolean isProvided() {
		// Provided only when the base has no error and a text is present.
		return error == null && value != null;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		value = JsonUtil.getString(json, "value");
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		// A null value leaves the key out of the JSON.
		if (value != null) JsonUtil.putString(json, "value", value);
		return json;
	}

	@Override
	public String toString() {
		// Returns null when there is neither an error nor a value.
		return error != null ? "error=" + error : value;
	}
}
