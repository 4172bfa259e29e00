/*
 * Pairs a landscape with one of its views, identified through an optional manifest. The id, and
 * isNight() which is derived from it, are read from the manifest on every call, so setManifest()
 * changes both at once.
 */
package yo.lib.gl.stage.landscape;

/**
 * A view of a landscape and what the user set for it.
 */
public class LandscapeViewInfo {
	public static final String ID_NIGHT = "night";
	private final LandscapeInfo myLandscapeInfo;
	private LandscapeViewManifest myManifest;

	public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
		myLandscapeInfo = landscapeInfo;
	}

	public LandscapeInfo getLandscapeInfo() {
		return myLandscapeInfo;
	}

	public LandscapeViewManifest getManifest() {
		return myManifest;
	}

	public void setManifest(LandscapeViewManifest manifest) {
		myManifest = manifest;
	}

	/**
	 * The id of the view's manifest; null for the default view.
	 */
	public String getId() {
		return myManifest != null ? myManifest.getId() : null;
	}

	public boolean isNight() {
		return ID_NIGHT.equals(getId());
	}

	/**
	 * The user's transform of the view for one screen orientation; null transform means the
	 * default layout.
	 */
	public static class OrientationInfo {
		public LandscapeTransform transform;

		public OrientationInfo copy() {
			OrientationInfo c = new OrientationInfo();
			// The copy gets its own transform, so changing the copy's scale or pan leaves this one
			// as it was.
			c.transform = transform != null ? new LandscapeTransform(transform) : null;
			return c;
		}
	}
}
