/*
 * Holds the main weather server's base URL, the shared request parameters and the addresses of the
 * location, landscape and app data servers. instantiate registers one process-wide instance, which
 * geti returns, and it is null before that call. Other code builds request URLs from
 * getServerScriptUrl and getParams, and LandscapeServer reads landscapeServerUrl from this
 * instance. A nonzero version is added to the request URLs built here and in WeatherDownloadTask.
 */
package yo.lib.model.server;

import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.RequestParams;
import rs.lib.json.JsonUtil;
import rs.lib.calendar.Strings;

public class YoServer {
	public static final String CITEM_APP = "app";
	public static final String CITEM_CURRENT_PROVIDERS = "currentProviders";
	public static final String CITEM_DAYDREAM = "daydream";
	public static final String CITEM_FAVORITE_LOCATIONS = "favoriteLocations";
	public static final String CITEM_GEO_JOB = "geoJob";
	public static final String CITEM_NOTIFICATION = "notification";
	public static final String CITEM_PROGRESS_WAIT_PAGE = "progressWaitPage";
	public static final String CITEM_RAIN_NOTIFICATION = "rainNotification";
	public static final String CITEM_SKY_ERASER_PREVIEW = "skyEraserPreview";
	public static final String CITEM_TEMPERATURE_NOTIFICATION = "temperatureNotification";
	public static final String CITEM_TV_APP = "tvApp";
	public static final String CITEM_WALLPAPER = "wallpaper";
	public static final String CITEM_WIDGET = "widget";
	private static final String TEST_SERVER_URL = "http://he2.weather-server.example";
	private static YoServer ourInstance = null;
	private static String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";
	public int version = 0;
	private String myServerUrl;
	private RequestParams myParams;
	public String locationServerUrl;
	public String landscapeServerUrl = "http://landscape.weather-server.example";
	public String appdataServerUrl = "https://appdata.skyview.example";

	/**
	 * Only this method sets the instance that geti returns. A second call throws Error instead of
	 * replacing it.
	 */
	public static YoServer instantiate(String baseUrl) {
		if (ourInstance != null) {
			throw new Error("Singleton can only be accessed through Singleton.getInstance()");
		}
		ourInstance = new YoServer(baseUrl);
		return ourInstance;
	}

	public YoServer(String baseUrl) {
		// A null base URL falls back to the built-in test server address.
		if (baseUrl == null) {
			baseUrl = TEST_SERVER_URL;
		}
		myServerUrl = baseUrl;
		myParams = new RequestParams();
	}

	/**
	 * Returns null when the response has no "error" key. Otherwise it builds an Exception whose
	 * message joins the error's id and its "$t" text, so id 5 with text "bad location" gives
	 * "id=5, bad location".
	 */
	public static Exception findServerSideError(JSONObject json) {
		if (!json.has("error")) {
			return null;
		}
		JSONObject errorObject = JsonUtil.getJsonObject(json, "error");
		String errorText = JsonUtil.getString(errorObject, "$t");
		return new Exception("id=" + JsonUtil.getString(errorObject, "id") + ", " + errorText);
	}

	public String getServerUrl() {
		return myServerUrl;
	}

	public void setServerUrl(String serverUrl) {
		myServerUrl = serverUrl;
	}

	public String getServerName() {
		String name = myServerUrl;
		int i = name.indexOf(".weather-server.example");
		if (i != -1) {
			name = name.substring(0, i);
		}
		i = name.indexOf("http://");
		if (i != -1) {
			name = name.substring(7);
		}
		return name;
	}

	/**
	 * Reads version from the registered instance rather than from this object, so instantiate must
	 * have run. The parameters come in this order: request=world, version if nonzero, each shared
	 * param, then lang, but only for version 2 or above and only when a language resolves. A
	 * StringBuilder is returned so callers can keep appending.
	 */
	public StringBuilder formatBaseUrlForWorldRequest() {
		StringBuilder url = new StringBuilder();
		url.append(getServerScriptUrl());
		url.append("?");
		url.append("request=world");
		int version = geti().version;
		if (version != 0) {
			url.append("&version=" + version);
		}
		Iterator keys = myParams.keys().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			url.append("&");
			url.append(key);
			url.append("=");
			url.append(myParams.get(key));
		}
		if (version >= 2) {
			String language = Strings.getLanguage(Strings.getLocale());
			if (language != null) {
				url.append("&lang=" + language);
			}
		}
		return url;
	}

	public String getServerScriptUrl() {
		return myServerUrl + SCRIPT_PATH;
	}

	public RequestParams getParams() {
		return myParams;
	}

	public static YoServer geti() {
		return ourInstance;
	}

	public String getLandscapeServerUrl() {
		return landscapeServerUrl;
	}
}
