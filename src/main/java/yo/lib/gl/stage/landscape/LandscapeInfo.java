/*
 * LandscapeInfo holds the metadata of one landscape identified by an id string: its local path,
 * manifest, per-view infos, status flags, timestamps and per-orientation settings. Setters that
 * change a flag call invalidateAll, which marks a single pending delta. A DeferredFunction running
 * on the given controller delivers that delta through onChange, so several changes before it runs
 * arrive as one event; apply delivers it at once. Static helpers classify and normalize ids by
 * their prefix.
 */
package yo.lib.gl.stage.landscape;

import android.content.res.Configuration;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import rs.lib.util3.DebugFlags;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.event.Event;
import rs.lib.core.deferred.Controller;
import rs.lib.thread.DeferredFunction;
import rs.lib.util.Utils;

public class LandscapeInfo {
	public final static String NATIVE_ID_PREFIX = "com.yowindow.";
	public static final String FILE_SCHEME_PREFIX = "file://";
	public final static String ID_GLOBAL = "#global";
	public final static String ID_RANDOM = "#random";

	public static final String FILE_EXTENTION = "yla";
	public static final String CONTENT_SCHEME_PREFIX = "content://";
	public static final String MIME_TYPE = "application/yowindow";
	public static final String FILE_NAME_SUFFIX = ".yla";
	public static final String PHOTO_FILE_NAME = "photo.jpg";
	public static final String MASK_FILE_NAME = "mask.png";
	public static final String DEPTH_MAP_FILE_NAME = "depth_map.jpg";
	public static final String PARALLAX_MAP_FILE_NAME = "parallax_map.jpg";
	public static final String PICTURE_ID_PREFIX = "picture.";
	public static final String TYPE_PLUGIN = "plugin";
	public static final String TYPE_PICTURE = "picture";
	public static final String THUMBNAIL_FILE_SUFFIX = ".thumb_new2";
	public static final String MANIFEST_FILE_EXTENTION = "ywlj";
	public static final String MANIFEST_FILE_NAME = "landscape." + MANIFEST_FILE_EXTENTION;

	public LandscapeInfo(String id) {
		this(id, null);
	}

	public LandscapeInfo(String id, Controller uiThreadController) {
		// The default view info always sits at index 0 of myViews; findViewById and setManifest
		// rely on this.
		myViews.add(new LandscapeViewInfo(this));
		myId = id;

		if (id != null && id.startsWith(FILE_SCHEME_PREFIX)) {
			setLocalPath(id.replace(FILE_SCHEME_PREFIX, ""));
		}
		onChange = new Signal<Event>();
		myValidateAction = new DeferredFunction(validate, "Landscape.validate()", uiThreadController);
	}

	/**
	 * @return true if id starts with content:// schema
	 */
	public static boolean isContentUrl(String id) {
		// A null id throws NullPointerException here, unlike isNative, isLocal and isRemote.
		return id.startsWith(CONTENT_SCHEME_PREFIX);
	}
	
	private String myId;
	private Class<Landscape> myClass;
	private String myLocalPath;
	private boolean myIsNew;
	@Deprecated
	private boolean myIsUnlocked = false;
	@Deprecated
	private long myUnlockTimestamp;
	private boolean myIsNotified = true;
	private boolean myIsReloadPending = false;
	private long myFilesExpirationGmt;

	private long myTimestamp;

	private long myServerVersionCheckTimestamp;

	public Signal onChange;
	private LandscapeViewInfo.OrientationInfo myPortraitInfo = new LandscapeViewInfo.OrientationInfo();
	private LandscapeViewInfo.OrientationInfo myLandscapeInfo = new LandscapeViewInfo.OrientationInfo();
	private ArrayList<LandscapeViewInfo> myViews = new ArrayList<LandscapeViewInfo>();
	private LandscapeManifest myManifest;
	/**
	 * Pending changes, or null when none are pending; guarded by this object's monitor.
	 */
	private LandscapeInfoDelta myDelta = null;
	private DeferredFunction myValidateAction;
	private Runnable validate = new Runnable() {

		@Override
		public void run() {
			// The delta is taken and cleared under the lock, so changes made after this point
			// start a new delta, and onChange is dispatched while the lock is still held.
			synchronized (LandscapeInfo.this) {
				if (myDelta == null) return;
				LandscapeInfoDelta delta = myDelta;
				myDelta = null;
				SignalEvent event = new SignalEvent(Event.Companion.getChange(), delta);
				onChange.dispatch(event);
			}
		}
	};

	public LandscapeManifest getManifest() {
		return myManifest;
	}

	public boolean hasManifest() {
		return myManifest != null;
	}

	/**
	 * The default view manifest goes to index 0. The other views, from index 1 on, are matched by
	 * id to existing infos, and unmatched ones are appended. Existing infos missing from the
	 * manifest are kept.
	 */
	public void setManifest(LandscapeManifest manifest) {
		this.myManifest = manifest;
		myViews.get(0).setManifest(manifest.getDefaultView());
		ArrayList<LandscapeViewManifest> views = manifest.getViews();
		int n = views.size();
		for (int i = 1; i < n; i++) {
			LandscapeViewManifest viewManifest = views.get(i);
			LandscapeViewInfo viewInfo = this.findViewById(viewManifest.getId());
			if (viewInfo == null) {
				viewInfo = new LandscapeViewInfo(this);
				myViews.add(viewInfo);
			}
			viewInfo.setManifest(viewManifest);
		}
	}

	public synchronized void setLocalPath(String localPath) {
		// Both checks run only when DebugFlags.enabled is set; otherwise the path is stored as
		// given.
		if (DebugFlags.enabled && localPath != null && localPath.startsWith(FILE_SCHEME_PREFIX)) {
			throw new RuntimeException("path must NOT contain schema");
		}
		if (DebugFlags.enabled && myId != null && myId.startsWith(CONTENT_SCHEME_PREFIX)) {
			throw new RuntimeException("Document landscapes do NOT have local path");
		}

		myLocalPath = localPath;
	}

	public synchronized String getLocalPath() {
		return myLocalPath;
	}

	@Deprecated
	public void setUnlockTimestamp(long p) {
		if (myUnlockTimestamp == p) return;
		myUnlockTimestamp = p;
		invalidateAll();
	}

	public boolean isNew() {
		return myIsNew;
	}

	public void setNew(boolean v) {
		// An unchanged value returns early, so no delta is scheduled; the other flag setters
		// follow the same pattern.
		if (myIsNew == v) return;
		myIsNew = v;
		invalidateAll();
	}

	public boolean isNotified() {
		return myIsNotified;
	}

	public void setNotified(boolean v) {
		if (myIsNotified == v) return;
		myIsNotified = v;
		invalidateAll();
	}

	public boolean isReloadPending() {
		return myIsReloadPending;
	}

	public void setReloadPending(boolean v) {
		if (myIsReloadPending == v) return;
		myIsReloadPending = v;
		invalidateAll();
	}

	public void setFilesExpirationGmt(long gmt) {
		if (myFilesExpirationGmt == gmt) return;
		myFilesExpirationGmt = gmt;
		invalidateAll();
	}

	public long getFilesExpirationGmt() {
		return myFilesExpirationGmt;
	}

	public long getTimestamp() {
		return myTimestamp;
	}

	/**
	 * Unlike the flag setters, the two timestamp setters do not invalidate.
	 */
	public void setTimestamp(long value) {
		myTimestamp = value;
	}

	public long getServerVersionCheckTimestamp() {
		return myServerVersionCheckTimestamp;
	}

	public void setServerVersionCheckTimestamp(long value) {
		myServerVersionCheckTimestamp = value;
	}

	public boolean isContentUri() {
		return isContentUrl(myId);
	}

	public Uri getUri() {
		return Uri.parse(myId);
	}
	/**
	 * An existing pending delta is reused, so changes made before the deferred run merge into it,
	 * and each call schedules the deferred validate again.
	 */
	public synchronized LandscapeInfoDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new LandscapeInfoDelta(this);
		}
		myValidateAction.scheduleStart();
		return myDelta;
	}

	public synchronized void apply() {
		// Cancels the scheduled run and runs validate now, delivering any pending delta
		// synchronously.
		myValidateAction.cancelAndRun();
	}

	public void invalidateAll() {
		requestDelta().all = true;
	}

	public synchronized String getId() {
		return myId;
	}
	   
	public synchronized void setLandscapeClass(Class<Landscape> v) {
		myClass = v;
	}
	
	public synchronized Class<Landscape> getLandscapeClass() {
		return myClass;
	}

	public static boolean isNative(String id) {
		if (id == null) return false;
		return id.startsWith(NATIVE_ID_PREFIX);
	}

	public static boolean isLocal(String id) {
		if (id == null) return false;
		return id.startsWith(FILE_SCHEME_PREFIX);
	}

	public static boolean isRemote(String id) {
		if (id == null) return false;
		return id.startsWith("http:") || id.startsWith("https:");
	}

	public static String normalizeId(String id)	{
		if (id == null) {
			return null;
		}
		if (id.indexOf(FILE_SCHEME_PREFIX) == 0) {
			return id.substring(FILE_SCHEME_PREFIX.length());
		}
		return id;
	}

	public static String buildLocalLandscapeId(File dir) {
		// Produces the form that normalizeId and the constructor strip back to a path.
		return FILE_SCHEME_PREFIX + dir.getAbsolutePath();
	}
	/**
	 * Only the portrait and landscape constants are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	public synchronized LandscapeViewInfo.OrientationInfo getOrientationInfo(int orientation) {
		synchronized (this) {
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:	
				return myPortraitInfo;
			case Configuration.ORIENTATION_LANDSCAPE:	
				return myLandscapeInfo;
			}
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}
	
	public synchronized void setOrientationInfo(int orientation, LandscapeViewInfo.OrientationInfo orientationInfo) {
		synchronized (this) {
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:	
				myPortraitInfo = orientationInfo;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:	
				myLandscapeInfo = orientationInfo;
				break;
			default:
				throw new IllegalArgumentException("orienation=" + orientation);
			}
		}
	}

	public LandscapeViewInfo getDefaultView() {
		return myViews.get(0);
	}
	
	public LandscapeViewInfo findViewById(String id)
	{
		int n= myViews.size();
		// The scan starts at index 1, so the default view is never matched by id.
		for (int i=1;i<n;i++)
		{
			LandscapeViewInfo view = myViews.get(i);
			if (Utils.areEqual(view.getManifest().getId(),id)) return view;
		}
		return null;		
	}

	@Override
	public synchronized String toString() {
		String manifestStr = myManifest == null ? "" : myManifest.toString();
		return String.format("id=%s, manifest=%s, path=%s", myId, manifestStr, myLocalPath);
	}
}
