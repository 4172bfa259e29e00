/*
 * Scores only rise: save ignores any score not above the stored one, so 120 is dropped when 150 is
 * stored. Writes invalidate the write options, and submitPending calls apply on them.
 */
package yo.host.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

/**
 * The football game's high score in the options JSON, and whether the reward for it was granted.
 */
public class HighScoreStore {
	public static long getHighScore() {
		return JsonUtil.getLong(getJson(false), "highScore", 0);
	}

	public static void save(long score) {
		if (score <= getHighScore()) return;
		JsonUtil.putLong(getJson(true), "highScore", score);
		Options.getWrite().invalidate();
	}

	public static boolean isSubmitted() {
		return JsonUtil.getBoolean(getJson(false), "highScoreSubmitted", false);
	}

	/**
	 * Writes and invalidates even when the flag is already set.
	 */
	public static void markSubmitted() {
		JsonUtil.putBoolean(getJson(true), "highScoreSubmitted", true);
		Options.getWrite().invalidate();
	}

	/**
	 * Writes a high score saved but not yet written out to the options file.
	 */
	public static void submitPending() {
		Options.getWrite().apply();
	}

	private static JSONObject getJson(boolean toWrite) {
		return Options.geti(toWrite).getJson();
	}
}
