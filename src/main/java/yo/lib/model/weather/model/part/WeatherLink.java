/*
 * Holds one url string; readJson replaces it on every call, and toJson builds a new node each
 * time.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Link to the provider's page for the weather shown.
 */
public class WeatherLink {
	private String myUrl;

	public void readJson(JSONObject json) {
		myUrl = JsonUtil.getString(json, "url");
	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		JsonUtil.putString(result, "url", myUrl);
		return result;
	}

	public String getUrl() {
		return myUrl;
	}
}
