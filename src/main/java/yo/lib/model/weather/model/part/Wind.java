/*
 * Groups speed, gusts and direction under one JSON node, with the sub-nodes "speed", "gusts" and
 * "direction". Each operation runs on the base entity first and then on each part, so a missing
 * sub-node clears only that part. The part objects are kept for the life of the Wind; setContent
 * copies into them rather than replacing them, so references held elsewhere stay current.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

public class Wind extends YoDataEntity {
	public WindSpeed speed = new WindSpeed();
	public YoNumber gustsSpeed = new YoNumber();
	public WindDirection direction = new WindDirection();

	@Override
	public void clear() {
		super.clear();
		speed.clear();
		gustsSpeed.clear();
		direction.clear();
	}

	public void setContent(Wind w) {
		setDataEntity(w);
		speed.setContent(w.speed);
		gustsSpeed.setNumber(w.gustsSpeed);
		direction.setContent(w.direction);
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		speed.reflectJson(JsonUtil.getObject(json, "speed", false));
		gustsSpeed.reflectJson(JsonUtil.getObject(json, "gusts", false));
		direction.reflectJson(JsonUtil.getObject(json, "direction", false));
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		JsonUtil.put(result, "speed", speed.toJson());
		JsonUtil.put(result, "gusts", gustsSpeed.toJson());
		JsonUtil.put(result, "direction", direction.toJson());
		return result;
	}

	@Override
	public String toString() {
		return "speed=" + speed.getValue() + (speed.calm ? " calm" : "") + ", gusts=" + gustsSpeed.getValue() + ", direction=" + direction.getValue() + (direction.variable ? " variable" : "");
	}
}
