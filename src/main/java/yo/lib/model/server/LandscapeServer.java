/*
 * Resolves landscape files on the device and landscape photo URLs on the server. Local paths
 * resolve against the app's files directory. Remote URLs are built from a base that comes from the
 * YoServer instance once it exists, so the same id can give a different URL after YoServer is
 * instantiated. The static defaultParams must be assigned before addBaseParams is called.
 */
package yo.lib.model.server;

import java.io.File;
import java.util.Iterator;

import rs.lib.RequestParams;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;

public class LandscapeServer {
	public static final String RANDOMISE_LANDSCAPE_SCRIPT_URL = "http://landscape.weather-server.example/api/randomize_landscape";
	public static RequestParams defaultParams = null;
	public static final String LANDSCAPE_BASE_URL = "http://landscape.weather-server.example/l";
	public static final String LOCAL_LANDSCAPE_ROOT_PATH = "landscape";
	public static final String THUMB_FILE_NAME = "thumb.jpg";
	private static final String URL = "http://landscape.weather-server.example";
	public static final String DOMAIN = "landscape.weather-server.example";

	public static File resolveFile(String relativePath) {
		return new File(getRepoDir(), relativePath);
	}

	public static File getRepoDir() {
		return ActivityLauncher.getFilesDir(SystemContext.getInstance().getContext());
	}

	/**
	 * The landscape server's address from YoServer's settings, the built-in one until YoServer is
	 * instantiated.
	 */
	private static String getBaseUrl() {
		YoServer server = YoServer.geti();
		// The "/l" suffix is added to the configured server URL so that ids join the same way as
		// with the built-in base.
		return server != null ? server.getLandscapeServerUrl() + "/l" : LANDSCAPE_BASE_URL;
	}

	public static String resolvePhotoFileUrl(String id, String fileName) {
		return getBaseUrl() + "/" + id + "/" + fileName;
	}

	public static String resolvePhotoLandscapeUrl(String id) {
		return getBaseUrl() + "/" + id;
	}

	public static String resolvePhotoThumbnailUrl(String id) {
		return getBaseUrl() + "/" + id + "/" + THUMB_FILE_NAME;
	}

	/**
	 * Accepts three prefixes: the built-in server address, the current base and an https form of
	 * the domain. A null url gives false.
	 */
	public static boolean isLandscapeUrl(String url) {
		if (url == null) {
			return false;
		}
		if (url.startsWith(URL) || url.startsWith(getBaseUrl())) {
			return true;
		}
		return url.startsWith("https://" + DOMAIN);
	}

	/**
	 * Returns the text after the last slash, so "a/b/c" gives "c". An id with no slash throws
	 * IllegalStateException.
	 */
	public static String getShortId(String id) {
		int indexOf = id.lastIndexOf("/");
		if (indexOf == -1) {
			throw new IllegalStateException("/ not found in " + id);
		}
		return id.substring(indexOf + 1);
	}

	/**
	 * Appends each default param as key=value. The first one starts with ? unless the URL already
	 * holds one, and later ones use &, so "x" with a=1 and b=2 gives "x?a=1&b=2" in the key order
	 * of the params. Values are appended as they are, without URL encoding.
	 */
	public static String addBaseParams(String url) {
		Iterator it = defaultParams.keys().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = defaultParams.get(key);
			url = url + (url.contains("?") ? "&" : "?") + key + "=" + value;
		}
		return url;
	}
}
