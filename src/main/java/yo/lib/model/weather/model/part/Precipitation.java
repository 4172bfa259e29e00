/*
 * Holds the precipitation part of a weather reading: mode, probability, intensity, rate, daily
 * total and a nested snow part. These are read from and written to JSON and copied field by field
 * from another instance. The float fields use NaN for a missing value, which toString skips.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.Utils;

import yo.lib.model.yodata.YoDataEntity;

public class Precipitation extends YoDataEntity{
	public String mode;
	public float probability;
	public String intensity;
	public float rate;
	public float dailyTotal;
	public Snow snow = new Snow();

	@Override
	public void clear() {
		super.clear();
		this.mode = null;
		this.probability = Float.NaN;
		this.intensity =  null;
		this.rate = Float.NaN;
		this.dailyTotal = Float.NaN;
		snow.clear();
	}

	/**
	 * Copies every field from p, and the snow part through its own setContent.
	 */
	public void setContent(Precipitation p) {
		super.setDataEntity(p);
		this.mode = p.mode;
		this.probability = p.probability;
		this.intensity = p.intensity;
		this.rate = p.rate;
		this.dailyTotal = p.dailyTotal;
		snow.setContent(p.snow);
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		// A null JSON leaves mode and intensity null; the snow part is given null when the snow
		// key is absent.
		this.mode = json != null ? JsonUtil.getString(json, "mode") : null;
		this.probability = JsonUtil.getFloat(json, "probability");
		this.intensity = json != null ? JsonUtil.getString(json, "intensity") : null;
		this.rate = JsonUtil.getFloat(json, "rate");
		this.dailyTotal = JsonUtil.getFloat(json, "daily_total");
		this.snow.reflectJson(JsonUtil.getObject(json, "snow", false));
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		JsonUtil.putValue(result, "mode", this.mode);
		JsonUtil.put(result, "probability", this.probability);
		JsonUtil.putValue(result, "intensity", this.intensity);
		JsonUtil.put(result, "rate", this.rate);
		JsonUtil.put(result, "daily_total", this.dailyTotal);
		JsonUtil.put(result, "snow", this.snow.toJson());
		return result;
	}

	/**
	 * True for any mode other than null and "no", so a mode not listed below still counts here
	 * while isPrecipitation returns false for it.
	 */
	public boolean have(){
		return this.mode != null && !Utils.areEqual(this.mode, "no");
	}

	public boolean isRain(){
		return Utils.areEqual(this.mode, "rain");
	}
	public boolean isSnow(){
		return Utils.areEqual(this.mode, "snow");
	}
	public boolean isHail(){
		return Utils.areEqual(this.mode, "hail");
	}

	/**
	 * Only rain, snow and hail count; a null mode gives false.
	 */
	public boolean isPrecipitation(){
		return this.isRain() || this.isSnow() || this.isHail();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("mode  ");
		builder.append(this.mode);
		builder.append("\n");
		if (!Float.isNaN(this.probability)) {
			builder.append("probability  ");
			builder.append(this.probability);
			builder.append("\n");
		}
		if (this.intensity != null) {
			builder.append("intensity  ");
			builder.append(this.intensity);
			builder.append("\n");
		}
		if (!Float.isNaN(this.rate)) {
			builder.append("rate  ");
			builder.append(this.rate);
			builder.append("\n");
		}
		if (!Float.isNaN(this.dailyTotal)) {
			builder.append("dailyTotal  ");
			builder.append(this.dailyTotal);
			builder.append("\n");
		}
		if (this.snow.isProvided()) {
			builder.append("snow  ");
			builder.append(this.snow.toString());
		}
		return builder.toString();
	}
}
