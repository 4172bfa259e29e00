/*
 * Describes one weather request for a location: a normalized location id, a request kind, an
 * optional provider and station, cache and timing flags, and extra query parameters. The
 * constructor must run on the task runner's thread. It rejects an unresolved "#home" id and an
 * empty id, then looks up the location's info and may add an "icao" parameter.
 * resolveServerProviderId prefers an explicitly set provider and otherwise asks the location's
 * server info. toString builds a one-line debug description plus any parameters.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util.Utils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class WeatherRequest {
    public static final String PROVIDER_METNO = "yrno";
    public static final String PROVIDER_METAR = "metar";
    public static final String PROVIDER_NWS = "nws";
    public static final String PROVIDER_FORECA = "foreca";
    public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";
    public static final String PROVIDER_DEFAULT = "default";
    public static final String PROVIDER_OWM = "owm";
    public static final String CURRENT = "current";
    public static final String FORECAST = "forecast";
    public static final String NOWCASTING = "nowcasting";
    public static final String ALL = "*";

    /**
     * Holds the two request kinds CURRENT and FORECAST; it is a public, mutable list.
     */
    public static final List<String> WEATHER_REQUESTS = new ArrayList<>(Arrays.asList(CURRENT, FORECAST));
    public long downloadDelay = 0L;
    public boolean manual = false;
    public boolean ignoreLocalCache = false;
    /**
     * Unlike the local and server caches, the HTTP cache is skipped by default.
     */
    public boolean ignoreHttpCache = true;
    public boolean ignoreServerCache = false;
    public String clientItem;
    public boolean background;
    public Map<String, String> params;
    private String myStationId;
    private String myRequestId;
    private String myProviderId;
    private String myLocationId;

    /**
     * Null when the collection has no entry for the id; resolveServerProviderId then throws unless
     * a provider was set.
     */
    final LocationInfo info;

    public WeatherRequest(String id, String requestId) {
        SystemContext.getInstance().taskRunner.checkThread();
            String locationId = LocationUtil.normalizeId(id);
        myLocationId = locationId;
        // "#home" must be replaced by a concrete location id before a request is built.
        if ("#home".equals(locationId)) {
            throw new IllegalArgumentException("locationId must be resolved");
        }

        if ("".equals(locationId)) {
            throw new IllegalStateException("locationId is an empty string");
        }
        myRequestId = requestId;
        myProviderId = null;
        myStationId = null;
        this.params = new HashMap<>();

        // The lookup uses the normalized id, so it matches the key form that normalizeId produces.
        info = LocationInfoCollection.geti().get(locationId);

        if (info != null) {

            if (info.getResolvedIcao() == null) {
                // Without a resolved ICAO, the constructor logs and returns early, so the request
                // exists with empty params.
                DebugLog.logSevere("icao is null for id=" + locationId + ", trace...\n" + Utils.currentStackTrace());
                return;
            }

            // Pass the resolved ICAO only when it differs from the one the server knows
            ServerLocationInfo serverInfo = info.getServerInfo();
            // A null server ICAO also counts as different. For example, resolved "X" against
            // server "Y" gives params {icao=X}.
            if (!info.getResolvedIcao().equals(serverInfo.getIcao())) {
                this.params.put("icao", info.getResolvedIcao());
            }
        }
    }

    @Override
    public String toString() {

        // For example, "loc/current/yrno, stationId=S" when a provider and a station are set.
        String result = getLocationId()+"/"+getRequestId();

        if (myProviderId != null) {
            result += "/" + myProviderId;
        }

        if (getStationId() != null) {
            result += ", stationId=" + getStationId();
        }

        if (ignoreServerCache) {
            result += ", ignoreServerCache=" + ignoreServerCache;
        }
        String parameters = DebugLog.mapToString(params);
        if (parameters != null && !"".equals(parameters)) {
            result += "\nparams...\n" + parameters;
        }

        return result;
    }

    public String getLocationId() {
        return myLocationId;
    }

    public void setLocationId(String locationId) {
        myLocationId = locationId;
    }

    public String getRequestId() {
        return myRequestId;
    }

    public void setRequestId(String requestId) {
        myRequestId = requestId;
    }

    /**
     * @param providerId - provider id; an empty string is reported and stored as null
     */
    public void setProviderId(String providerId) {
        boolean isEmpty = "".equals(providerId);
        // If the assertion does not stop execution, the empty id is reported and stored as null.
        // resolveServerProviderId then falls back to the location's server info.
        Utils.assertTrue(!isEmpty, "providerId is empty string");
        if (isEmpty) {
            DebugLog.reportAssert("WeatherRequest.setProviderId(), providerId is empty string", "this=" + this + ", stack...\n" + Utils.currentStackTrace());
            providerId = null;
        }
        myProviderId = providerId;
    }

    public String getProviderId() {
        return myProviderId;
    }

    public String resolveServerProviderId() {
        // An explicit provider wins and skips the location checks below.
        if (myProviderId != null) return myProviderId;

        if ("".equals(getLocationId())) {
            throw new IllegalStateException("myLocationId is an empty string");
        }

        if (info == null) {
            // Records the location id in the crash report before the exception is thrown.
            Crashlytics.setString("myLocationId", getLocationId());
            throw new IllegalStateException("info missing");
        }

        // The server info picks the provider for this request kind, such as CURRENT or FORECAST.
        return info.getServerInfo().getProviderId(getRequestId());
    }


    public String getStationId() {
        return myStationId;
    }

    public void setStationId(String stationId) {
        myStationId = stationId;
    }


}
