/*
 * Stores general app state: tutorial progress, one-time markers, timestamps, display switches and
 * counters. Most of these are keys at the root of the options JSON, while a few values live in
 * Android shared preferences instead. Reads fetch the JSON read-only and supply a default when a
 * key is absent. Writes fetch it with toWrite true, put the value and invalidate the write
 * options. Times are saved as formatted date strings through DateUtil and parsed back to
 * milliseconds on read. Nested classes hold per-guide state and app-update data, each in its own
 * object under the root.
 */
package yo.host.options;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;
import rs.lib.util3.DebugFlags;

import yo.lib.model.repository.Options;

public class GeneralOptions {
    /**
     * Purge interval in milliseconds: 10,000 with fastPurge, 86,400,000 (one day) with dailyPurge,
     * otherwise 30 days. The long cast makes the 30-day product 2,592,000,000 in long arithmetic;
     * in int it would exceed Integer.MAX_VALUE of 2,147,483,647.
     */
    public static final long filesPurgePeriodMs = DebugFlags.fastPurge ? 10000 : DebugFlags.dailyPurge ? 24 * 3600000 : (long)30 * 24 * 3600000;
	/**
	 * Each guide gets its own object under the given key at the options root, so the key strings
	 * name stored data and changing one leaves the saved state behind under the old key.
	 */
	public static GuideState backgroundLocationGuide = new GuideState("backgroundLocationDisabledGuide");
	public static GuideState alarmNotificationGuide = new GuideState("alarmNotificationDisabledGuide");
	public static GuideState authoredLandscapesGuide = new GuideState("authoredLandscapesAndroidQMigrationGuide");
	public static GuideState wallpaperPermissionRequestTime = new GuideState("wallpaperPermissionRequest");

	public static boolean isTutorialComplete() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "tutorialComplete", false);
	}

	public static void setTutorialComplete(boolean value) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "tutorialComplete", value);
		Options.getWrite().invalidate();
	}

	public static boolean isTutorialInspectorComplete() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "tutorialInspectorComplete", false);
	}

	public static void setTutorialInspectorComplete(boolean value) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "tutorialInspectorComplete", value);
		Options.getWrite().invalidate();
	}

	public static void setTutorialSwipeDownComplete(boolean value) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "tutorialSwipeDownComplete", value);
		Options.getWrite().invalidate();
	}

	public static boolean isTutorialSwipeDownComplete() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "tutorialSwipeDownComplete", false);
	}

	public static boolean wasHudSwipedDown() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "wasHudSwipedDown", false);
	}

	public static void markHudSwipedDown() {
		// Returns early when already marked, so repeated calls do no write and no invalidate.
		if (wasHudSwipedDown()) return;
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "wasHudSwipedDown", true);
		Options.getWrite().invalidate();
	}

	public static boolean wasHudSwipedUp() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "wasHudSwipedUp", false);
	}

	public static void markHudSwipedUp() {
		if (wasHudSwipedUp()) return;
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "wasHudSwipedUp", true);
		Options.getWrite().invalidate();
	}
	
	
	/**
	 * True only when all four steps are recorded; the swipe-down tutorial flag is not part of this
	 * check.
	 */
	public static boolean areTutorialsComplete () {
		return isTutorialComplete() && isTutorialInspectorComplete() && wasHudSwipedDown() && wasHudSwipedUp();
	}

	public static boolean isExitAdAllowed() {
		JSONObject json = getGeneralJson(false);
		// Defaults to true, unlike most flags here, so the ad is allowed until false is stored.
		return JsonUtil.getBoolean(json, "exitAdAllowed", true);
	}

	public static boolean isExpandHintSeen() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "expandHintSeen", false);
	}

	public static boolean isInfoFlowVisible() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "infoFlowVisible", true);
	}

	public static boolean isPhotoLandscapeMade() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "photoLandscapeMade", false);
	}

	public static void markPhotoLandscapeMade() {
		if (isPhotoLandscapeMade()) return;
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "photoLandscapeMade", true);
		Options.getWrite().invalidate();
	}

	public static boolean isShowStatusBar() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "showStatusBar", true);
	}

	public static long getRateClickedTime () {
		JSONObject json = getGeneralJson(false);
		// A missing timestamp passes null to parseDateAlt; isRatePromptDue treats a result of 0 as
		// never clicked.
		String s = JsonUtil.getString(json, "rateClickedGmt", null);
		return DateUtil.parseDateAlt(s);
	}

	public static void markRateClicked () {
		String s = DateUtil.formatDate(DateUtil.currentTime());
		JSONObject json = getGeneralJson(true);
		JsonUtil.putString(json, "rateClickedGmt", s);
		Options.getWrite().invalidate();
	}

	/**
	 * Due only once more than one day, 86,400,000 ms, has passed since the click: a click 25 hours
	 * ago gives a delta of 90,000,000 and true, while 23 hours ago gives false. A click time of 0
	 * returns false straight away.
	 */
	public static boolean isRatePromptDue () {
		long rateClickedTime = getRateClickedTime();
		if (rateClickedTime == 0) return false;
		long delta = DateUtil.currentTime() - rateClickedTime;
		return delta > 24 * 3600 * 1000;
	}

	public static void markLandscapeSelected() {
		if (wasLandscapeSelected()) return;
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "landscapeWasSelected", true);
		Options.getWrite().invalidate();
	}

	public static boolean wasLandscapeSelected() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "landscapeWasSelected", false);
	}

	/**
	 * Records the id inside landscapesThatWereSelected; the check first avoids rewriting an id
	 * that is already marked.
	 */
	public static void markLandscapeWasSelected(String landscapeId) {
		if (wasLandscapeWasSelected(landscapeId)) return;
		JSONObject json = getLandscapesSelectedJson(true);
		JsonUtil.putBoolean(json, landscapeId, true);
		Options.getWrite().invalidate();
	}

	public static boolean wasLandscapeWasSelected(String landscapeId) {
		// Keys are the landscape ids themselves, each mapped to true once selected.
		JSONObject json = getLandscapesSelectedJson(false);
		return JsonUtil.getBoolean(json, landscapeId, false);
	}

	public static void markLandscapeButtonTapped() {
		// The tapped flag is set only once, but the timestamp below is refreshed on every tap, and
		// one invalidate covers both writes.
		if (!wasLandscapeButtonTapped()) {
			JSONObject json = getGeneralJson(true);
			JsonUtil.putBoolean(json, "landscapeButtonTapped", true);
		}

		String s = DateUtil.formatDate(DateUtil.currentTime());
		JSONObject json = getGeneralJson(true);
		JsonUtil.putString(json, "landscapeButtonTapTimestamp", s);

		Options.getWrite().invalidate();
	}

	public static boolean wasLandscapeButtonTapped() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "landscapeButtonTapped", false);
	}

	public static long getLandscapeButtonTapTime() {
		JSONObject json = getGeneralJson(false);
		String s = JsonUtil.getString(json, "landscapeButtonTapTimestamp");
		return DateUtil.parseDateAlt(s);
	}

	public static boolean isShowUnlimitedVsFreeAlert() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "showUnlimitedVsFreeAlert", true);
	}

	public static boolean isShowExternalStorageAlert() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "showExternalStorageAlert", true);
	}

	public static void setShowExternalStorageAlert(boolean value) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "showExternalStorageAlert", value);
		Options.getWrite().invalidate();

	}

	public static boolean isParallaxEnabled() {
		// The parallax switch lives in a nested parallax object and reads as true when unset.
		JSONObject json = JsonUtil.getObject(getGeneralJson(false), "parallax");
		return JsonUtil.getBoolean(json, "enabled", true);
	}

	public static void setParallaxEnabled(boolean value) {
		JSONObject json = JsonUtil.getObject(getGeneralJson(true), "parallax", true);
		JsonUtil.putBoolean(json, "enabled", value);
		Options.getWrite().invalidate();
	}

	public static boolean isAnimatePhotoLandscapes() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "animatePhotoLandscapes", true);
	}

	public static void setAnimatePhotoLandscapes(boolean value) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "animatePhotoLandscapes", value);
		Options.getWrite().invalidate();
	}

	public static long getLaunchCount() {
		// Shared preferences take precedence, with -1 meaning absent there; in that case the JSON
		// launchCount is read, defaulting to 0. A count actually stored as -1 also takes the
		// fallback.
		long count = SystemContext.getInstance().getSharedPreferences().getLong("launchCount", -1);
		if (count == -1) {
			count = JsonUtil.getLong(getGeneralJson(false), "launchCount", 0);
		}
		return count;
	}

	/**
	 * Writes only to shared preferences with commit, which saves synchronously; the JSON
	 * launchCount is untouched, and getLaunchCount reads this value from then on.
	 */
	public static void setLaunchCount(long value) {
		SharedPreferences.Editor editor = SystemContext.getInstance().getSharedPreferences().edit();
		editor.putLong("launchCount", value);
		editor.commit();
	}

    public static long getNextFilesPurgeTime() {
	    SharedPreferences prefs = SystemContext.getInstance().getSharedPreferences();
	    // Kept in shared preferences, not the options JSON; a missing value passes null to
	    // parseDateAlt.
	    String value = prefs.getString("nextFilesPurgeGmt", null);
	    return DateUtil.parseDateAlt(value);
    }

    public static void setNextFilesPurgeTime(long millis) {
	    SharedPreferences.Editor editor = SystemContext.getInstance().getSharedPreferences().edit();
	    editor.putString("nextFilesPurgeGmt", DateUtil.formatDate(millis));
	    // apply saves in the background, unlike the commit used for the launch count and the
	    // destroy time.
	    editor.apply();
    }

	public static int getGmtCorrectionMinutes() {
		JSONObject json = getGeneralJson(false);
		// Minutes of correction, 0 when unset.
		return JsonUtil.getInt(json, "gmtCorrectionMinutes", 0);
	}

	public static void setGmtCorrectionMinutes(int minutes) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putInt(json, "gmtCorrectionMinutes", minutes);
		Options.getWrite().invalidate();
	}

	/**
	 * Reads the value from shared preferences.
	 * If it is not there, falls back to the options json.
	 */
	public static long getAppDestroyTime() {
		String value = SystemContext.getInstance().getSharedPreferences().getString("appDestroyTimestamp", null);
		if (value == null) {
			value = JsonUtil.getString(getGeneralJson(false), "appDestroyTimestamp", (String)null);
		}
		return DateUtil.parseDateAlt(value);
	}

	public static void setAppDestroyTime(long millis) {
		SharedPreferences.Editor editor = SystemContext.getInstance().getSharedPreferences().edit();
		editor.putString("appDestroyTimestamp", DateUtil.formatDate(millis));
		// commit persists synchronously before returning, so the time is saved even if the process
		// ends right after.
		editor.commit();
	}

	public static boolean isImmersiveMode() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getBoolean(json, "immersiveMode", false);
	}

	public static void setImmersiveMode(boolean value) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "immersiveMode", value);
		Options.getWrite().invalidate();
	}

	public static boolean isFunEnabled() {
		// The fun switch lives in the nested fun object and is on by default.
		JSONObject json = getFunJson(false);
		return JsonUtil.getBoolean(json, "enabled", true);
	}

	public static void setFunEnabled(boolean value) {
		JSONObject json = getFunJson(true);
		JsonUtil.putBoolean(json, "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setClientId(String clientId) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putString(json, "clientId", clientId);
		Options.getWrite().invalidate();
	}

	public static String getClientId() {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getString(json, "clientId", null);
	}

	public static int getInstallVersionCode() {
		JSONObject json = getGeneralJson(false);
		// Returns -1 when no install version code has been stored.
		return JsonUtil.getInt(json, "installVersionCode", -1);
	}

	public static void setInstallVersionCode(int versionCode) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putInt(json, "installVersionCode", versionCode);
		Options.getWrite().invalidate();
	}

	public static long getRadarLastUseTime() {
		JSONObject json = getGeneralJson(false);
		String s = JsonUtil.getString(json, "radarLastUseTimestamp", null);
		return DateUtil.parseDateAlt(s);
	}

	public static void setRadarLastUseTime(long value) {
		String timestamp = DateUtil.formatDate(value);
		JSONObject json = getGeneralJson(true);
		JsonUtil.putString(json, "radarLastUseTimestamp", timestamp);
		Options.getWrite().invalidate();
	}

	public static int getRadarTrialDaysLeft() {
		JSONObject json = getGeneralJson(false);
		// An unset trial starts at 5 days.
		return JsonUtil.getInt(json, "radarTrialDaysLeft", 5);
	}

	public static void setRadarTrialDaysLeft(int days) {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putInt(json, "radarTrialDaysLeft", days);
		Options.getWrite().invalidate();
	}

	/**
	 * Fetches the root with the same toWrite. The nested object is created only through the
	 * toWrite passed to getObject.
	 */
	private static JSONObject getFunJson (boolean toWrite) {
		JSONObject json = getGeneralJson(toWrite);
		return JsonUtil.getObject(json, "fun", toWrite);
	}

	private static JSONObject getLandscapesSelectedJson(boolean toWrite) {
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getObject(json, "landscapesThatWereSelected", toWrite);
	}

	public static boolean wasPhotoLandscapesUpgraded() {
		return JsonUtil.getBoolean(getGeneralJson(false), "werePhotoLandscapesUpgradedForYoWindow_2_4", false);
	}

	public static void markPhotoLandscapesUpgraded() {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "werePhotoLandscapesUpgradedForYoWindow_2_4", true);
		Options.getWrite().invalidate();
	}

	public static boolean wasRegionsUpgraded() {
		return JsonUtil.getBoolean(getGeneralJson(false), "wereRegionsUpgradedForYoWindow_2_7", false);
	}

	public static void markRegionsUpgraded() {
		JSONObject json = getGeneralJson(true);
		JsonUtil.putBoolean(json, "wereRegionsUpgradedForYoWindow_2_7", true);
		Options.getWrite().invalidate();
	}

	public static boolean isShowExitConfirmation() {
		return JsonUtil.getBoolean(getGeneralJson(false), "showExitConfirmation", true);
	}

	public static void setShowExitConfirmation(boolean value) {
		// Skips the write and invalidate when the effective value already equals the request; with
		// nothing stored, setting true is a no-op because the default is true.
		if (isShowExitConfirmation() == value) return;
		JsonUtil.putBoolean(getGeneralJson(true), "showExitConfirmation", value);
		Options.getWrite().invalidate();
	}



	/**
	 * Generic string write at the root under a caller-chosen id, logged at debug level;
	 * getOptionString reads it back.
	 */
	public static void putOption(String id, String value) {
		DebugLog.logDebugFormatted("OptionsGeneral", "putOption: %s -> %s", id, value);
		JSONObject json = getGeneralJson(true);
		JsonUtil.putString(json, id, value);
		Options.getWrite().invalidate();
	}

	public static Uri getUri(String id)
	{
		// Null or empty strings give null instead of a Uri; anything else goes to Uri.parse.
		String s = getOptionString(id);
		if(TextUtils.isEmpty(s))
			return null;
		return Uri.parse(s);
	}

	public static String getOptionString(String id)
	{
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getString(json, id, (String)null);
	}

	/**
	 * Long overload that shares the root namespace with the string version, so an id written by
	 * both holds whichever write came last.
	 */
	public static void putOption(String id, long value) {
		DebugLog.logDebugFormatted("OptionsGeneral", "putOption: %s -> %d", id, value);
		JSONObject json = getGeneralJson(true);
		JsonUtil.putLong(json, id, value);
		Options.getWrite().invalidate();
	}

	public static long getLongOption(String id, long defaultValue)
	{
		JSONObject json = getGeneralJson(false);
		return JsonUtil.getLong(json, id, defaultValue);
	}

	private static JSONObject getGeneralJson(boolean toWrite) {
		return Options.geti(toWrite).getJson();
	}

	/**
	 * Unlike putOption, the int, long and boolean helpers below use shared preferences, so their
	 * ids are separate from JSON keys of the same name.
	 */
	public static void putIntOption(String id, int value)
	{
		DebugLog.logDebugFormatted("OptionsGeneral", "setLong: %s -> %d", id, value);

		// apply queues the save without blocking the caller.
		SystemContext.getInstance().getSharedPreferences().edit().putInt(id, value).apply();
	}

	public static int getIntOption(String id, int defaultValue)
	{
		return SystemContext.getInstance().getSharedPreferences().getInt(id, defaultValue);
	}

	public static void putLongOptionValue(String id, long value)
	{
		DebugLog.logDebugFormatted("OptionsGeneral", "setLong: %s -> %d", id, value);

		SystemContext.getInstance().getSharedPreferences().edit().putLong(id, value).apply();
	}

	public static long getLongOptionValue(String id, long defaultValue)
	{
		return SystemContext.getInstance().getSharedPreferences().getLong(id, defaultValue);
	}

	public static boolean getBooleanOption(String id, boolean defaultValue)
	{
		return SystemContext.getInstance().getSharedPreferences().getBoolean(id, defaultValue);
	}

	public static void putBooleanOption(String id, boolean value)
	{
		DebugLog.logDebugFormatted("OptionsGeneral", "setBoolean: %s -> %b", id, value);

		SystemContext.getInstance().getSharedPreferences().edit().putBoolean(id, value).apply();
	}


	/**
	 * Guide state stored as an object under its own key at the options root. isEnabled defaults to
	 * true until setEnabled(false) is called.
	 */
	public static class GuideState {

		/**
		 * Root key of this guide's object; isEnabled reads show and getLastShown reads timestamp
		 * inside it.
		 */
		protected final String guideKey;

		public GuideState (String id) {
			guideKey = id;
		}

		public boolean isEnabled () {
			JSONObject guideJson = getGuideJson(false);
			return JsonUtil.getBoolean(guideJson, "show", true);
		}

		public void setEnabled(boolean value) {
			JSONObject guideJson = getGuideJson(true);
			JsonUtil.putBoolean(guideJson, "show", value);
			Options.getWrite().invalidate();
		}

		public long getLastShown() {
			JSONObject guideJson = getGuideJson(false);
			// A guide with no stored timestamp passes null to parseDateAlt.
			String s = JsonUtil.getString(guideJson, "timestamp", (String)null);
			return DateUtil.parseDateAlt(s);
		}

		public void setLastShown(long value) {
			JSONObject guideJson = getGuideJson(true);
			JsonUtil.putString(guideJson, "timestamp", DateUtil.formatDate(value));
			Options.getWrite().invalidate();
		}

		public JSONObject getGuideJson(boolean toWrite) {
			// toWrite selects the options instance and is passed on to getObject for the guide
			// key.
			return JsonUtil.getObject(Options.geti(toWrite).getJson(), guideKey, toWrite);
		}

	}

	/**
	 * Keeps app update offer data in its own appUpdate object at the options root.
	 */
	public static class AppUpdateOptions {

		public static void setLastOfferVersionCode (long value) {
			JSONObject json = getAppUpdateJson(true);
			JsonUtil.putLong(json, "lastOfferVersionCode", value);
			Options.getWrite().invalidate();
		}

		public static long getLastOfferVersionCode () {
			JSONObject json = getAppUpdateJson(false);
			// Returns 0 when no offer version code is stored.
			return JsonUtil.getLong(json, "lastOfferVersionCode", 0);
		}

		/**
		 * create plays the role toWrite has elsewhere: it picks the options instance and is passed
		 * on to getObject.
		 */
		private static JSONObject getAppUpdateJson(boolean create) {
			return JsonUtil.getObject(Options.geti(create).getJson(), "appUpdate", create);
		}
	}
}
