/*
 * Holds the settings of one landscape view: photo credits, description, entrance mode, sky and
 * horizon levels, size, rotation, and depth and parallax maps. readJson fills every field from a
 * JSON object, using empty strings for missing text, -1 for unset levels and sizes, and null for
 * absent nested objects; writeJson writes back only part of them. The owning LandscapeManifest is
 * read only for its format version, which decides whether outline blur is forced on. Many
 * accessors and both JSON methods are synchronized on the instance.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.FloatRange;
import rs.lib.json.JsonUtil;
import rs.lib.util.Utils;

public class LandscapeViewManifest  {

	/**
	 * Entrance modes
	 */
	public static final int ENTRANCE_DELAYED = 0;
	/**
	 * Instant is stored in JSON as "instant"; delayed is the default, read from a missing key or
	 * "delayed".
	 */
	public static final int ENTRANCE_INSTANT = 1;
	
	/**
	 * Owning landscape manifest; only its format version is read here.
	 */
	private final LandscapeManifest myManifest;
	private String myId;
	private String myDescription;
	private String myPhotoUrl;
	private String myPhotoSource;
	private String myPhotoAuthor;
	private int myEntranceMode;
	private boolean myIsOutlineBlurRequired = false;
	private boolean myWantSky;
	private DepthInfo myDepthInfo;
	private FloatRange mySkyLevelRange;
	/**
	 * -1 marks an unset level; isHorizonLevelSet tests for 0 or more.
	 */
	private int myHorizonLevel;
	private int myRotation;
	private int myHudConflictLevel;
	private int myWidth;
	private int myHeight;
	private ParallaxInfo myParallaxInfo;

	/**
	 * Width, height, horizon and HUD conflict level start at -1, sky is wanted and entrance is
	 * delayed; the other fields stay null, false or 0 until readJson runs.
	 */
	public LandscapeViewManifest(LandscapeManifest manifest) {
		myEntranceMode = ENTRANCE_DELAYED;
		myWidth = -1;
		myHeight = -1;
		myHorizonLevel = -1;
		myHudConflictLevel = -1;
		myWantSky = true;
		myManifest = manifest;
	}
	
	/**
	 * Writes the credit strings, entrance, blur flag, rotation and sky flag, and writes the
	 * horizon level only when it is set; width, height, HUD conflict level, sky range and the
	 * depth and parallax maps are not written.
	 */
	public synchronized void	writeJson(JSONObject json) {
		JsonUtil.putString(json, "photoAuthor", myPhotoAuthor);
		JsonUtil.putString(json, "photoUrl", myPhotoUrl);
		JsonUtil.putString(json, "photoSource", myPhotoSource);
		JsonUtil.putString(json, "description", myDescription);
		JsonUtil.putString(json, "entrance", entranceModeToString(myEntranceMode));
		JsonUtil.putBoolean(json, "outlineBlurRequired", myIsOutlineBlurRequired);
		JsonUtil.putInt(json, "rotation", myRotation);
		JsonUtil.putBoolean(json, "wantSky", myWantSky);
		if (myHorizonLevel != -1) JsonUtil.putInt(json, "horizonLevel", myHorizonLevel);
		
		// check backwards compatibility
		myWantSky = true;
		
		if (json.has("wantSky")) myWantSky = JsonUtil.getBoolean(json, "wantSky", true);
		else myWantSky = JsonUtil.getBoolean(json, "hasSky", true);
	}
	
	private String entranceModeToString(int mode) {
		switch(myEntranceMode) {
		case ENTRANCE_DELAYED: return null;
		case ENTRANCE_INSTANT: return "instant";
		default: throw new IllegalArgumentException("unexpected mode=" + mode);
		}	
	}
	
	/**
	 * Maps null or "delayed" to ENTRANCE_DELAYED and "instant" to ENTRANCE_INSTANT; any other
	 * string throws IllegalArgumentException, which leaves readJson partway through.
	 */
	private int entranceModeFromString(String value) {
		if (value == null) return ENTRANCE_DELAYED;
		if ("instant".equals(value)) return ENTRANCE_INSTANT;
		if ("delayed".equals(value)) return ENTRANCE_DELAYED;
		throw new IllegalArgumentException("unexpected mode=" + value);
	}

	/**
	 * A null object changes nothing; otherwise every field except the id is replaced, so a key
	 * missing from json resets the earlier value to its default.
	 */
	public synchronized void readJson(JSONObject json) {
		if (json == null) return;
		
		String description = JsonUtil.getString(json, "description");
		// A missing description becomes an empty string; photo source, author and URL get the same
		// treatment below.
		if (description == null) description = "";
		myDescription = description;
		
		String photoSource = JsonUtil.getString(json, "photoSource");
		if (photoSource == null) photoSource = "";
		myPhotoSource = photoSource;
		
		myPhotoAuthor = JsonUtil.getString(json, "photoAuthor", "");
		myPhotoUrl = JsonUtil.getString(json, "photoUrl", "");
		
		String entranceModeString = JsonUtil.getString(json, "entrance", (String)null);
		myEntranceMode = entranceModeFromString(entranceModeString);
		myIsOutlineBlurRequired = JsonUtil.getBoolean(json, "outlineBlurRequired", false);
		myRotation = JsonUtil.getInt(json, "rotation", 0);
		// A "wantSky" key takes priority over the legacy "hasSky" key, and true is used when
		// neither is present.
		myWantSky = true;
		if (json.has("wantSky")) myWantSky = JsonUtil.getBoolean(json, "wantSky", true);
		else myWantSky = JsonUtil.getBoolean(json, "hasSky", true);
		// Absent levels and sizes read as -1, the same unset marker the constructor uses.
		myHorizonLevel = JsonUtil.getInt(json, "horizonLevel", -1);
		myHudConflictLevel = JsonUtil.getInt(json, "hudConflictLevel", -1);
		myWidth = JsonUtil.getInt(json, "width", -1);
		myHeight = JsonUtil.getInt(json, "height", -1);
		// The sky level range is null when the object is absent or when either bound reads as NaN.
		mySkyLevelRange = parseRange(JsonUtil.getObject(json, "skyLevelRange"));
		myDepthInfo = readDepthMapJson(json, "depthMap");
		myParallaxInfo = readParallaxMapJson(json, "parallaxMap");
		
	}
	
	/**
	 * Returns null when the named key holds no object; otherwise returns a new DepthInfo filled
	 * from the nested object.
	 */
	private DepthInfo readDepthMapJson(JSONObject json, String name) {
		JSONObject jsonData = JsonUtil.getObject(json, name);
		if (jsonData == null) return null;
		
		DepthInfo result = new DepthInfo();
		result.readJson(jsonData);
		
		return result;
	}

    /**
     * Same pattern as readDepthMapJson, producing a ParallaxInfo or null.
     */
    private ParallaxInfo readParallaxMapJson(JSONObject json, String name) {
        JSONObject jsonData = JsonUtil.getObject(json, name);
        if (jsonData == null) return null;

        ParallaxInfo result = new ParallaxInfo();
		result.readJson(jsonData);

        return result;
    }

	public void setId(String id) {
		myId = id;
	}

	public String getId() {
		return myId;
	}

	public String getDescription() {
		return myDescription;
	}
	
	public synchronized void setDescription(String value) {
		myDescription = value;
	}

	public String getPhotoSource() {
		return myPhotoSource;
	}

	public synchronized void setPhotoSource(String photoSource) {
		myPhotoSource = photoSource;
	}

	public String getPhotoAuthor() {
		return myPhotoAuthor;
	}

	public void setPhotoAuthor(String setPhotoAuthor) {
		myPhotoAuthor = setPhotoAuthor;
	}

	public String getPhotoUrl() {
		return myPhotoUrl;
	}

	public void setPhotoUrl(String value) {
		myPhotoUrl = value;
	}

	public int getEntranceMode() {
		return myEntranceMode;
	}

	public boolean isOutlineBlurRequired() {
		if (myManifest.getFormatVersion() < 2) {
			// in versions 1 and below is blurring always required
			return true;
		}
		return myIsOutlineBlurRequired;
	}

	public void setOutlineBlurRequired(boolean IsOutlineBlurRequired) {
		if (myIsOutlineBlurRequired == IsOutlineBlurRequired) return;
		myIsOutlineBlurRequired = IsOutlineBlurRequired;
	}
	
	public synchronized void setWantSky(boolean value) {
		myWantSky = value;
	}
	
	public synchronized boolean wantSky() {
		return myWantSky;
	}
	
	public synchronized int getWidth() {
		return myWidth;
	}
	
	public synchronized void setWidth(int width) {
		if (myWidth == width) return;
		myWidth = width;
	}
	
	public synchronized int getHeight() {
		return myHeight;
	}
	
	public synchronized void setHeight(int height) {
		if (myHeight == height) return;
		myHeight = height;
	}
	
	public synchronized FloatRange getSkyLevelRange() {
		return mySkyLevelRange;
	}
	
	/**
	 * A negative level fails the assertion and is then also logged as a crash and stored as 0.
	 */
	public synchronized void setHorizonLevel(int level) {
		
		Utils.assertTrue(level >= 0, "Invalid level value " + level);

		myHorizonLevel = level;
		if (level < 0) {
			DebugLog.logCrash(new IllegalArgumentException("Invalid horizon level " + level));
			myHorizonLevel = 0;
		}
	}
	
	public synchronized int getHorizonLevel() {
		return myHorizonLevel;
	}
	
	public synchronized int getHudConflictLevel() {
		return myHudConflictLevel;
	}
	
	private synchronized FloatRange parseRange(JSONObject json) {
		if (json == null) return null;
		
		float min = JsonUtil.getFloat(json, "min");
		float max = JsonUtil.getFloat(json, "max");
		if (Float.isNaN(min) || Float.isNaN(max)) return null;
		return new FloatRange(min, max);
	}
	
	public synchronized boolean isHorizonLevelSet() {
		return myHorizonLevel >= 0;
	}

	/**
	 * Restores the unset marker, so isHorizonLevelSet returns false and writeJson omits
	 * horizonLevel.
	 */
	public void resetHorizonLevel() {
		myHorizonLevel = -1;
	}

	public int getRotation() {
		return myRotation;
	}
	
	public void setRotation(int value) {
		myRotation = value;
	}
	
	/**
	 * Wraps the sum once by 360: 350 + 20 = 370 becomes 10, and 10 - 30 = -20 becomes 340, while
	 * exactly 360 is kept.
	 */
	public void rotate(int delta) {
		myRotation += delta;
		if (myRotation > 360) {
			myRotation -= 360;
		} else if (myRotation < 0) {
			myRotation += 360;
		}
	}
	
	public DepthInfo getDepthInfo() {
		return myDepthInfo;
	}
	
	public ParallaxInfo getParallaxInfo() {
		return myParallaxInfo;
	}
}
