/*
 * isProvided ignores the read flag and needs only a valid time and no error, so a time set in code
 * counts. The value is parsed with DateUtil.parseDateAlt and written with DateUtil.formatDate; an
 * invalid time is left out of the node.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;

/**
 * A GMT time of the weather ({"value": "yyyy-MM-ddTHH:mm:ss"}); DateUtil.INVALID_TIME when unknown.
 */
public class YoDate extends YoDataEntity {
	public long value = DateUtil.INVALID_TIME;

	@Override
	public void clear() {
		super.clear();
		value = DateUtil.INVALID_TIME;
	}

	@Override
	public boolean isProvided() {
		return error == null && !DateUtil.isInvalid(value);
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		value = DateUtil.parseDateAlt(JsonUtil.getString(json, "value"));
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		if (!DateUtil.isInvalid(value)) JsonUtil.putString(json, "value", DateUtil.formatDate(value));
		return json;
	}
}
