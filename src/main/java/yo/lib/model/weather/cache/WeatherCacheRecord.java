/*
 * Holds one cached weather result for a location and request kind, together with its download
 * metadata, and round-trips it through JSON. Subclasses supply the weather payload through
 * createCopy, doReadWeatherJson and writeWeatherJson, while this class handles the metadata.
 * Freshness is derived from the last successful download time: isExpired applies a fixed age for
 * each request kind, and isUpdated applies the reported expire age plus a margin. Download times
 * are stored as GMT strings, and the String setters and setDownloadTime(long) pass them through
 * correctDownloadTime, which clamps future times to now.
 */
package yo.lib.model.weather.cache;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.json.JsonUtil;
import rs.lib.LibException;
import rs.lib.LibExceptionJson;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

/**
 * Weather cache record: loaded weather plus download metadata, stored as JSON.
 */
abstract public class WeatherCacheRecord implements Cloneable {
	/**
	 * One hour: a current-weather record whose last successful download is older than this counts
	 * as expired.
	 */
	private static final long CURRENT_WEATHER_AGE_EXPIRED_MS = 3600000;
	/**
	 * Eight hours: the same limit for forecast records.
	 */
	private static final long FORECAST_WEATHER_AGE_EXPIRED_MS = 28800000;
	/**
	 * Download interval used when the expire age is -1
	 */
	private static final int DEFAULT_DOWNLOAD_INTERVAL_SEC = 1800;
	protected static final String KEY_WEATHER = "weatherModel";
	private static final String KEY_LOCATION_ID = "locationId";
	private static final String KEY_REQUEST_ID = "requestId";
	private static final String KEY_INTERNAL_PROVIDER_ID = "internalProviderId";
	private static final String KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime";
	private static final String KEY_STATION_ID = "stationId";
	private static final String KEY_EXPIRE_AGE_SEC = "expireAgeSec";
	private static final String KEY_DOWNLOAD_TIME = "downloadTime";
	private static final String KEY_ERROR = "error";
	private static final String DEFAULT_LOCATION_ID = "";
	private static final String DEFAULT_REQUEST_ID = "";
    private static final String DEFAULT_PROVIDER_ID = "";
	/**
	 * Seconds added to the expire age when computing the next download interval.
	 */
	private static final int HTTP_CACHE_CAP_SEC = 65;
	/**
	 * GMT date strings parsed with DateUtil.parseDateAlt; null or empty means no download yet, and
	 * the AsDate getters turn that into 0.
	 */
	private String myDownloadTime;
	private String mySuccessfulDownloadTime;
	/**
	 * Expire age reported with the download; -1 selects the 1800-second default interval, and a
	 * missing JSON value reads as 0.
	 */
	private int myExpireAgeSec;
	private String myStationId;
	private LibException myError;
	/**
	 * Location id this weather record was requested for
	 */
	private String locationId = DEFAULT_LOCATION_ID;
	/**
	 * Weather request id this weather record was requested for, possible values: "current", "forecast", "nowcasting"
	 */
	private String requestId = DEFAULT_REQUEST_ID;

	private String internalProviderId = DEFAULT_PROVIDER_ID;
    
    public String providerId;
	/**
	 * Not written by writeMeta, so this flag lives only in memory.
	 */
	private boolean savePending;

	/**
	 * Set by readJson when the JSON holds a weather object; writeJson writes weather only when
	 * this is true.
	 */
	protected boolean myIsWeatherLoaded;
	public WeatherCacheRecord(String locationId, String requestId, String internalProviderId) {
		Utils.assertNotNull(locationId, "locationId can NOT be null");
		this.locationId = locationId;
		Utils.assertNotNull(requestId, "requestId can NOT be null");
		this.requestId = requestId;
		// A null provider id is kept as the empty string, which getProviderId turns back into
		// null.
		this.internalProviderId = internalProviderId==null ? "" : internalProviderId;
	}
	
	public String getLocationId() {
    	return locationId;
    }
	
	public void setLocationId(String locationId) {
		Utils.assertNotNull(locationId, "locationId can NOT be null");
    	this.locationId = locationId;
    }
	
	public String getRequestId() {
    	return requestId;
    }
	
	public void setRequestId(String requestId) {
		Utils.assertNotNull(requestId, "requestId can NOT be null");
    	this.requestId = requestId;
    }

	/**
	 * Weather provider id this weather record was requested for.
	 */
	public String getInternalProviderId() {
		return internalProviderId;
	}

	public void setInternalProviderId(String internalProviderId) {
		Utils.assertNotNull(internalProviderId, "providerId can NOT be null");
		this.internalProviderId = internalProviderId;
	}

	/**
	 * Station id of this weather record
	 */
	public String getStationId() {
    	return myStationId;
    }
	
	public void setStationId(String stationId) {
    	this.myStationId = stationId;
    }
	
	public boolean isExpired() {
		long gmt = DateUtil.currentTime();
        long lastSuccessfulLoaded = getSuccessfulDownloadTimeAsDate();
	    // A record with no successful download yet counts as expired.
	    if(lastSuccessfulLoaded==0) return true;
	    long expiredAge = 0;
	    // Any request id other than current or forecast, including nowcasting, throws below.
	    if("current".equals(requestId)) expiredAge = CURRENT_WEATHER_AGE_EXPIRED_MS;
	    else if("forecast".equals(requestId)) expiredAge = FORECAST_WEATHER_AGE_EXPIRED_MS;
	    else {
	    	throw new IllegalStateException("Unexpected requestId=" + requestId);
	    }
	    // Example: a current record loaded at 10:00 GMT becomes expired once more than 3600000 ms
	    // have passed, just after 11:00.
	    boolean isExpired = gmt - lastSuccessfulLoaded > expiredAge;
	    return isExpired;
    }

	public boolean isUpdated() {
		long nextDownloadGmt = getNextDownloadGmt();
		// If DateUtil reports the next download time as invalid, the record is treated as not up
		// to date.
		if(DateUtil.isInvalid(nextDownloadGmt)) return false;
		long gmt = DateUtil.currentTime();
	    return gmt <= nextDownloadGmt;
    }
	
	public long getNextDownloadGmt() {
		// With no successful download, the next download is due at time 0.
		if(mySuccessfulDownloadTime==null) return 0;
	    // Example: an expire age of 600 gives 600 + 65 = 665 seconds, so the next download is due
	    // 665000 ms after the last successful one.
	    return DateUtil.parseDateAlt(mySuccessfulDownloadTime) + getNextDownloadIntervalSec()*1000;
    }
	
	/**
	 * Returns download time gmt string
	 */
	public String getDownloadTime() {
    	return myDownloadTime;
    }
	
	public long getDownloadTimeAsDate() {
		if(TextUtils.isEmpty(myDownloadTime)) return 0L;
		return DateUtil.parseDateAlt(myDownloadTime);
	}

	@Override
	public Object clone() {
		// createCopy is the subclass hook that builds the new instance; the metadata below is then
		// copied onto it.
		WeatherCacheRecord c = createCopy();
		c.myDownloadTime = myDownloadTime;
		// This goes through correctDownloadTime, so a stored future time is clamped to now on the
		// copy, while myDownloadTime above is copied unchanged.
		c.setSuccessfulDownloadTime(mySuccessfulDownloadTime);
		c.setExpireAgeSec(myExpireAgeSec);
		// setError only assigns, so the copy shares the same error object.
		c.setError(myError);
		c.setStationId(myStationId);
		c.myIsWeatherLoaded = myIsWeatherLoaded;
    	return c;
    }
	
	abstract protected WeatherCacheRecord createCopy();

	public static WeatherCacheRecord clone(WeatherCacheRecord source) {
		if(source==null) return null;
		return (WeatherCacheRecord) source.clone();
	}
	
	public int getExpireAgeSec() {
    	return myExpireAgeSec;
    }

	/**
	 * Calculates and returns next download interval in seconds
	 */
	public long getNextDownloadIntervalSec() {
		if(myExpireAgeSec==-1) return DEFAULT_DOWNLOAD_INTERVAL_SEC;
		if(myExpireAgeSec==-1) return DEFAULT_DOWNLOAD_INTERVAL_SEC;
		// The cast to long happens before the addition, so a large expire age cannot overflow int
		// here.
		return (long) myExpireAgeSec + HTTP_CACHE_CAP_SEC;
	}

	public void setExpireAgeSec(int expireAgeSec) {
    	myExpireAgeSec = expireAgeSec;
    }
	
	public LibException getError() {
		return myError;
	}
	
	public void setError(LibException error) {
		myError = error;
	}

	/**
	 * Returns last successful load time gmt string
	 */
	public String getSuccessfulDownloadTime() {
    	return mySuccessfulDownloadTime;
    }
	
	/**
	 * Returns last successful load time gmt timestamp
	 */
	public long getSuccessfulDownloadTimeAsDate() {
		if(TextUtils.isEmpty(mySuccessfulDownloadTime)) return 0L;
		return DateUtil.parseDateAlt(mySuccessfulDownloadTime);
	}
	
	public void setSuccessfulDownloadTime(String successfulDownloadTime) {
		this.mySuccessfulDownloadTime = correctDownloadTime(successfulDownloadTime);
    }
	
	public void setSuccessfulDownloadTime(long successfulDownloadTime) {
		// This overload stores the formatted time without the future-time check.
		this.mySuccessfulDownloadTime = downloadTimeToString(successfulDownloadTime);
    }
	
	public void setDownloadTime(String downloadTime) {
    	this.myDownloadTime = correctDownloadTime(downloadTime);
    }

	/**
	 * Sets download time from gmt date
	 */
	public void setDownloadTime(long downloadTime) {
		setDownloadTime(downloadTimeToString(downloadTime));
    }
	
	public static String downloadTimeToString(long downloadTime) {
		return DateUtil.formatDate(downloadTime);
    }

	private String correctDownloadTime(String downloadTime) {
		long gmt = DateUtil.currentTime();
		long downloadTimeNative = TextUtils.isEmpty(downloadTime) ? 0 : DateUtil.parseDateAlt(downloadTime);
		// One second of clock skew is allowed; only a time more than 1000 ms ahead of now is
		// replaced by the current time and reported through analytics.
		if(downloadTimeNative!=0 && downloadTimeNative > gmt + 1000L) {
			String correctedTimeString = DateUtil.formatDate(gmt);
			String detail = "gmt=" + gmt + ", downloadTime=" + downloadTimeNative + ", downloadTimeString=" + downloadTime + ", correctedTime=" + correctedTimeString + ", trace...\n" + Utils.currentStackTrace();
			DebugLog.analyticsAssert2("WeatherCacheRecord.correctDownloadTime(). Download time is in the future", detail);
			downloadTime = correctedTimeString;
		}
		return downloadTime;
	}
	
	public String getProviderId() {
		return "".equals(internalProviderId) ? null : internalProviderId;
	}

	public boolean isSavePending() {
		return savePending;
	}

	public void setSavePending(boolean savePending) {
		this.savePending = savePending;
	}
	
	public void readWeatherJson(JSONObject o) {
		doReadWeatherJson(o);
	}

	public void readJson(JSONObject jo) {
		locationId = JsonUtil.getString(jo, KEY_LOCATION_ID, DEFAULT_LOCATION_ID);
		requestId = JsonUtil.getString(jo, KEY_REQUEST_ID, DEFAULT_REQUEST_ID);
		internalProviderId = JsonUtil.getString(jo, KEY_INTERNAL_PROVIDER_ID, DEFAULT_PROVIDER_ID);

		// Only the three known request ids are accepted. For any other id the failure is logged to
		// Crashlytics and reading stops, so weather, times, expire age, error and station keep
		// their previous values.
		boolean isValidRequestId = "current".equals(requestId) || "forecast".equals(requestId) || "nowcasting".equals(requestId);
		Utils.assertTrue(isValidRequestId, "Ouch!");
		if (!isValidRequestId) {
			Crashlytics.setString(KEY_REQUEST_ID, requestId);
			Crashlytics.logException(new IllegalStateException("unexpected requestId"));
			return;
		}

        
		// Weather is read before the metadata and only when present, and its presence sets the
		// loaded flag.
		JSONObject weatherJo = (JSONObject) JsonUtil.getJsonObject(jo, KEY_WEATHER);
		myIsWeatherLoaded = weatherJo != null;
        if (myIsWeatherLoaded) {
            doReadWeatherJson(weatherJo);
        }
        
		mySuccessfulDownloadTime = JsonUtil.getString(jo, KEY_SUCCESSFUL_DOWNLOAD_TIME, (String) null);
		myDownloadTime = JsonUtil.getString(jo, KEY_DOWNLOAD_TIME, (String) null);
		// A missing expire age reads as 0, which gives a 65-second download interval.
		myExpireAgeSec = JsonUtil.getInt(jo, KEY_EXPIRE_AGE_SEC, 0);
		
		JSONObject errorJo = (JSONObject) JsonUtil.getJsonObject(jo, KEY_ERROR);
		// When the JSON has no error object, an error already held is kept rather than cleared.
		if(errorJo!=null) {
			myError = LibExceptionJson.fromJson(errorJo);
		}
		
		myStationId = JsonUtil.getString(jo, KEY_STATION_ID, (String) null);
	}
	
	abstract protected void doReadWeatherJson(JSONObject jData);

	public boolean isWeatherLoaded() {
		return myIsWeatherLoaded;
	}
	
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		writeJson(jo);
		return jo;
	}

	public void writeJson(JSONObject jo) {
	    // A record read without weather is written back without it, while the metadata is always
	    // written.
	    if(isWeatherLoaded()){
	    	JSONObject jWeather = new JSONObject();
	    	writeWeatherJson(jWeather);
	    	JsonUtil.putObject(jo, KEY_WEATHER, jWeather);
	    }
		writeMeta(jo);
	}
	
	public abstract void writeWeatherJson(JSONObject jo);
	
	private void writeMeta(JSONObject jo) {
		JsonUtil.putString(jo, KEY_LOCATION_ID, locationId);
		JsonUtil.putString(jo, KEY_REQUEST_ID, requestId);
		JsonUtil.putString(jo, KEY_INTERNAL_PROVIDER_ID, internalProviderId);
		JsonUtil.putString(jo, KEY_SUCCESSFUL_DOWNLOAD_TIME, mySuccessfulDownloadTime);
		JsonUtil.putString(jo, KEY_DOWNLOAD_TIME, myDownloadTime);
		JsonUtil.putInt(jo, KEY_EXPIRE_AGE_SEC, myExpireAgeSec);
		
		// The error key is left out when there is no error.
		if(myError!=null) {
			JSONObject errorJo = new JSONObject();
			LibExceptionJson.toJson(myError, errorJo);
			JsonUtil.putObject(jo, KEY_ERROR, errorJo);
		}
		
		JsonUtil.putString(jo, KEY_STATION_ID, myStationId);
	}
	
	public static interface Callback {
		public void run(WeatherCacheRecord result);
	}
}
