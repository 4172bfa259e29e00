/*
 * Logs Firebase analytics events. trackExternalLink classifies where an incoming intent came from.
 * logLaunchStats reports a snapshot of the setup at launch: geolocation, providers for the home
 * location, landscape category, sound and alarm clock. Both methods read shared singletons
 * (SystemContext, YoHost, options) and keep only the owning fragment as state. onCreate and
 * dispose do nothing.
 */
package yo.activity;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.SystemContext;
import rs.lib.json.JsonUtil;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.SoundVolume;
import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

public class ExternalLinkTracker {
	
	private final MainFragment activity;

	public ExternalLinkTracker(MainFragment activity) {
		this.activity = activity;
	}

	public void onCreate() {
		
	}

	public void dispose() {
	}

	/**
	 * Logs at most one "external_link_visit" event. The source is "web" for an http(s) referrer,
	 * or "Google app" for an android-app referrer from the Google search app. Any other referrer
	 * logs nothing.
	 */
	public void trackExternalLink(Intent i){
		// Referrer
		Uri referrer = getReferrerUri(i);
		if (referrer == null)
			return;

		// A referrer without a scheme matches neither branch.
		if ("http".equals(referrer.getScheme()) || "https".equals(referrer.getScheme())) {
			Bundle bundle = new Bundle();
			bundle.putString("source", "web");
			SystemContext.getInstance().firebaseAnalytics.logEvent("external_link_visit", bundle);
		} else if ("android-app".equals(referrer.getScheme())) {
			// AndroidAppUri reads the package name out of an android-app referrer URI.
			String packageName = AndroidAppUri.newAndroidAppUri(referrer).getPackageName();
			if ("com.google.android.googlequicksearchbox".equals(packageName)) {
				Bundle bundle = new Bundle();
				bundle.putString("source", "Google app");
				SystemContext.getInstance().firebaseAnalytics.logEvent("external_link_visit", bundle);
			} else if ("com.google.appcrawler".equals(packageName)) {
				// crawler visits are not tracked
			}
		}

	}

	/**
	 * Prefers the EXTRA_REFERRER Uri and falls back to parsing the EXTRA_REFERRER_NAME string.
	 * Returns null when neither extra is present.
	 */
	private Uri getReferrerUri(Intent i) {
		Uri referrer = i.getParcelableExtra(Intent.EXTRA_REFERRER);
		if (referrer != null) {
			return referrer;
		}
		String referrerName = i.getStringExtra(Intent.EXTRA_REFERRER_NAME);
		if (referrerName != null) {
			try {
				return Uri.parse(referrerName);
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}

	public void logLaunchStats() {
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		boolean isGeoLoactionEnabled = locationManager.isGeoLocationEnabled();

		Bundle bundle = new Bundle();
		bundle.putString("value", Boolean.toString(isGeoLoactionEnabled));
		SystemContext.getInstance().firebaseAnalytics.logEvent("geo_location", bundle);

		// The home location id is also sent later with the vendor landscape event.
		String locationId = locationManager.resolveHomeId();

		// Provider, station and landscape-selected events are logged only when the collection has
		// info for the home location.
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info != null) {
			String providerId = locationManager.findProviderId(locationId, "current");
			bundle = new Bundle();
			bundle.putString("providerId", providerId);
			SystemContext.getInstance().firebaseAnalytics.logEvent("current_provider", bundle);

			providerId = locationManager.findProviderId(locationId, "forecast");
			bundle = new Bundle();
			bundle.putString("providerId", providerId);
			SystemContext.getInstance().firebaseAnalytics.logEvent("forecast_provider", bundle);

			if (info.getStationInfo() != null) {
				SystemContext.getInstance().firebaseAnalytics.logEvent("weather_station_selected", null);
			}

			bundle = new Bundle();
			bundle.putString("value", Boolean.toString(GeneralOptions.wasLandscapeSelected()));
			SystemContext.getInstance().firebaseAnalytics.logEvent("was_landscape_selected", bundle);
		}


		String landscapeId = YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId("#home");

		// A hosted picture is recognised only by the substring "landscape.example" in its id.
		boolean landscapeIsHostedPicture = landscapeId.contains("landscape.example");

		// categorize native landscape by specified landscape id.
		int nativeLandscapeIndex = Arrays.asList(NativeLandscapes.nativeIds).indexOf(landscapeId);
		String landscapeCategory = landscapeId;
		boolean landscapeIsPicture = false;
		// Native ids, "#random" and the empty id keep the id itself as the category. For "#random"
		// the category is "#random" and landscapeIsPicture stays false. Any other id is a picture,
		// sorted into "picture_vendor" when hosted or "picture" otherwise.
		if (nativeLandscapeIndex != -1 || "#random".equals(landscapeId) || Utils.areEqual(landscapeId, "")) {
			//not changed
		}
		else {
			landscapeIsPicture = true;
			if (landscapeIsHostedPicture) {
				landscapeCategory = "picture_vendor";
			}
			else {
				landscapeCategory = "picture";
			}
		}

		long launchCount = GeneralOptions.getLaunchCount();

		// Only launch counts above 30 qualify; a count of exactly 30 logs nothing here.
		if (launchCount > 30) {
			bundle = new Bundle();
			bundle.putString("id", landscapeCategory);
			SystemContext.getInstance().firebaseAnalytics.logEvent("landscapes_30_launches", bundle);

			if (landscapeIsPicture && landscapeIsHostedPicture) {
				bundle = new Bundle();
				bundle.putString("locationId", locationId);
				bundle.putString("landscapeId", landscapeId);
				SystemContext.getInstance().firebaseAnalytics.logEvent("vendor_landscapes_30_launches", bundle);
			}
		}

		// The user property is set on every launch, whatever the launch count.
		SystemContext.getInstance().firebaseAnalytics.setUserProperty("landscape", landscapeCategory);

		// Any positive volume counts as sound on.
		boolean isSoundOn = SoundVolume.getVolume() > 0 ? true : false;
		bundle = new Bundle();
		bundle.putString("on", Boolean.toString(isSoundOn));
		SystemContext.getInstance().firebaseAnalytics.logEvent("sound_on", bundle);

		// Each member of the "alarmClock/alarms" object is one alarm keyed by name. When the
		// object is missing, the event below still reports false.
		JSONObject Alarms = JsonUtil.getObject(Options.getRead().getJson(), "alarmClock/alarms");


		boolean isAlarmClockEnabled = false;
		if (Alarms != null && Alarms.names() != null) {
			JSONArray names = Alarms.names();
			int n = names.length();
			for (int i = 0; i < n; i++) {
				String key = (String) names.opt(i);
				JSONObject alarm = JsonUtil.getObject(Alarms, key);

				// One alarm with enabled == 1 is enough to report true. The loop does not stop
				// early.
				int enabled = JsonUtil.getInt(alarm, "enabled");
				if (enabled == 1) {
					isAlarmClockEnabled = true;
				}
			}
		}
		bundle = new Bundle();
		bundle.putString("enabled", Boolean.toString(isAlarmClockEnabled));
		SystemContext.getInstance().firebaseAnalytics.logEvent("alarm_clock_enabled", bundle);
	}
}
