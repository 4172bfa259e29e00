/*
 * Builds appdata paths for landscapes by string concatenation only; nothing here checks that the
 * files exist.
 */
package yo.lib.model.server;

/**
 * Paths of the app data (landscape sprite-tree archives) on the appdata server and under the
 * local "appdata" folder, which uses the same layout: landscape/&lt;path&gt;/&lt;season&gt;.
 */
public class AppdataServer {
	private static final String NATIVE_LANDSCAPE_PREFIX = "com.yowindow.";
	private static final String LANDSCAPE_DIR = "landscape";

	/**
	 * "village/summer" gives "landscape/village/summer", the path relative to the appdata folder.
	 */
	public static String buildRelativePathForLandscapeResource(String filePath) {
		return LANDSCAPE_DIR + "/" + filePath;
	}

	/**
	 * "com.yowindow.village" gives "village"; other ids are their own path.
	 */
	public static String resolveNativeLandscapePath(String landscapeId) {
		// startsWith is used, so the prefix is removed only when it leads the id; a prefix that
		// appears in the middle is left in place.
		if (landscapeId.startsWith(NATIVE_LANDSCAPE_PREFIX)) return landscapeId.substring(NATIVE_LANDSCAPE_PREFIX.length());
		return landscapeId;
	}
}
