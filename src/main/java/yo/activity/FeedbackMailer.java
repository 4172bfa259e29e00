/*
 * Builds support emails describing the app's state and hands them to an email app through the
 * system chooser. buildReport assembles a one-line summary used as the subject: version and build
 * flavor, device, current location, provider, server, landscape and optional coordinates.
 * sendReport pairs it with a short prompt for the user. sendDetailedReport adds display metrics,
 * the server URL, the tail of the log buffer, the location collection and the stored options as
 * JSON. Both send methods share the same mailto intent setup and show a toast when no activity can
 * take it.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.calendar.Strings;
import rs.lib.json.JsonUtil;
import rs.lib.loader.InternetAccessLock;
import rs.lib.time.DateUtil;
import rs.lib.time.TimeFormat;
import rs.lib.util.Utils;
import rs.lib.util3.DpiScaleFactor;
import rs.lib.util3.LogConfig;

import yo.app.AppCore;
import yo.host.RandomLandscapeSettings;
import yo.host.YoHost;
import yo.host.settings.BuildDefaults;
import yo.host.settings.HostModel;
import yo.host.settings.UnlockManager;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationPrefs;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;

public class FeedbackMailer {
	private final MainFragment host;

	public FeedbackMailer(MainFragment host) {
		this.host = host;
	}

	private Activity getActivity() {
		return this.host.getActivity();
	}

	private AppCore getApp() {
		return host.getMainController();
	}

	/**
	 * Each part is appended in a fixed order, separated by spaces, after the localized report
	 * title; the version falls back to "?" when the package lookup fails.
	 */
	private String buildReport(String header) {
		String appVersion = "";
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logException(e);
			appVersion = "?";
		}
		Location location = getApp().getModel().getLocation();
		String locationId = location.getMainId();
		String locationResolvedId = location.getMainResolvedId();
		// The title comes from the info of the resolved main id, while the provider and landscape
		// lookups below use the unresolved id.
		LocationInfo info = LocationInfoCollection.geti().get(locationResolvedId);
		String locationTitle = info.formatTitleWithSubtitle();
		String sv = appVersion;
		UnlockManager um = YoHost.getInstance().getModel().getUnlockManager();
		YoHost.getInstance().getModel();
		// Flavor code: "u" by default, "f" for a free build, with "s" appended when a
		// store-distributed copy is unlocked, e.g. a free unlocked store copy gives "fs".
		String flavor = "u";
		if (HostModel.isFree()) flavor = "f"; // free
		if (um.isStoreDistributed() && um.isUnlocked()) flavor += "s";
		String text = Strings.get("YoWindow Report");
		text += " " + sv + flavor + " " + android.os.Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE
				+ " " + locationResolvedId + " " + locationTitle;
		if (info.isAutoDetected()) text += " auto";
		if (InternetAccessLock.isLocked()) {
			text += " ilocked";
		}

		LocationManager m = YoHost.getInstance().getModel().getLocationManager();
		String weatherProvider = m.findProviderId(locationId, "current");
		String forecastProvider = m.findProviderId(locationId, "forecast");
		String suffix = "";
		// A provider suffix is added only when the forecast provider has this id and the
		// current-weather provider is either the same id or its nowcasting variant; every other
		// combination adds nothing.
		if ("foreca".equals(forecastProvider)) {
			if ("foreca".equals(weatherProvider)) {
				suffix = " foreca";
			}
			else if ("foreca-nowcasting".equals(weatherProvider)) {
				suffix = " foreca-nowcasting";
			}
		}

		if (suffix != null) {
			text += suffix;
		}
		
		if (info.getStationInfo() != null) {
			text += " station=" + info.getStationInfo().getId();
		}
		
		text += " " + YoServer.geti().getServerName();

		if (ActivityLauncher.isSmallScreen(getActivity())) {
			text += " SD";
		}

		if (!NotificationPrefs.isEnabled() || !NotificationPrefs.isTemperatureEnabled()) {
			text += " !t";
		}
		
		text += " n=" + GeneralOptions.getLaunchCount();
		RandomLandscapeSettings ds = YoHost.getInstance().getRandomLandscapeSettings();
		String landscapeId = ds.findLandscapeIdForLocation(locationId);
		String resolvedLandscapeId = ds.resolveRandomPlaceholder(landscapeId);
		String landscapeTitle = landscapeId;
		// The default village landscape adds nothing. A random pick shows "#random/" and the short
		// id of the landscape it resolved to, and a landscape URL shows "#" and its short id. Any
		// other id shows its manifest name, or "picture landscape" when none is found.
		if (!Utils.areEqual(landscapeId, "com.yowindow.village")) {
			if ("#random".equals(landscapeId)) {
				landscapeTitle = "#random/" + LandscapeServer.getShortId(resolvedLandscapeId);
			}
			else {
				if (LandscapeServer.isLandscapeUrl(resolvedLandscapeId)) {
					landscapeTitle = "#" + LandscapeServer.getShortId(resolvedLandscapeId);

				}
				else {
					LandscapeInfoCollection lc = LandscapeInfoCollection.geti();
					LandscapeInfo li = lc.get(resolvedLandscapeId);
					landscapeTitle = (li != null && li.getManifest() != null) ? li.getManifest().getName() : "picture landscape";
				}
			}

			text += " " + landscapeTitle;
		}

		boolean isGeoLocationEnabled = m.isGeoLocationEnabled();
		if (isGeoLocationEnabled) {
			GeoLocationInfo geoLocationInfo = m.getGeoLocationInfo();
			// Locale.US keeps a dot as the decimal separator; four decimals turn 55.7558261 into
			// "55.7558".
			String latitude = String.format(Locale.US, "%.4f", geoLocationInfo.getLatitude());
			String longitude = String.format(Locale.US, "%.4f", geoLocationInfo.getLongitude());
			text += " " + latitude + "," + longitude;
		}

		return text;
	}

	public void sendReport() {
		String subject = buildReport("YoWindow Report");
		String text = Strings.get("YoWindow Weather") + "\n" + Strings.get("What exactly went wrong?") + " "
				+ Strings.get("We need a maximum of details.") + "\n";
		String locale = Strings.getLanguage(Strings.getLocale());
		// Adds the English note for any UI language other than en or ru.
		if (!Utils.areEqual(locale, "en") && !Utils.areEqual(locale, "ru")) {
			text += "We speak English and Russian.\n";
		}

		text += "\n";

		// ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the recipient,
		// subject and body travel as extras.
		Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SENDTO);
		emailIntent.setType("message/rfc822");
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@feedback.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		try {
			Intent chooserIntent = Intent.createChooser(emailIntent, Strings.get("Send mail") + "...");
			this.host.startActivity(chooserIntent);
		}
		catch (android.content.ActivityNotFoundException ex) {
			android.widget.Toast.makeText(getActivity(), "There are no email clients installed.", android.widget.Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void sendDetailedReport() {
		String subject = buildReport("Android detailed report");
		String text = "";
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
		TimeFormat clock = SystemContext.getInstance().getClock();
		String locationResolvedId = getApp().getModel().getLocation().getMainResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationResolvedId);
		long time = DateUtil.currentTime();
		DateUtil.addHours(time, info.getTimeZone());
		clock.formatHour(time);
		int minute = (int)Math.floor(time / (1000 * 60));
		int minuteInHour = minute % 60;
		String clockWatchTime = "" + minuteInHour;
		Configuration conf = getActivity().getResources().getConfiguration();
		// Keeps only the screen size bits of screenLayout, such as small, normal, large or xlarge.
		int screenLayout = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		text += "\nstore=" + BuildDefaults.defaultStore;
		text += "\nserverUrl=" + YoServer.geti().getServerUrl();
		text += "\n\ndensity=" + DeviceConfig.density + ", screenLayoutSize=" + screenLayout + ", dpi=" + DeviceConfig.originalDpi + ", dpiId="
				+ DpiScaleFactor.Companion.getIds()[DeviceConfig.uiDpiId] + ", screen: " + DeviceConfig.getDisplayWidth() + "x" + DeviceConfig.getDisplayHeight();
		text += "\n\n\n";
		if (LogConfig.enabled) {
			String buffer = LogConfig.buffer;
			int maxLength = 100000;
			// Keeps the last 100000 characters behind a "[cut]" marker: a 150000-character buffer
			// gives i = 50000 and the substring from 50000 to 150000.
			if (buffer.length() > maxLength) {
				int i = Math.max(0, buffer.length() - maxLength);
				buffer = "[cut]" + buffer.substring(i, i + maxLength);
			}
			text += "\nlog...\n" + buffer;
		}
		// The location collection dump and the options JSON follow the log section directly.
		text += "Locations...\n" + LocationInfoCollection.geti().toString();

		String json = JsonUtil.formatJson(Options.getRead().getJson());

		text += json;

		Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SENDTO);
		emailIntent.setType("message/rfc822");
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"android@feedback.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		try {
			// Same hand-off as sendReport, but with an unlocalized chooser title.
			Intent chooserIntent = Intent.createChooser(emailIntent, "Send mail...");
			this.host.startActivity(chooserIntent);
		}
		catch (android.content.ActivityNotFoundException ex) {
			android.widget.Toast.makeText(getActivity(), "There are no email clients installed.", android.widget.Toast.LENGTH_SHORT)
					.show();
		}
	}
}
