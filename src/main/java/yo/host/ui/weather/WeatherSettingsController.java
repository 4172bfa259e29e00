/*
 * Reads and edits the weather provider choices for one location. setLocationId, or
 * loadSelectedLocation, must run first: it resolves the city id and fetches the LocationInfo that
 * nearly every other method reads. The selection methods write a provider id, and for current
 * weather a station, into that LocationInfo. When asked, they apply it and then invalidate and
 * apply the LocationManager; saveChanges always does both. The label methods build display text
 * from the same LocationInfo and fall back to WeatherManager's resolved provider when no override
 * is set. openStationList starts the station picker with coordinates and a day/night flag.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.astro.DayTimeCalculator;
import rs.lib.calendar.Strings;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsController {
    private LocationManager locationManager;
    private LocationInfo locationInfo;
    private String locationId;
    private String cityId;
    private StationInfo selectedStation;
    private String providerId;
    /**
     * Created lazily by getNightCalculator and reused across isNight calls.
     */
    private DayTimeCalculator nightCalculator;

    public WeatherSettingsController() {
        this.locationManager = YoHost.getInstance().getModel().getLocationManager();
    }

    public void loadSelectedLocation() {
        setLocationId(this.locationManager.getSelectedId());
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
        this.cityId = this.locationManager.resolveCityId(locationId);
        this.locationInfo = LocationInfoCollection.geti().get(this.cityId);
    }

    public LocationInfo getLocationInfo() {
        return this.locationInfo;
    }

    public CharSequence getCurrentProviderName() {
        LocationInfo info = getLocationInfo();
        StationInfo station = info != null ? info.getStationInfo() : null;
        // With no station, the label is the location's override name, or the name of
        // WeatherManager's resolved current provider when there is no override.
        if (station == null) {
            String providerId = getProviderId2("current");
            if (providerId == null) providerId = WeatherManager.geti().resolveProviderId("current");
            return WeatherManager.geti().getProviderName("current", providerId);
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(station.getName());
        String id = station.getCleanId();
        if (id != null) {
            sb.insert(0, (id + " "));
            // The bold span covers only the id. The prefix inserted afterwards shifts the span
            // along with the text. For example, station id "X1" named "Park" becomes "Weather
            // station: X1 Park" with "X1" bold; StyleSpan(1) is Typeface.BOLD.
            sb.setSpan(new StyleSpan(1), 0, id.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        sb.insert(0, Strings.get("Weather station") + ": ");
        return sb;
    }

    /**
     * Same station formatting as getCurrentProviderName but without the "Weather station" prefix,
     * and "Default" when no station is set.
     */
    public CharSequence getStationLabel() {
        LocationInfo info = getLocationInfo();
        StationInfo station = info != null ? info.getStationInfo() : null;

        if (station == null) return Strings.get("Default");

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(station.getName());
        String id = station.getCleanId();
        if (id != null) {
            sb.insert(0, (id + " "));
            sb.setSpan(new StyleSpan(1), 0, id.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public CharSequence getForecastProviderName() {
        String providerId = getProviderId2("forecast");
        if (providerId == null) providerId = WeatherManager.geti().resolveProviderId("forecast");
        return WeatherManager.geti().getProviderName("forecast", providerId);
    }

    public String getDefaultProviderId(String which) {
        return this.locationManager.resolveDefaultProviderId(this.locationId, which);
    }

    /**
     * Changes the global provider in WeatherManager for the given kind and leaves this location's
     * LocationInfo untouched.
     */
    public void onGlobalProviderSelected(String providerId, String which) {
        DebugLog.logDebugFormatted("WeatherSettingsController", "onGlobalProviderSelected: %s, requestId=%s", providerId, which);
        WeatherManager.geti().setProviderId(which, providerId);
        this.providerId = providerId;
    }

    /**
     * Returns the location's own override for "current" or "forecast". null means the location
     * follows the default. Requires setLocationId to have been called.
     */
    public String getProviderId2(String which) {
        String id = getLocationInfo().getProviderId(which);
        return id;
    }

    public void onForecastProviderSelected(String providerId, boolean updateServer) {
        DebugLog.logDebugFormatted("WeatherSettingsController", "onForecastProviderSelected: %s, apply=%b", providerId, Boolean.valueOf(updateServer));
        this.providerId = providerId;
        // An empty id is reported as an assertion and then stored as null, which means no
        // override.
        if ("".equals(providerId)) {
            DebugLog.reportAssert("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string",
                    "stack...\n" + Utils.currentStackTrace());
            providerId = null;
        }
        LocationInfo info = getLocationInfo();
        info.setProviderId("forecast", providerId);
        // The LocationInfo is applied before the manager is invalidated and applied, so the
        // manager works from the updated location data.
        if (updateServer) info.apply();
        if (updateServer) {
            this.locationManager.invalidate();
            this.locationManager.apply();
        }
    }

    public void onCurrentProviderSelected(String providerId, boolean updateServer) {
        DebugLog.logDebugFormatted("WeatherSettingsController", "onCurrentProviderSelected: %s, apply=%b", providerId, Boolean.valueOf(updateServer));
        this.providerId = providerId;
        // Choosing a plain provider for current weather drops any station chosen earlier, both
        // here and in the LocationInfo.
        this.selectedStation = null;
        LocationInfo info = getLocationInfo();
        info.setProviderId("current", providerId);
        info.setStationInfo(null);

        if (updateServer) info.apply();
        if (updateServer) {
            this.locationManager.invalidate();
            this.locationManager.apply();
        }
    }

    public void saveChanges() {
        getLocationInfo().apply();
        this.locationManager.invalidate();
        this.locationManager.apply();
    }

    public DayTimeCalculator getNightCalculator() {
        if (this.nightCalculator == null)  this.nightCalculator = new DayTimeCalculator();
        return this.nightCalculator;
    }

    public void openStationList(Activity activity, int requestCode) {
        // Needs setLocationId first. The home location with geolocation enabled uses the live
        // geolocation coordinates, and every other location uses its stored earth position.
        if (this.cityId == null) throw new RuntimeException("locationId missing");

        Intent intent = new Intent();
        double latitute;
        double longitude;

        if (this.locationManager.isGeoLocationEnabled() && Utils.areEqual(this.locationId, "#home")) {
            GeoLocationInfo info = this.locationManager.getGeoLocationInfo();
            latitute = info.getLatitude();
            longitude = info.getLongitude();
        } else {
            latitute = this.locationInfo.getEarthPosition().getLatitude();
            longitude = this.locationInfo.getEarthPosition().getLongitude();
        }

        intent.putExtra("extraServerScriptUrl", YoServer.geti().getServerScriptUrl());
        intent.putExtra("extraLatitudeId", latitute);
        intent.putExtra("extraLongitudeId", longitude);
        intent.putExtra("extraLocationId", this.cityId);
        long now = DateUtil.currentTime();
        // The picker is told whether it is night at the location right now, using the shared night
        // calculator.
        intent.putExtra("extraIsNight", isNight(now, this.locationInfo));
        intent.setClass(activity, StationListActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public boolean isNight (long moment, LocationInfo locationInfo) {
        DayTimeCalculator c = getNightCalculator();
        // setTime changes the shared calculator, so each call overwrites the moment used by the
        // previous one.
        c.setTime(moment);
        // the sun is below the horizon
        double z = c.getSunPosition(locationInfo.getEarthPosition()).elevation;
        boolean isNight = (z<0);
        return isNight;
    }


    /**
     * Sets both the current provider and its station. With apply true only the LocationInfo is
     * applied; the LocationManager is not invalidated here.
     */
    public void onStationSelected(String providerId, StationInfo st, boolean apply) {
        DebugLog.logDebugFormatted("WeatherSettingsController", "onStationSelected: providerId=%s, st=%s, apply=%b", providerId, st, Boolean.valueOf(apply));
        this.locationInfo.setProviderId("current", providerId);
        this.locationInfo.setStationInfo(st);
        this.providerId = providerId;
        this.selectedStation = st;
        if (apply) this.locationInfo.apply();
    }

    /**
     * Builds "current / forecast" from the location's overrides, or just "Default" when neither is
     * set. A station with a current override shows as "Weather station: id name". For example,
     * current null and forecast "x" give "Default / " plus the name of "x". A null current name is
     * logged to Crashlytics and yields "". The text is returned through toString, so the bold span
     * is dropped.
     */
    public CharSequence getProvidersSummary() {
        LocationInfo info = this.getLocationInfo();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String currentProviderId = info.getProviderId("current");
        String forecastProviderId = info.getProviderId("forecast");
        if (currentProviderId == null && forecastProviderId == null) {
            sb.append(Strings.get("Default"));
        } else {
            StationInfo station = info.getStationInfo();
            if (currentProviderId != null && info.getStationInfo() != null) {
                sb.append(station.getName());
                String stationId = station.getCleanId();
                if (stationId != null) {
                    sb.insert(0, (stationId + " "));
                    sb.setSpan(new StyleSpan(1), 0, stationId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                sb.insert(0, Strings.get("Weather station") + ": ");
            } else {
                String currentProviderName = this.getProviderName2(currentProviderId);
                if (currentProviderName == null) {
                    Crashlytics.setString("currentProviderId", currentProviderId);
                    Crashlytics.logException(new IllegalStateException("providerName is null"));
                    return "";
                }
                sb.append(currentProviderName);
            }
            sb.append(" / ");
            sb.append(this.getProviderName2(forecastProviderId));
        }
        return sb.toString();
    }

    private String getProviderName2(String providerId) {
        // null means no override, so it is shown as "Default".
        if (providerId == null) return Strings.get("Default");
        return WeatherManager.getProviderName(providerId);
    }

    /**
     * Clears the override for the given kind, and for "current" also the station. Nothing is
     * applied here, so a caller must still call saveChanges to persist the change.
     */
    public void resetProvider(String requestId) {
        getLocationInfo().setProviderId(requestId, null);
        if ("current".equals(requestId)) getLocationInfo().setStationInfo(null);
    }
}
