/*
 * Holds a landscape's metadata (name, type, version numbers, publish flag, per-orientation pivot
 * and size, and a list of views) and converts it to and from JSON. Both loading paths, a stream
 * through loadJson and a string through deserialize, end in readJson, and both saving paths go
 * through writeJson. The views list always starts with a master view read from the root JSON
 * object. Entries from an optional "views" array follow it. The public accessors that touch type,
 * name, orientation data and the JSON methods are synchronized on the instance.
 */
package yo.lib.gl.stage.landscape;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.json.JsonUtil;
import rs.lib.display.Point2;
import rs.lib.texture.PhotoSize;
import rs.lib.util.Utils;

public class LandscapeManifest {
	/**
	 * Version given to a new manifest before any JSON is read.
	 */
	public static final int DEFAULT_VERSION = 1;
	/**
	 * Format version given to a new manifest; readJson instead falls back to 1 when the key is
	 * absent.
	 */
	public static final int CURRENT_FORMAT_VERSION = 2;

	public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_WIDTH = "width";
	/**
	 * Index 0 is the default view; later entries come only from the "views" array in readJson.
	 */
	private ArrayList<LandscapeViewManifest> myViews = new ArrayList<LandscapeViewManifest>();
	private int myVersion = DEFAULT_VERSION;
	private int myFormatVersion = CURRENT_FORMAT_VERSION;
	private boolean myAllowPublish;
	private String myType = null;
	private String myName = null;
	private OrientationInfo myPortraitInfo;
	private OrientationInfo myLandscapeInfo;

	/**
	 * Seeds the master view so getDefaultView and writeJson work on a manifest that was never
	 * read.
	 */
	public LandscapeManifest() {
		myViews.add(new LandscapeViewManifest(this));
	}

	public void saveJson(OutputStream stream) {
		JSONObject object = new JSONObject();
		writeJson(object);
		JsonUtil.writeJsonStream(stream, object);
	}
	
	public static LandscapeManifest loadJson(InputStream stream) {
		JSONObject object = JsonUtil.readJsonStream(stream);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.readJson(object);
		return manifest;
	}
	
	public String serializeToString() {
		JSONObject object = new JSONObject();
		writeJson(object);
		return JsonUtil.toJsonString(object);
	}
	
	/**
	 * On malformed text the exception is logged and the manifest keeps its current state.
	 */
	public void deserialize(String s) {
		JSONObject json = null;
		
		try {
			json = new JSONObject(s);
			
		}
		catch (JSONException e) {
			DebugLog.logException(e);
			return;
		}
		
		readJson(json);
	}

	/**
	 * Writes scalar fields, then each orientation block that is set, then the default view's own
	 * fields into the same root object.
	 */
	public synchronized void writeJson(JSONObject object) {
		JsonUtil.putString(object, "id", "#missing-on-purpose");
		
		JsonUtil.putBoolean(object, "allowPublish", myAllowPublish);
		JsonUtil.putInt(object, "version", myVersion);
		JsonUtil.putInt(object, "formatVersion", myFormatVersion);
		JsonUtil.putString(object, "type", myType);
		JsonUtil.putString(object, "name", myName);
		if (myPortraitInfo != null) writeOrientationJson(myPortraitInfo, object, "portrait");
		if (myLandscapeInfo != null) writeOrientationJson(myLandscapeInfo, object, "landscape");

		myViews.get(0).writeJson(object);
	}

	/**
	 * Overwrites every field, so anything absent from the JSON reverts to its default rather than
	 * keeping the old value.
	 */
	public synchronized void readJson(JSONObject object) {
		if (object == null) return;
		String type = JsonUtil.getString(object, "type");
		if (type == null) {
			type = "picture";
		}
		
		myAllowPublish = JsonUtil.getBoolean(object, "allowPublish", false);
		myName = JsonUtil.getString(object, "name");
		myType = type;
		// A document with no "formatVersion" key reads as format 1, not CURRENT_FORMAT_VERSION
		// (2).
		myVersion = JsonUtil.getInt(object, "version", 1);
		myFormatVersion = JsonUtil.getInt(object, "formatVersion", 1);
		// A missing block gives null; a block without an undisclosed width is also dropped as
		// null.
		myPortraitInfo = readOrientationJson(object, "portrait");
		myLandscapeInfo = readOrientationJson(object, "landscape");
		myViews.clear();
		// The master view reads from the root object itself, which matches writeJson putting view
		// 0's fields there.
		LandscapeViewManifest master = new LandscapeViewManifest(this);
		master.readJson(object);
		myViews.add(master);
		JSONArray jsonViews = JsonUtil.getJsonArray(object, "views");
		if (jsonViews != null) {
			int n = jsonViews.length();
			for (int i = 0; i < n; i++) {
				JSONObject jsonView = jsonViews.optJSONObject(i);
				LandscapeViewManifest view = new LandscapeViewManifest(this);
				// The id comes from the array element before the view reads the rest of it.
				view.setId(JsonUtil.getString(jsonView, "id"));
				view.readJson(jsonView);
				myViews.add(view);
			}
		}
		if (myViews.size() == 0) throw new IllegalStateException("myViews size is 0");
	}

	/**
	 * Pivot and size are rounded to ints, so a pivot x of 10.4 is stored as 10; a NaN width throws
	 * instead of writing a bad value.
	 */
	private void writeOrientationJson(OrientationInfo o, JSONObject object, String name) {
		JSONObject json = JsonUtil.getOrCreateObject(object, name);
		JSONObject pivot = JsonUtil.getOrCreateObject(json, "pivot");
		JsonUtil.putInt(pivot, "x", Math.round(o.getPivot().getX()));
		JsonUtil.putInt(pivot, "y", Math.round(o.getPivot().getY()));
		if (Float.isNaN(o.getUndisclosedSize().width)) throw new RuntimeException("width missing");
		JSONObject undisclosedSize = JsonUtil.getOrCreateObject(json, KEY_UNDISCLOSED_SIZE);
		JsonUtil.putInt(undisclosedSize, KEY_WIDTH, Math.round(o.getUndisclosedSize().width));
		JsonUtil.putInt(undisclosedSize, KEY_HEIGHT, Math.round(o.getUndisclosedSize().height));
	}

	private OrientationInfo readOrientationJson(JSONObject object, String name) {
		OrientationInfo o = null;
		JSONObject json = JsonUtil.getJsonObject(object, name);
		if (json != null) {
			JSONObject pivot =  JsonUtil.getJsonObject(json, "pivot");
			o = new OrientationInfo();
			// Values come back as floats but were written as ints, so a save/load round trip keeps
			// only whole pixels.
			o.myPivot = new Point2(JsonUtil.getFloat(pivot, "x"), JsonUtil.getFloat(pivot, "y"));

			JSONObject u = JsonUtil.getJsonObject(json, KEY_UNDISCLOSED_SIZE);
			PhotoSize undisclosedSize = new PhotoSize();
			// Without a width the orientation is reported and discarded as a whole rather than
			// kept half-filled.
			if (!u.has(KEY_WIDTH)) {
				DebugLog.failWithMessage(KEY_WIDTH + " missing");
				DebugLog.analyticsAssert2("LandscapeInfo, read undisclosed-width", "pivot.x=" + o.myPivot.getX());
				return null;
			}
			undisclosedSize.width = Math.round(JsonUtil.getFloat(u, KEY_WIDTH));
			undisclosedSize.height = Math.round(JsonUtil.getFloat(u, KEY_HEIGHT));
			o.setUndisclosedSize(undisclosedSize);
		}
		return o;
	}

	public synchronized void resetDisplayModeParams() {
		myLandscapeInfo = null;
		myPortraitInfo = null;
	}

	/**
	 * Orientation codes: 1 is portrait, 2 is landscape, and any other value throws.
	 */
	public synchronized OrientationInfo getOrientationInfo(int orientation) {
		switch (orientation) {
		case 1:
			return myPortraitInfo;

		case 2:
			return myLandscapeInfo;

		default:
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}

	public synchronized void setOrientationInfo(int orientation, OrientationInfo o) {
		switch (orientation) {
		case 1:
			myPortraitInfo = o;
			break;

		case 2:
			myLandscapeInfo = o;
			break;

		default:
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}

	public synchronized String getType() {
		return myType;
	}

	public synchronized void setType(String type) {
		if (Utils.areEqual(myType, type)) return;
		myType = type;
	}

	public synchronized String getName() {
		return myName;
	}

	public synchronized void setName(String value) {
		if (Utils.areEqual(myName, value)) return;
		myName = value;
	}
	
	public int getVersion() {
		return myVersion;
	}
	
	public int getFormatVersion() {
		return myFormatVersion;
	}

	public boolean isAllowPublish() {
		return myAllowPublish;
	}

	public void setAllowPublish(boolean allowPublish) {
		myAllowPublish = allowPublish;
	}

	/**
	 * Per-orientation display data: a pivot point and an undisclosed photo size.
	 */
	public static class OrientationInfo implements Cloneable {
		private Point2 myPivot;
		private PhotoSize myUndisclosedSize;

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		/**
		 * Shallow copy: the copy shares the same Point2 and PhotoSize objects with the original.
		 * The catch cannot fire because the class implements Cloneable.
		 */
		public OrientationInfo copy() {
			try {
				return (OrientationInfo) clone();
			}
			catch (CloneNotSupportedException e) {
				return null;
			}
		}

		public Point2 getPivot() {
			return myPivot;
		}

		public void setPivot(Point2 v) {
			myPivot = v;
		}

		public String toString() {
			return String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.getX(), myPivot.getY());
		}

		public PhotoSize getUndisclosedSize() {
			return myUndisclosedSize;
		}

		public void setUndisclosedSize(PhotoSize undisclosedSize) {
			myUndisclosedSize = undisclosedSize;
		}

		/**
		 * Compares values after rounding, matching the whole-pixel precision of the JSON. For
		 * example, pivot x values 10.4 and 9.6 both round to 10 and count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			boolean isEqual = false;
			
			if (o instanceof OrientationInfo) {
				OrientationInfo info = (OrientationInfo)o;
				// same instance
				if (this == o) return true;
				
				if ((int)Math.round(myPivot.getX()) == Math.round(info.myPivot.getX()) &&
					(int)Math.round(myPivot.getY()) == Math.round(info.myPivot.getY()) &&
					(int)Math.round(myUndisclosedSize.height) == Math.round(info.myUndisclosedSize.height) &&
					(int)Math.round(myUndisclosedSize.width) == Math.round(info.myUndisclosedSize.width)
					) isEqual = true;
			}
			
			return isEqual;
		}
		
		
	}
	public static class LandscapeFormatException extends RuntimeException {

		public LandscapeFormatException(String message) {
			super(message);
		}

	}

	/**
	 * Returns the live list, so callers' changes affect what readJson later clears.
	 */
	public ArrayList<LandscapeViewManifest> getViews() {
		return myViews;
	}

	/**
	 * Throws if the list is empty, which readJson and the constructor prevent by always adding a
	 * master view.
	 */
	public LandscapeViewManifest getDefaultView() {
		return myViews.get(0);
	}
	
	public synchronized String toString() {
		return String.format("name=%s, type=%s", myName, myType);
	}
}
