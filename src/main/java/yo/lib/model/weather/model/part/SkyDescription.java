/*
 * Adds a no-translate flag to the YoString text, stored in the same node under Cwf.NO_TRANSLATE.
 * The flag defaults to false, is reset by clear, and is copied by setContent together with the
 * text.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoString;

/**
 * Text description of the sky, e.g. "Partly cloudy". A description flagged "no_translate" is shown
 * as the server sent it.
 */
public class SkyDescription extends YoString {
	private boolean myIsNoTranslate;

	@Override
	public void clear() {
		super.clear();
		myIsNoTranslate = false;
	}

	public void setContent(SkyDescription d) {
		setString(d);
		myIsNoTranslate = d.myIsNoTranslate;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		myIsNoTranslate = JsonUtil.getBoolean(json, Cwf.NO_TRANSLATE, false);
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		// Written only when true; reading an absent key gives false, so the flag survives a write
		// and read back.
		if (myIsNoTranslate) JsonUtil.putBoolean(result, Cwf.NO_TRANSLATE, true);
		return result;
	}

	public boolean isNoTranslate() {
		return myIsNoTranslate;
	}
}
