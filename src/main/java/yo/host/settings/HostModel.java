/*
 * The static members describe the build: edition, store, and the links derived from them. An
 * instance owns the host's managers, each made once in the constructor or a field initialiser and
 * returned by getters. initServers points the server singletons at their URLs, and
 * collectAllLocationIds gathers the location ids in use.
 */
package yo.host.settings;

import java.util.HashSet;

import rs.lib.SystemContext;

import yo.host.options.DebugOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import rs.lib.RequestParams;
import yo.host.options.GeneralOptions;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.widget.WidgetConfig;
import yo.widget.WidgetState;

/**
 * The host's model: the edition and store of this build, the location manager, the widgets'
 * state, the unlock state, the options sync and the storage of the user's landscapes. Made by HostLoadTask once the options are loaded.
 */
public class HostModel {
	public enum Edition {FREE, UNLIMITED}

	public enum Store {PLAY_STORE, BETA, HUAWEI, AMAZON}

	/**
	 * Mutable, and read by isFree on every call, so a change takes effect at once.
	 */
	public static Edition edition = Edition.FREE;
	public static boolean useDirectSite = false;
	public static boolean isStable = true;
	public static final String[] supportedLanguages = new String[]{"en"};
	private static final String UNLIMITED_PACKAGE = "yo.app";
	private static final String FREE_PACKAGE = "yo.app.free";

	private final LocationManager myLocationManager;
	private final WidgetState myWidgetManager;
	private final UnlockManager myUnlockManager;
	private final OptionsSync myOptionsSync;
	private final LandscapeStorage myLandscapes;
	private final WeatherIconPicker myIconPicker = new WeatherIconPicker();
	private final RewardState myRewardState = new RewardState();

	public HostModel() {
		myLocationManager = new LocationManager();
		myWidgetManager = new WidgetState();
		myUnlockManager = new UnlockManager();
		// Gets this model while it is still being built; myLandscapes is unset until the next
		// line.
		myOptionsSync = new OptionsSync(this);
		myLandscapes = new LandscapeStorage();
	}

	public static boolean isFree() {
		return edition == Edition.FREE;
	}

	public static boolean isSubscriptionEnabled() {
		return isFree() && BuildDefaults.defaultStore != Store.AMAZON;
	}

	public static String getFolderName() {
		return "YoWindow";
	}

	/**
	 * The store page of the given package in the build's store.
	 */
	private static String formatStoreUrl(String packageName) {
		// PLAY_STORE and BETA share the last, default form; only the package name changes between
		// links.
		if (BuildDefaults.defaultStore == Store.AMAZON) return "amzn://apps/android?p=" + packageName;
		if (BuildDefaults.defaultStore == Store.HUAWEI) return "appmarket://details?id=" + packageName;
		return "market://details?id=" + packageName;
	}

	public static String getStoreUrl() {
		return formatStoreUrl(SystemContext.getInstance().getContext().getPackageName());
	}

	public static String getRateUrl() {
		return getStoreUrl();
	}

	public static String getPurchaseUrl() {
		// Always the unlimited package, whatever this build's own package is.
		return formatStoreUrl(UNLIMITED_PACKAGE);
	}

	public static String buildPurchaseUrl() {
		return getPurchaseUrl();
	}

	public static String getShareUrl() {
		// Unlike the store links, this ignores the build's store and uses a fixed web link for the
		// edition's package.
		return "https://play.google.com/store/apps/details?id=" + (isFree() ? FREE_PACKAGE : UNLIMITED_PACKAGE);
	}

	/**
	 * The servers' addresses; a server URL set in the debug options points the weather, location,
	 * landscape, appdata and radar servers at that one server.
	 */
	public void initServers() {
		String url = DebugOptions.getServerUrl();
		// url is null when no debug server is set, and the override block below is then skipped.
		YoServer server = YoServer.instantiate(url);
		// the landscape server's requests name this client (the random landscape is picked per client)
		LandscapeServer.defaultParams = new RequestParams();
		LandscapeServer.defaultParams.put("cid", GeneralOptions.getClientId());
		// The location server always takes the server's main URL, with or without an override.
		server.locationServerUrl = server.getServerUrl();
		if (url != null) {
			server.landscapeServerUrl = url;
			server.appdataServerUrl = url;
			// The radar URL gets a trailing slash; the other servers take the URL unchanged.
			RemoteConfigController.radarBaseUrl = url + "/";
		}
	}

	/**
	 * Normalized ids of every location in use: home, selected, recents (favorites among them) and widgets.
	 */
	public HashSet<String> collectAllLocationIds() {
		HashSet<String> ids = new HashSet<>();
		LocationManager lm = myLocationManager;
		// Every candidate goes through addId, so nulls and '#'-prefixed ids are dropped, and the
		// set merges ids that normalize alike.
		addId(ids, lm.resolveHomeId());
		addId(ids, lm.getSelectedId());
		for (String id : lm.getRecentLocations()) addId(ids, id);
		// Widget location ids go through resolveId before being added.
		for (WidgetConfig widget : myWidgetManager.getWidgets()) addId(ids, lm.resolveId(widget.locationId));
		return ids;
	}

	private static void addId(HashSet<String> ids, String id) {
		if (id == null || id.startsWith("#")) return;
		ids.add(LocationUtil.normalizeId(id));
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	public WidgetState getWidgetManager() {
		return myWidgetManager;
	}

	public UnlockManager getUnlockManager() {
		return myUnlockManager;
	}

	public UnlockManager getWidgets() {
		return myUnlockManager;
	}

	public OptionsSync getOptionsSync() {
		return myOptionsSync;
	}

	public LandscapeStorage getLandscapeStorage() {
		return myLandscapes;
	}

	public WeatherIconPicker getIconPicker() {
		return myIconPicker;
	}

	public RewardState getRewardState() {
		return myRewardState;
	}
}
