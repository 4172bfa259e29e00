/*
 * load copies the stored hunt state into an EggHuntModel. save writes the whole model back as an
 * "eggHunt" object whose "egg" array is indexed like the model's eggs, then invalidates the write
 * options.
 */
package yo.host.options;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.model.repository.Options;

/**
 * The state of the Easter egg hunt in the options JSON: whether the welcome was seen and, per egg,
 * whether it was found and the landscape where it was last shown.
 */
public class EggHuntOptions {
	public static void load(EggHuntModel model) {
		JSONObject json = JsonUtil.getJson(Options.getRead().getJson(), "eggHunt");
		if (json == null) return;
		model.welcomeSeen = JsonUtil.getBoolean(json, "welcomeSeen", false);
		JSONArray eggs = JsonUtil.getArray(json, "egg");
		if (eggs == null) return;
		// Entries past EGG_COUNT are ignored. A shorter array, or an entry that is not an object,
		// leaves the remaining eggs as they were.
		for (int i = 0; i < eggs.length() && i < EggHuntModel.EGG_COUNT; i++) {
			JSONObject eggJson = eggs.optJSONObject(i);
			if (eggJson == null) continue;
			Egg egg = model.getEgg(i);
			egg.landscapeId = JsonUtil.getString(eggJson, "landscapeId", null);
			egg.setFound(JsonUtil.getBoolean(eggJson, "found", false));
		}
	}

	public static void save(EggHuntModel model) {
		JSONObject json = JsonUtil.getJson(Options.getWrite().getJson(), "eggHunt", true);
		JsonUtil.putBoolean(json, "welcomeSeen", model.welcomeSeen);
		JSONArray eggs = new JSONArray();
		for (int i = 0; i < EggHuntModel.EGG_COUNT; i++) {
			Egg egg = model.getEgg(i);
			JSONObject eggJson = new JSONObject();
			JsonUtil.putBoolean(eggJson, "found", egg.isFound());
			// Omitted when null, so load reads it back as null through its default.
			if (egg.landscapeId != null) JsonUtil.putString(eggJson, "landscapeId", egg.landscapeId);
			eggs.put(eggJson);
		}
		JsonUtil.putJsonArray(json, "egg", eggs);
		Options.getWrite().invalidate();
	}
}
