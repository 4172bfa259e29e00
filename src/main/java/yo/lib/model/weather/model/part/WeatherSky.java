/*
 * Holds the sky part of a weather reading and blends two cloud states. JSON reading fills
 * description, clouds, precipitation, mist and thunderstorm. cloudsNext and the transition phase
 * are neither read nor written as JSON and change only through setContent, clear and the setter.
 * The phase weighs the current clouds against cloudsNext in the overcast, closest-mode and
 * per-mode queries.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.core.text.TextIndenter;
import rs.lib.json.JsonUtil;
import rs.lib.util.Utils;

import yo.lib.model.yodata.YoDataEntity;

public final class WeatherSky extends YoDataEntity {
	public SkyDescription description = new SkyDescription();
	public Clouds clouds = new Clouds();
	public transient Clouds cloudsNext = new Clouds();
	public Precipitation precipitation = new Precipitation();
	public Mist mist = new Mist();
	public Thunderstorm thunderstorm = new Thunderstorm();
	/**
	 * Weight of cloudsNext against clouds, where 0 means only the current clouds count; the
	 * queries below read it this way.
	 */
	private float myCloudsTransitionPhase = 0;

	public void clear(){
		super.clear();
		this.description.clear();
		this.clouds.clear();
		this.cloudsNext.clear();
		this.myCloudsTransitionPhase = 0;
		this.precipitation.clear();
		this.mist.clear();
		this.thunderstorm.clear();
	}

	public void setContent(WeatherSky s){
		// Only the error of the base entity is reset here, and no base copy method is called;
		// every part is copied, cloudsNext and the phase included.
		this.error = null;
		this.description.setContent(s.description);
		this.clouds.setString(s.clouds);
		this.cloudsNext.setString(s.cloudsNext);
		this.setCloudsTransitionPhase(s.getCloudsTransitionPhase());
		this.precipitation.setContent(s.precipitation);
		this.mist.setContent(s.mist);
		this.thunderstorm.setContent(s.thunderstorm);
	}

	@Override
	public void reflectJson(JSONObject json){
		super.reflectJson(json);
		this.description.reflectJson(JsonUtil.getObject(json, "description", false));
		this.clouds.reflectJson(JsonUtil.getObject(json, "clouds", false));
		// A clouds value of "2" fails the whole read with an exception.
		if (Utils.areEqual("2", this.clouds.getValue())) {
			throw new RuntimeException("unexpected clouds value, value=" + this.clouds.getValue());
		}
		this.precipitation.reflectJson(JsonUtil.getObject(json, "precipitation", false));
		this.mist.reflectJson(JsonUtil.getObject(json, "mist", false));
		this.thunderstorm.reflectJson(JsonUtil.getObject(json, "thunderstorm", false));
		//Thunderstorm forces overcast clouds
		if (this.thunderstorm.have()) {
			this.clouds.setValue("overcast");
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		JsonUtil.put(result, "description", this.description.toJson());
		JsonUtil.put(result, "clouds", this.clouds.toJson());
		JsonUtil.put(result, "precipitation", this.precipitation.toJson());
		JsonUtil.put(result, "mist", this.mist.toJson());
		JsonUtil.put(result, "thunderstorm", this.thunderstorm.toJson());
		return result;
	}

	/**
	 * Looks only at the current clouds, not at cloudsNext or the phase.
	 */
	public boolean isOvercast() {
		return Utils.areEqual(this.clouds.getValue(), "overcast");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (this.description.isProvided()) {
			builder.append("description  ");
			builder.append(this.description);
			builder.append("\n");
		}
		if (this.clouds.isProvided()) {
			builder.append("clouds  ");
			builder.append(this.clouds);
			builder.append("\n");
		}
		if (this.precipitation.isProvided()) {
			builder.append("precipitation \n");
			builder.append(TextIndenter.instance.indent(this.precipitation.toString()));
			builder.append("\n");
		}
		if (this.mist.isProvided()) {
			builder.append("mist  ");
			builder.append(this.mist.toString());
			builder.append("\n");
		}
		if (this.thunderstorm.isProvided()) {
			builder.append("thunderstorm  ");
			builder.append(this.thunderstorm.toString());
			builder.append("\n");
		}

		return builder.toString();
	}

	public void setCloudsTransitionPhase(float value){
		myCloudsTransitionPhase = value;
	}

	public float getCloudsTransitionPhase(){
		return myCloudsTransitionPhase;
	}

	public float getOvercastTransitionPhase() {
		String cloudsState = this.clouds.getValue();
		String cloudsNextState = this.cloudsNext.getValue();
		boolean o1 = Utils.areEqual(cloudsState,"overcast");
		boolean o2 = Utils.areEqual(cloudsNextState,"overcast");
		// At phase 0 only the current clouds count. Otherwise the result is the weight of
		// overcast: 1 when both are overcast, phase when only the next clouds are overcast,
		// 1 - phase when only the current ones are, for example 0.3 gives 0.7.
		if (this.myCloudsTransitionPhase == 0) return !o1? 0 : 1;
		else if(o1 && o2) return 1;
		else if(o1 || o2) return !o2 ?  1 - this.myCloudsTransitionPhase : this.myCloudsTransitionPhase;
		return 0;
	}

	public String getClosestCloudsMode(){
		String currentClouds = this.clouds.getValue();
		String nextClouds = this.cloudsNext.getValue();
		float phase = getCloudsTransitionPhase();
		// The nearer state wins: below 0.5 the current clouds, from 0.5 up the next ones, so a
		// phase of exactly 0.5 gives cloudsNext.
		return (phase < 0.5) ? currentClouds : nextClouds;
	}

	/**
	 * Weight of the given mode in the blend: with clouds overcast, cloudsNext clear and phase 0.3,
	 * overcast gets 0.7, clear gets 0.3 and any other mode gets 0. When the current clouds match
	 * and cloudsNext is null, the result is 1.
	 */
	public float getCloudModePhase(String cloudsMode){
		String currentClouds = this.clouds.getValue();
		String nextClouds = this.cloudsNext.getValue();
		float phase = getCloudsTransitionPhase();
		if (Utils.areEqual(currentClouds, cloudsMode)) {
			if (nextClouds!= null) {
				phase = 1 - phase;
			}
			else return 1;
		}
		else if (!Utils.areEqual(nextClouds, cloudsMode)) return 0;
		return phase;
	}
}
