/*
 * Holds the user-side settings of one location (name override, ICAO, landscape, provider ids,
 * season, station, demo flag) on top of a ServerLocationInfo. It also answers calendar, country
 * and sun questions from the server's path, time zone and position. Setters mark flags in a
 * pending LocationInfoDelta through requestDelta(), and apply() hands that delta to onChange
 * listeners as one event and clears it. Districts take their title and landscape from a city
 * instance that requestCityInfo() resolves once from LocationInfoCollection. Nearly every member
 * starts with assertThread(), which flushes the owning controller unless seal() has been called.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.astro.DayTimeCalculator;
import rs.lib.astro.AstroPoint;
import rs.lib.geo.EarthPosition;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.json.JsonUtil;
import rs.lib.signal.SignalEvent;
import rs.lib.signal.EventDispatcher;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.lib.model.location.climate.SeasonMap;

public class LocationInfo extends EventDispatcher {
	/**
	 * Type codes for isNotableDate(); any other value makes it return false.
	 */
	public static final int HALLOWEEN = 1;
	public static final int VALENTINE = 2;
	public static final int FOOL_DAY = 3;
	public static final int EASTER = 4;
	public static final int INDEPENDENCE_DAY = 5;

	public transient Signal onChange = new Signal();

	private ServerLocationInfo myServerInfo;

	private String myName;
	private String myIcao;
	private boolean myIsAutoDetected;

	private String myLandscapeId;
	private String myCurrentProviderId; // nowcasting may be different
	private String myForecastProviderId;
	private String mySeasonId;
	private boolean myIsDemo = false;

	// transient fields group
	private transient int myTrafficSide;
	/**
	 * Country id cut from the server path by getCountryId() and cached; isOrthodoxCountry() and
	 * getIndependenceDate() read this field directly, without parsing.
	 */
	private transient String myCountryId;
	/**
	 * Region id cached by getRegionId(); it stays null when the path lacks a region segment, so
	 * that case is parsed again on each call.
	 */
	private transient String myRegionId;
	/**
	 * Created lazily and reused; each sun query sets its time before reading a position.
	 */
	private transient DayTimeCalculator mySunMoonStateComputer;

	/**
	 * When true, assertThread() returns at once; only seal() sets it.
	 */
	private boolean myIsSealed;
	/**
	 * Change flags gathered since the last apply(); null means nothing is pending.
	 */
	private transient LocationInfoDelta myDelta;
	private Controller myThreadController;
	/**
	 * City of a district, resolved lazily by requestCityInfo() or copied in setContent() and
	 * copy().
	 */
	private LocationInfo myCityInfo;

	private StationInfo myStationInfo;

	/**
	 * Adopts the controller registered for the current thread, if any, and passes it on to the
	 * server info; serverInfo may be null, as for instances filled later by readJson().
	 */
	public LocationInfo (ServerLocationInfo serverInfo) {
		myServerInfo = serverInfo;
		Controller tc = ControllerRegistry.getCurrent();
		if (tc != null) {
			setThreadController(tc);
		}
	}

	public synchronized ServerLocationInfo getServerInfo () {
		assertThread();
		return myServerInfo;
	}

	public synchronized boolean isComplete() {
		assertThread();
		return myServerInfo != null;
	}

	public synchronized String getId () {
		assertThread();
		return myServerInfo.getId();
	}

	/**
	 * Returns the server's city id when present, otherwise this location's own id.
	 */
	public String resolveCityId () {
		assertThread();
		String id = myServerInfo.getCityId();
		if (id != null) return id;
		return getId();
	}

	public synchronized void setIsAutoDetected(boolean is) {
		assertThread();
		if (myIsAutoDetected == is) return;
		myIsAutoDetected = is;

	}

	public synchronized boolean isAutoDetected() {
		assertThread();
		return myIsAutoDetected;
	}

	/**
	 * A local name set by setName() wins over the server name; hasName() tells which one is in
	 * effect.
	 */
	public synchronized String getName () {
		assertThread();
		if (myName != null) return myName;
		return myServerInfo.getName();
	}

	public synchronized boolean hasName () {
		assertThread();
		return myName != null;
	}

	/**
	 * Stores even an equal value and always flags the whole delta.
	 */
	public synchronized void setName(String value) {
		assertThread();
		myName = value;
		requestDelta().all = true;
	}

	public synchronized void setIcao(String value) {
		assertThread();
		myIcao = value;
		requestDelta().all = true;
	}

	/**
	 * Local ICAO first, then the server's; getIcao() returns only the local one, which may be
	 * null.
	 */
	public synchronized String getResolvedIcao () {
		assertThread();
		if (myIcao != null) return myIcao;
		return myServerInfo.getIcao();
	}

	public synchronized String getIcao () {
		assertThread();
		return myIcao;
	}

	public synchronized String getPath () {
		assertThread();
		return myServerInfo.getPath();
	}

	public synchronized EarthPosition getEarthPosition () {
		assertThread();
		return myServerInfo.getEarthPosition();
	}

	public synchronized float getTimeZone () {
		assertThread();
		return myServerInfo.getTimeZone();
	}

	public synchronized SeasonMap getSeasonMap () {
		assertThread();
		return myServerInfo.getSeasonMap();
	}

	public synchronized void setLandscapeId (String id) {
		assertThread();
		// On emulated layouts the "#global" id is reported and ignored, so the previous id stays.
		if (DeviceConfig.emulatedLayout && "#global".equals(id)) {
			DebugLog.reportAssertNoDetail("#global is not allowed on TVs.");
			return;
		}
		// The literal string "null" is logged and stored as a real null, which keeps writeJson()
		// from throwing on it.
		if ("null".equals(id)) {
			Crashlytics.logException(new IllegalStateException("landscape id is null string"));
			id = null;
		}
		// Equal ids raise no delta.
		if (Utils.areEqual(myLandscapeId, id)) return;
		myLandscapeId = id;
		requestDelta().landscape = true;
	}

	public synchronized String getLandscapeId() {
		assertThread();
		return myLandscapeId;
	}

	/**
	 * For a district the city's landscape id replaces this instance's own, even when the city has
	 * none; a null result then falls back to the server's choice.
	 */
	public synchronized String findLandscapeId() {
		assertThread();
		String result = myLandscapeId;
		if (myServerInfo.isDistrict()) {
			LocationInfo cityInfo = requestCityInfo();
			result = cityInfo.getLandscapeId();
		}
		if (result != null) return result;
		return myServerInfo.findLandscapeId();
	}

	public synchronized long getTime() {
		assertThread();
		float timeZone = myServerInfo.getTimeZone();
		// A NaN time zone yields 0 instead of a shifted time.
		if (Float.isNaN(timeZone)) return 0;
		return DateUtil.nowPlusHours(timeZone);
	}

	public synchronized String getCountryId() {
		assertThread();
		if (myCountryId != null) return myCountryId;

		// The country id is the path text before the first slash; for the path
		// "2635167/6269131/2640729" it is "2635167". A null path or one with no slash throws.
		String path = getPath();
		int end = -1;
		if (path != null) {
			end = path.indexOf("/");
		}
		if (end == -1) {
			throw new IllegalStateException("LocationInfo.getCountryId(), country id missing");
		}
		myCountryId = path.substring(0, end);
		return myCountryId;
	}

	public synchronized String getRegionId() {
		assertThread();
		if (myRegionId != null) return myRegionId;
		int begin = -1;
		int end = -1;

		// The region id is the text between the first and second slashes; for
		// "2635167/6269131/2640729" it is "6269131".
		String path = getPath();
		if (path != null) {
			begin = path.indexOf("/");
			if (begin != -1) {
				end = path.indexOf("/", begin + 1);
			}
		}
		// A missing segment is logged with the path and returns null instead of throwing, unlike
		// getCountryId().
		if (begin == -1 || end == -1) {
			Crashlytics.setString("path", getPath());
			Crashlytics.logException(new IllegalStateException("LocationInfo.getRegionId(), region id missing"));
			return null;
		}
		myRegionId = path.substring(begin + 1, end);
		return myRegionId;
	}

	public synchronized boolean isUsa() {
		assertThread();
		return Utils.areEqual(getCountryId(), "6252001");
	}

	public synchronized boolean isCis() {
		assertThread();
		String c = getCountryId();
		return Utils.areEqual(c, "2017370") || isUkraine() || Utils.areEqual(c, "630336") || Utils.areEqual(c, "1522867"); // Russia, Ukraine, Belarus, Kazakhstan
	}

	public boolean isUkraine() {
		assertThread();
		return Utils.areEqual(getCountryId(), "690791");
	}

	public synchronized boolean isOrthodoxCountry() {
		assertThread();
		// isCis() runs getCountryId() first, which fills myCountryId, so the direct field
		// comparisons here see the parsed id.
		return isCis() || "3194884".equals(myCountryId) || "6290252".equals(myCountryId);
	}
	
	/**
	 * Reads myCountryId without parsing, so getCountryId() must have run first; 0 means no known
	 * date for the country.
	 */
	public synchronized long getIndependenceDate() {
		assertThread();
		if ("6252001".equals(myCountryId)) {
			return DateUtil.dateFromFields(2000, 7, 4);
		}
		if ("6251999".equals(myCountryId)) {
			return DateUtil.dateFromFields(2000, 7, 1);
		}
		if ("2017370".equals(myCountryId)) { // RU
			return DateUtil.dateFromFields(2000, 6, 12);
		}
		return 0;
	}
	

	public void setProviderId(String requestId, String id) {
		assertThread();
		// An empty id is reported and treated as null.
		if ("".equals(id)) {
			DebugLog.reportAssert("LocationInfo.setProviderId(), providerId is empty string", "requestId="+requestId+", stack...\n"+Utils.currentStackTrace());
			id = null;
		}
		// getProviderId() runs first, so an unknown requestId throws there; a value equal to the
		// stored one returns before any store.
		if (Utils.areEqual(getProviderId(requestId), id)) {
			return;
		}
		// Only "current" and "forecast" are stored; any other requestId that gets this far, such
		// as "nowcasting" with an id other than its fixed one, throws.
		if ("current".equals(requestId)) {
			myCurrentProviderId = id;
		}
		else
		if ("forecast".equals(requestId)) {
			myForecastProviderId = id;
		}
		else {
			throw new IllegalStateException("Unexpected providerId="+id);
		}
		requestDelta().all = true;
	}

	public String getProviderId (String requestId) {
		assertThread();
		if ("current".equals(requestId)) {
			return myCurrentProviderId;
		}
		if ("forecast".equals(requestId)) {
			return myForecastProviderId;
		}
		// "nowcasting" always maps to a fixed provider id that setProviderId() cannot change.
		if ("nowcasting".equals(requestId)) {
			return "foreca-nowcasting";
		}
		throw new IllegalStateException("Unexpected requestId="+requestId);
	}

	public String getSeasonId() {
		assertThread();
		return mySeasonId;
	}

	public void setSeasonId (String seasonId) {
		assertThread();
		if (Utils.areEqual(mySeasonId, seasonId)) return;
		mySeasonId = seasonId;
		requestDelta().all = true;
	}

	public StationInfo getStationInfo () {
		assertThread();
		return myStationInfo;
	}

	public void setStationInfo (StationInfo info) {
		assertThread();
		// Compared by reference, so an equal but distinct StationInfo still flags stationInfo.
		if (myStationInfo == info) return;
		myStationInfo = info;
		requestDelta().stationInfo = true;
	}

	/**
	 * @return 1 for left-hand traffic countries, 2 otherwise
	 */
	public int getTrafficSide() {
		assertThread();
		// Zero means not computed yet; after the first call the result is cached, and the country
		// id goes through stripGn before the left-hand list lookup.
		if (myTrafficSide != 0) return myTrafficSide;
		String countryGeonameId = LocationUtil.stripGn(getCountryId());
		myTrafficSide = 2;
		List<String> list = Arrays.asList(LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES);
		if (list.contains(countryGeonameId)) myTrafficSide = 1;
		return myTrafficSide;
	}

	public boolean isDemo() {
		assertThread();
		return myIsDemo;
	}
	
	public void setDemo(boolean isDemo) {
		assertThread();
		if (myIsDemo == isDemo) return;
		// No delta is raised for the demo flag.
		myIsDemo = isDemo;
	}

	public void apply () {
		assertThread();
		if (myDelta == null) return;
		SignalEvent e;
		// The delta is taken and cleared under the lock but dispatched outside it, so listeners
		// run without holding this monitor and any change they make starts a fresh delta for the
		// next apply().
		synchronized (this) {
			e = new SignalEvent(Event.Companion.getChange(), myDelta);
			myDelta = null;
		}
		onChange.dispatch(e);
	}

	/**
	 * Creates the pending delta on first use; callers set its flags and apply() later publishes
	 * them together.
	 */
	public synchronized LocationInfoDelta requestDelta() {
		assertThread();
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	/**
	 * Overwrites local settings and server content with those of v and replaces city and station
	 * with copies; v.requestCityInfo() may resolve v's city from the collection and throws when a
	 * district's city is absent. This instance's controller, seal state and pending delta stay as
	 * they were.
	 */
	public void setContent (LocationInfo v) {
		assertThread();
		myName = v.myName;
		myIcao = v.myIcao;
		myIsAutoDetected = v.myIsAutoDetected;
		myLandscapeId = v.myLandscapeId;

		myCurrentProviderId = v.myCurrentProviderId;
		myForecastProviderId = v.myForecastProviderId;
		mySeasonId = v.mySeasonId;
		myIsDemo = v.myIsDemo;
		myServerInfo.setContent(v.myServerInfo);
		myCityInfo = v.requestCityInfo() != null ? v.requestCityInfo().copy() : null;
		myStationInfo = v.myStationInfo != null ? v.myStationInfo.copy() : null;
	}

	/**
	 * The copy gets the controller registered for the calling thread through the constructor, not
	 * this instance's controller, and starts unsealed with no pending delta and no cached country,
	 * region or traffic data.
	 */
	public LocationInfo copy () {
		assertThread();
		ServerLocationInfo serverInfoCopy = myServerInfo != null ? myServerInfo.copy() : null;
		LocationInfo c = new LocationInfo(serverInfoCopy);
		c.myName = myName;
		c.myIcao = myIcao;
		c.myIsAutoDetected = myIsAutoDetected;
		c.myLandscapeId = myLandscapeId;

		c.myCurrentProviderId = myCurrentProviderId;
		c.myForecastProviderId = myForecastProviderId;
		c.mySeasonId = mySeasonId;
		c.myIsDemo = myIsDemo;
		// myServerInfo is checked first because requestCityInfo() dereferences it.
		c.myCityInfo = myServerInfo != null && requestCityInfo() != null ? requestCityInfo().copy() : null;
		c.myStationInfo = myStationInfo != null ? myStationInfo.copy() : null;
		return c;
	}

	public synchronized boolean readJson (JSONObject json) {
		assertThread();

		// Missing server info is created so the "server" child can be parsed into it; if that
		// parse fails the method returns false before any local field is touched.
		if (myServerInfo == null) myServerInfo = new ServerLocationInfo();
		JSONObject serverInfoJson = (JSONObject) JsonUtil.getChild(json, "server", false);
		if (!myServerInfo.readJson(serverInfoJson)) return false;
		myIsAutoDetected = JsonUtil.getBoolean(json, "auto", false);
		myName = JsonUtil.getString(json, "name");
		myIcao = JsonUtil.getString(json, "icao");
		myLandscapeId = JsonUtil.getString(json, "landscape");

		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
		// Empty provider ids from storage become null, the same rule setProviderId() applies.
		if ("".equals(myCurrentProviderId)) myCurrentProviderId = null;
		if ("".equals(myForecastProviderId)) myForecastProviderId = null;
		mySeasonId = JsonUtil.getString(json, "seasonId");
		myIsDemo = JsonUtil.getBoolean(json, "demo", false);
		myStationInfo = StationInfo.fromJson(JsonUtil.getJson(json, "station"));
		// A successful read flags the whole delta, so the next apply() reports everything as
		// changed.
		requestDelta().all = true;
		return true;
	}

	public synchronized void writeJson (JSONObject json) {
		assertThread();
		JSONObject serverInfoJson = (JSONObject) JsonUtil.getChild(json, "server", true);
		myServerInfo.writeJson(serverInfoJson);
		// "auto" is written only when true; a missing key reads back as false.
		if (myIsAutoDetected) JsonUtil.setString(json, "auto", "true");
		// Storing the literal "null" is refused here; setLandscapeId() turns it into null before
		// it can reach this point.
		if ("null".equals(myLandscapeId)) {
			throw new IllegalStateException("myLandscapeId is null string");
		}

		JsonUtil.setString(json, "name", myName);
		JsonUtil.setString(json, "icao", myIcao);
		JsonUtil.setString(json, "landscape", myLandscapeId);

		JsonUtil.setString(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.setString(json, "forecastProviderId", myForecastProviderId);
		JsonUtil.setString(json, "seasonId", mySeasonId);
		JsonUtil.setBoolean(json, "demo", myIsDemo);
		// The "station" child is written only when station info exists; readJson() passes whatever
		// that child holds to StationInfo.fromJson.
		if (myStationInfo != null) {
			JSONObject stationInfoJson = JsonUtil.requireJson(json, "station");
			myStationInfo.writeJson(stationInfoJson);
		}
	}

	/**
	 * Districts show their city's name as the title; their own name then comes back as the
	 * subtitle from formatSubtitle().
	 */
	public String formatTitle() {
		assertThread();
		String locationTitle = getName();
		if (myServerInfo.isDistrict()) {
			locationTitle = requestCityInfo().getName();
		}
		return locationTitle;
	}

	/**
	 * For a district "Old Town" in a city "Springfield" this gives "Springfield, Old Town"; other
	 * locations get just their name.
	 */
	public String formatTitleWithSubtitle () {
		assertThread();
		String title = formatTitle();
		String subtitle = formatSubtitle();
		if (subtitle == null) return title;
		return title + ", " + subtitle;
	}

	public String formatSubtitle () {
		assertThread();
		if (!getServerInfo().isDistrict())	 return null;
		return getName();
	}

	@Override
	public synchronized String toString () {
		assertThread();
		JSONObject json = new JSONObject();
		writeJson(json);
		JSONObject server = JsonUtil.getJson(json, "server");
		// The server's "landscapes" entry is set to null in the temporary JSON before it is
		// formatted.
		JsonUtil.setString(server, "landscapes", (String)null);
		String text = JsonUtil.formatJson(json);
		text += "\nresolvedLandscapeId=" + findLandscapeId();
		text += "\nisDistrict()=" + myServerInfo.isDistrict();
		text += "\ncityId=" + LocationUtil.normalizeId(myServerInfo.getCityId());
		return text;
	}

	public boolean isGermany() {
		assertThread();
		return Utils.areEqual(getCountryId(), "2921044");
	}

	public boolean isWeekend(long time) {
		assertThread();
		int day = DateUtil.dayOfWeek(time);
		String countryId = getCountryId();
		// Countries in the Friday-Saturday set count days 6 and 7 as weekend, others days 7 and 1,
		// as labelled in the branches below; day 1 is a weekend only outside that set.
		boolean isFriSatWeekend = LocationConstants.FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId);
		if (isFriSatWeekend) {
			// Friday, Saturday
			if (day == 6) return true;
			if (day == 7) return true;
		}
		else {
			// Saturday, Sunday
			if (day == 7) return true;
			if (day == 1) return true;
		}
		return false;
	}

	public boolean isNotableDate (long time, int type) {
		assertThread();
		int day = DateUtil.dayOfMonth(time);
		int month = DateUtil.monthOf(time);
		// months are zero-based
		switch (type) {
		case HALLOWEEN: // 29th Oct to 1st Nov.
			if (month == 9 && day >= 29 || /* - Oct*/ month == 10 && day == 1 /* - Nov*/) return true;
			break;
		case VALENTINE: // 12th to 14th Feb.
			if (month == 1 && day >= 12 && day <= 14) return true;
			break;
		case EASTER: // from 3 days before to 1 day after the easter.
			// The window runs from the Easter day number minus 3 through plus 1: with Easter on
			// day 100, days 97 to 101 return true.
			long dn = DateUtil.dayNumber(time);
			// Orthodox countries pass false to EasterDateFinder.find, all others true.
			boolean isLateEasterApplicable = !isOrthodoxCountry();

			long easterDn = DateUtil.dayNumber(EasterDateFinder.find(DateUtil.yearOf(time), isLateEasterApplicable));
			if (dn <= easterDn+1 && dn >= easterDn-3) return true;
			break;
		case FOOL_DAY:
			if (month == 3 && day == 1) return true;
			break;
		case INDEPENDENCE_DAY:
			// Called for its side effect of caching myCountryId, which getIndependenceDate() reads
			// directly.
			getCountryId();
			long independenceDate = getIndependenceDate();
			if (DateUtil.isInvalid(independenceDate)) return false;
			// Only month and day are compared, so the year stored in the independence date has no
			// effect.
			if (month == DateUtil.monthOf(independenceDate) && day == DateUtil.dayOfMonth(independenceDate)) return true;
			break;
		}
		return false;
	}

	/**
	 * returns true if it is supposed that it is night on Earth position for given time.
	 */
	public boolean isNightAtGmt(long time) {
		assertThread();
		DayTimeCalculator computer = requestSunMoonStateComputer();
		// The shared calculator keeps its last time, so the time is set on every call before the
		// sun position is read.
		computer.setTime(time);
		AstroPoint state = computer.getSunPosition(getEarthPosition());
		return state.elevation < 0;
	}

	/**
	 * returns true if it is supposed that it is daylight on Earth position for given time.
	 */
	public boolean isDaylight(long time) {
		assertThread();
		DayTimeCalculator computer = requestSunMoonStateComputer();
		computer.setTime(time);
		AstroPoint state = computer.getSunPosition(getEarthPosition());
		// Sun elevations from 0 through 10 count as neither night in isNightAtGmt() nor daylight
		// here.
		return state.elevation > 10;
	}

	private DayTimeCalculator requestSunMoonStateComputer() {
		assertThread();
		if (mySunMoonStateComputer != null) return mySunMoonStateComputer;
		mySunMoonStateComputer = new DayTimeCalculator();
		return mySunMoonStateComputer;
	}

	/**
	 * Returns null for non-districts. Otherwise the city is resolved once from the collection
	 * on the task runner's thread, and it must exist and must not itself be a district.
	 */
	private LocationInfo requestCityInfo() {
		if (!myServerInfo.isDistrict()) return null;
		if (myCityInfo != null) return myCityInfo;

		// The task runner is flushed before the collection lookup.
		SystemContext.getInstance().taskRunner.flush();

		// The city id is normalized before lookup, and the result is cached in myCityInfo, so
		// later calls skip the flush and lookup.
		String normalizedCityId = LocationUtil.normalizeId(myServerInfo.getCityId());
		myCityInfo = LocationInfoCollection.geti().get(normalizedCityId);
		if (myCityInfo == null) {
			throw new IllegalStateException("cityInfo is null for cityId=" + normalizedCityId + ", regionId=" + myServerInfo.getId());
		}
		if (myCityInfo.getServerInfo().isDistrict()) throw new IllegalStateException("city must not be a district");
		return myCityInfo;
	}

	/**
	 * Sealed instances skip this. Otherwise, when a current controller exists, access must be
	 * on the owning controller's thread.
	 */
	private void assertThread() {
		if (myIsSealed) return;
		// Nothing happens when no controller is registered for the calling thread; otherwise the
		// owning controller, if set, is flushed.
		Controller tc = ControllerRegistry.getCurrent();
		if (tc == null) return;
		if (myThreadController != null) {
			myThreadController.flush();
		}
	}

	/**
	 * Also hands the controller to the server info, when there is one.
	 */
	public void setThreadController (Controller c) {
		myThreadController = c;
		if (myServerInfo != null) myServerInfo.setThreadController(c);
	}

	/**
	 * Marks this instance, its server info and, for districts, its city as sealed, which turns off
	 * their thread checks; a district's city is resolved here, so it must already be in the
	 * collection.
	 */
	public void seal() {
		myIsSealed = true;
		myServerInfo.seal();
		LocationInfo cityInfo = requestCityInfo();
		if (cityInfo != null) {
			cityInfo.seal();
		}
	}

	public String findCountryCode() {
		String code = LocationConstants.geonameIdToCountryCode.get(getCountryId());
		// getRegionId() may return null, which the equals call on the literal tolerates; region
		// "703883" drops the mapped code, and then, as for countries without a mapping, "us" is
		// returned.
		if ("703883".equals(getRegionId())) {
			code = null;
		}
		if (code != null) return code;
		return "us";
	}
}
