/*
 * Moves app state between the Options JSON document and the host's live models. start runs
 * readFromOptions once, which migrates legacy locations into the repository, restores recent and
 * favorite locations, checks the home location, then loads units, widgets and weather and purges
 * locations nothing references. subscribe then hooks listeners so later changes flow back:
 * location and collection changes rewrite the location nodes, provider changes rewrite the weather
 * node, and the before-save event writes units and widgets. Reads go through Options.getRead() and
 * writes through Options.getWrite(), with invalidate() marking the write document as changed.
 */
package yo.host.settings;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.units.WeatherPrefs;
import rs.lib.units.WeatherPrefsEditor;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.weather.WeatherManager;
import yo.wallpaper.settings.WallpaperSettings;
import yo.widget.WidgetState;

public class OptionsSync
{
	/**
	 * Model whose location manager and widget state are read and written here; it is set once, by
	 * the constructor.
	 */
	private HostModel host;

	/**
	 * Runs on the Options before-save event, so unit system and widget state are written into the
	 * write document just before it is saved.
	 */
	private EventListener<Object> beforeSaveListener = e -> {
		OptionsSync.this.onHostChanged(e);
	};

	public OptionsSync(HostModel host)
	{
		this.host = host;
	}

	/**
	 * Reads every stored section into the models; no listeners are attached here, so changes made
	 * before subscribe() are not written back.
	 */
	public void start()
	{
		readFromOptions();
	}

	/**
	 * Attaches the four listeners that write changes back, then tells the landscape collection its
	 * initialization is complete.
	 */
	public void subscribe()
	{
		this.host.getLocationManager().onChange.add(this.locationChangeListener);
		LocationInfoCollection.geti().onChange.add(this.locationsUpdateListener);
		WeatherManager.geti().onProviderChange.add(this.providerChangeListener);
		Options.getRead().onBeforeSave.add(this.beforeSaveListener);

		LandscapeInfoCollection.geti().initComplete();

	}
	private void readFromOptions()
	{
		JSONException e;
		try
		{
			// Migration runs before anything else reads locations, so the recents, favorites and
			// home check below see the migrated entries, which are stored to the database right
			// away.
			boolean migrate = LocationRepository.migrationFromOptionsNeeded();
			DebugLog.logDebugFormatted("Options", "readFromOptions: migrate locations from options %b", migrate);
			if(migrate)
			{
				migrateLocationsFromOptions();
				YoRepository.geti().getLocationRepository().storeLocationInfosToDb();
			}

			readRecentAndFavorites();
			String homeId = this.host.getLocationManager().resolveHomeId();
			YoHost.getInstance().getRandomLandscapeSettings().readRandomSettings();

			// If the resolved home id has no entry in the collection, the id is reported to
			// Crashlytics and Oxford is made the home instead.
			LocationInfo info = LocationInfoCollection.geti().get(homeId);
			if (info == null) {
				Crashlytics.setString("homeId", homeId);
				Crashlytics.logException(new IllegalStateException("homeInfo is null, Oxford assigned"));
				setOxfordAsHome();
			}

			readUnitSystem();
			readWidgets();
			readWeather();
			// Purging runs last, after the reads, so the host's set of used ids is gathered from
			// the state loaded above.
			purgeUnusedLocations();


		}
		catch (JSONException e1)
		{
			e = e1;
			// A JSONException is rethrown unchecked, so a malformed options document stops startup
			// instead of leaving the models half read.
			throw new RuntimeException(e);
		}
	}

	private void onHostChanged(Object _e)
	{
		writeToOptions();
	}

	// Falls back to Oxford as a fixed geolocation home
	private void setOxfordAsHome () {
		// Points the geolocation info at the Oxford id, with coordinates taken from that entry's
		// server info, so the collection must already hold Oxford or the lookup yields null.
		// Geolocation, the fixed home, the selection and any IP location are then cleared before
		// the manager applies.
		LocationManager locations = this.host.getLocationManager();
		String id = LocationUtil.normalizeId("2640729");
		GeoLocationInfo geoInfo = locations.getGeoLocationInfo();
		geoInfo.setLocationId(id);
		EarthPosition position = LocationInfoCollection.geti().get(id).getServerInfo().getEarthPosition();
		geoInfo.setCoordinates(position.getLatitude(), position.getLongitude());
		geoInfo.apply();
		locations.setGeoLocationEnabled(false);
		locations.setFixedHomeId(null);
		locations.selectLocation(null);
		locations.discardIpLocationInfo();
		locations.apply();
	}

	/**
	 * Writes the unit system and widget nodes; a JSONException is only logged, so it does not
	 * propagate into the save that triggered this call.
	 */
	public void writeToOptions()
	{
		try
		{
			writeUnitSystem();
			writeWidgets();
		}
		catch (JSONException e)
		{
			DebugLog.logSevere(Utils.stackTraceToString(e));
		}
	}

	private EventListener locationChangeListener = (EventListener<Event>) event -> {
		OptionsSync.this.onLocationsChanged(event);
	};

	/**
	 * Runs when the location manager changes: flushes pending tasks, rewrites the recent and
	 * favorite nodes, drops the legacy locations node and marks the write document changed.
	 */
	private void onLocationsChanged(Event e)
	{
		// The write runs on the task runner's thread only.
		SystemContext.getInstance().taskRunner.flush();
		writeRecentAndFavorites();
		dropLegacyLocations();
		Options.getWrite().invalidate();
	}

	private EventListener providerChangeListener = value -> {
		writeWeatherOptions(value);
	};

	/**
	 * Rewrites the weather node from WeatherManager, creating the node when absent, then marks the
	 * write document changed; it is attached to the provider-change signal.
	 */
	private static void writeWeatherOptions (Object _e) {
		JSONObject w = JsonUtil.getObject(Options.getWrite().getJson(), "weather", true);
		WeatherManager.geti().writeJson(w);
		Options.getWrite().invalidate();
	}

	private EventListener locationsUpdateListener = (EventListener<Event>) event -> {
		OptionsSync.this.onProviderChanged(event);
	};

	/**
	 * Attached to the location info collection's change signal; it flushes pending tasks and drops
	 * the legacy locations node without rewriting recents or favorites.
	 */
	private void onProviderChanged(Event e)
	{
		SystemContext.getInstance().taskRunner.flush();
		dropLegacyLocations();
		Options.getWrite().invalidate();
	}

	private void dropLegacyLocations()
	{
    // Checks the read document for a legacy locations node and, only if one exists, removes it
    // from the write document; location data lives in the repository after migration.
    if (JsonUtil.optObject(Options.getRead().getJson(), "locations") == null) return;
    DebugLog.logDebugTagged("Options", "handleLocationInfosUpdate: dropping locations node");
		JsonUtil.removeKey(Options.getWrite().getJson(), "locations");
	}

	/**
	 * Builds LocationInfo entries from the legacy locations/location array and adds them to the
	 * collection. With no such array, a built-in list of demo locations is parsed instead, so the
	 * collection is seeded with those entries.
	 */
	private void migrateLocationsFromOptions() throws JSONException
  {
    JSONArray locationsArray = JsonUtil.getArray(Options.getRead().getJson(), "locations/location");
    if (locationsArray == null) {
      JSONObject json = new JSONObject("{\n\t\t\"location\" :[\n\t\t{\n         \"landscape\": \"com.yowindow.town\",\n\t\t  \"demo\": \"true\",\n         \"server\": {\n             \"id\": \"gn:3067696\",\n             \"name\": \"Prague\",\n             \"path\": \"3077311/3067695/3067696\",\n             \"latitude\": \"50.09\",\n             \"longitude\": \"14.42\",\n             \"e_time_zone\": \"2:00\",\n             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n             \"icao_id\": \"LKKB\",\n             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n            }\n        },\n        {\n\t\t     \"demo\": \"true\",\n            \"server\": {\n\"icao_distance\": \"1.82548\",\n\"id\": \"5128581\",\n\"latitude\": \"40.71\",\n\"longitude\": \"-74.01\",\n\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n\"p\": \"8175133\",\n\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n\"elevation\": \"57\",\n\"e_time_zone\": \"-5:00\",\n\"path\": \"6252001/5128638/5128581\",\n\"landscapes\": {\n\"l\": [\n{\n\"id\": \"640\",\n\"name\": \"Empire State Building\",\n\"v\": \"9\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"150\",\n\"name\": \"Liberty Statue\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"203\",\n\"name\": \"Lower Manhattan\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"geoname_id\": \"5128581\",\n\"name\": \"New York skyline\",\n\"id\": \"204\"\n},\n{\n\"id\": \"210\",\n\"name\": \"Brooklyn Bridge\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"147\",\n\"name\": \"Chrysler Building\",\n\"geoname_id\": \"5128581\"\n}\n]\n},\n\"country_name\": \"United States\",\n\"icao_name\": \"MANHATTAN/DWNTWN\",\n\"name\": \"New York\",\n\"icao_id\": \"KJRB\"\n}\n\t\t  },\n         {\n             \"landscape\": \"com.yowindow.valley\",\n\t\t      \"demo\": \"true\",\n             \"server\": {\n                 \"id\": \"gn:2775220\",\n                 \"name\": \"Innsbruck\",\n                 \"path\": \"2782113/2763586/2775220\",\n                 \"latitude\": \"47.26\",\n                 \"longitude\": \"11.39\",\n                 \"e_time_zone\": \"2:00\",\n                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n                 \"icao_id\": \"LOWI\",\n                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n                 \"currentProviderId\": \"metar\",\n                 \"forecastProviderId\": \"yrno\"\n             }\n         },\n\n\n        {\n            \"landscape\": \"com.yowindow.oriental\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:1850147\",\n                \"name\": \"Tokyo\",\n                \"path\": \"1861060/1850144/1850147\",\n                \"latitude\": \"35.61\",\n                \"longitude\": \"139.58\",\n                \"e_time_zone\": \"9:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"RJTT\",\n                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n            }\n        },\n        {\n            \"landscape\": \"com.yowindow.seaside\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:5368361\",\n                \"name\": \"Los Angeles\",\n                \"path\": \"6252001/5332921/5368361\",\n                \"latitude\": \"34.05\",\n                \"longitude\": \"-118.24\",\n                \"e_time_zone\": \"-8:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"KCQT\",\n                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n            }\n        },\n        {\n  \"demo\": \"true\",\n  \"server\": {\n    \"id\": \"2643743\",\n    \"name\": \"London\",\n    \"path\": \"2635167/6269131/2643743\",\n    \"latitude\": \"51.51\",\n    \"longitude\": \"-0.13\",\n    \"p\": \"7556900\",\n    \"elevation\": \"25\",\n    \"country_name\": \"United Kingdom\",\n    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n    \"e_time_zone\": \"01:00\",\n    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n    \"feature_code\": \"PPLC\",\n    \"icao_id\": \"EGRB\",\n    \"landscapes\": {\n        \"l\": [\n        {\n            \"id\": \"1717\",\n                \"v\": \"2\",\n            \"name\": \"Shard and Bridge Tower\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"id\": \"558\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"3\",\n            \"name\": \"Parliament\"\n        },\n        {\n            \"name\": \"Saint Paul Cathedral\",\n                \"v\": \"3\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"504\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"v\": \"2\",\n            \"name\": \"Ayuntamiento\",\n            \"id\": \"1852\"\n        },\n        {\n            \"id\": \"506\",\n                \"geoname_id\": \"2643743\",\n            \"name\": \"Tower Bridge\",\n            \"v\": \"3\"\n        },\n        {\n            \"id\": \"505\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"2\",\n            \"name\": \"Tower\"\n        },\n        {\n            \"v\": \"2\",\n                \"name\": \"London skyline\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"502\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"name\": \"Buckingham Palace\",\n            \"v\": \"2\",\n            \"id\": \"501\"\n        },\n        {\n            \"id\": \"1851\",\n                \"name\": \"North Bank\",\n            \"v\": \"2\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"name\": \"The Shard 2\",\n                \"geoname_id\": \"2643743\",\n            \"id\": \"2223\"\n        }\n]\n    }\n    }\n    }\n]\n       }");
      locationsArray = json.getJSONArray("location");
    }
    // First pass: keys are normalized server ids, and when two entries share an id the later one
    // replaces the earlier.
    Map<String, LocationInfo> map = new HashMap();
    int n = locationsArray.length();
    for (int i = 0; i < n; i++) {
      JSONObject infoJson = locationsArray.getJSONObject(i);
      JSONObject serverJson = JsonUtil.getObject(infoJson, "server", false);
      String id = JsonUtil.getString(serverJson, "id");
      id = LocationUtil.normalizeId(id);

      LocationInfo info = new LocationInfo(null);
      info.readJson(infoJson);
      map.put(id, info);
    }

    // Second pass. A district needs its city in the collection, so the city's entry is taken from
    // this map and added first; if the city is in neither place, the district is reported to
    // Crashlytics and skipped. HashMap order is unspecified, so a city may already have been added
    // through one of its districts, which the id check below allows for.
    for (Map.Entry<String, LocationInfo> me : map.entrySet()) {
      String id = me.getKey();
      LocationInfo info = me.getValue();
      ServerLocationInfo serverInfo = info.getServerInfo();
      if (serverInfo.isDistrict()) {
        String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
        if (LocationInfoCollection.geti().get(cityId) == null) {
          LocationInfo cityInfo = map.get(cityId);
          if (cityInfo == null) {
            Crashlytics.setString("id", id);
            Crashlytics.setString("cityId", cityId);
            Crashlytics.logException(new IllegalStateException("cityInfo missing"));
            continue;
          }
          LocationInfoCollection.geti().put(cityInfo);
        }
      }
      if (LocationInfoCollection.geti().get(id) == null) {
        LocationInfoCollection.geti().put(info);
      }
    }
  }

	/**
	 * Removes from the collection and the repository each location whose normalized id the host
	 * does not use, Oxford excepted so the fallback home in setOxfordAsHome stays available.
	 */
	private void purgeUnusedLocations() {
		HashSet<String> usedIds = this.host.collectAllLocationIds();

		LocationInfoCollection locationCollection = LocationInfoCollection.geti();
		Map<String, LocationInfo> map = locationCollection.getMap();
		List<String> unusedIds = new ArrayList<String>();
		// Ids are gathered first and removed only after this loop, instead of removing from the
		// map while iterating its key set.
		for(String id : map.keySet()) {
			String normalizedId = LocationUtil.normalizeId(id);
			if(usedIds.contains(normalizedId)) continue;
      String oxfordId = LocationUtil.normalizeId("2640729");
      if (oxfordId.equals(LocationUtil.normalizeId(normalizedId))) continue;
			unusedIds.add(normalizedId);
		}
		DebugLog.logDebugFormatted("Options", "purgeLocations: unused %d of %d", unusedIds.size(), map.size());
		// With nothing to purge, the repository is not touched.
		if(unusedIds.isEmpty()) return;
		for(int i = 0; i < unusedIds.size(); i++) {
			// Unused ids stay normalized for the repository call, while the collection's map is
			// looked up with stripGn applied to them.
			String id = LocationUtil.stripGn(unusedIds.get(i));
			LocationInfo info = map.get(id);
			DebugLog.logDebug("location purged, id=" + id);
			locationCollection.remove(info);
			if (info.getServerInfo().getId().equals("gn:2640729")) {
				throw new IllegalStateException("removing Oxford");
			}
		}
		YoRepository.geti().getLocationRepository().removeEntities(unusedIds);
	}

	/**
	 * Rewrites landscape ids through map, whose keys are old ids and values their replacements, in
	 * every location, the geolocation info and the wallpaper's selected landscape. For example,
	 * with map {a→b}, a location showing landscape a is switched to b and applied, while one
	 * showing c is left alone.
	 */
	public void updateLandscapeReferences(Map<String,String> map) {
		DebugLog.logDebugTagged("Options", "updateLandscapeReferences");
		Utils.processWorkerQueue();
		LocationInfoCollection locationCollection = LocationInfoCollection.geti();
		boolean dirty = false;
		for(String id : locationCollection.cloneCollectedIds()) {
			LocationInfo info = locationCollection.get(id);
			String landscapeId = info.getLandscapeId();
			if(!map.containsKey(landscapeId)) continue;
			info.setLandscapeId(map.get(landscapeId));
			DebugLog.logDebugFormatted("Options", "updateLandscapeReferences: updating landscapeId=%s, locationId=%s", landscapeId, id);
			info.apply();
			dirty = true;
		}
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
		if(geoInfo != null) {
			String landscapeId = geoInfo.getLandscape();
			if(map.containsKey(landscapeId)) {
				geoInfo.setLandscape(map.get(landscapeId));
				DebugLog.logDebugFormatted("Options", "updateLandscapeReferences: updating landscapeId=%s in geolocation", landscapeId);
				geoInfo.apply();
				dirty = true;
			}
		}
		// The location manager is invalidated and applied once, only if a location or the
		// geolocation changed.
		if(dirty) {
			locationManager.invalidate();
			locationManager.apply();
		}
		// The wallpaper selection is updated whether or not dirty is set; an empty or null
		// selection is left as is.
		String selectedId = WallpaperSettings.getSelectedLandscapeId();
		if(!TextUtils.isEmpty(selectedId)) {
			if(map.containsKey(selectedId)) {
				selectedId = map.get(selectedId);
				WallpaperSettings.setSelectedLandscapeId(selectedId);
			}
		}
	}

  /**
   * Restores recent and favorite locations from their JSON nodes. A favorites node without a
   * recents node makes the manager read the recents from the favorites using
   * DeviceConfig.emulatedLayout; otherwise any missing node is replaced by the same built-in list
   * of six location ids.
   */
  private void readRecentAndFavorites() throws JSONException
  {
    Options o = Options.getRead();
    LocationManager lm = this.host.getLocationManager();

    JSONObject recents = (JSONObject) JsonUtil.getValue(o.getJson(), "recentLocations");
    JSONObject favorites = (JSONObject) JsonUtil.getValue(o.getJson(), "favoriteLocations");
    
    // Favorites without recents: recents are read from the favorites
    boolean wasEmulated = false;
    if (favorites != null && recents == null)
    {
    	wasEmulated = true;
    }
    if(!wasEmulated) {
      if (recents == null) {
        recents = new JSONObject("\t\t    {\t\t      location: [ \t\t\t\t{id:\"gn:3067696\"},\n\t\t\t\t{id:\"gn:5128581\"},\n\t\t\t\t{id:\"gn:2775220\"},\n\t\t\t  \t{ id:\"gn:1850147\"},\n\t\t\t  \t{ id:\"gn:5368361\"},\n\t\t      \t{ id:\"gn:2643743\"}\n\t\t\t\t]\n\t\t    }");
      }
      if (favorites == null) {
      	favorites = new JSONObject("\t\t    {\t\t      location: [ \t\t\t\t{id:\"gn:3067696\"},\n\t\t\t\t{id:\"gn:5128581\"},\n\t\t\t\t{id:\"gn:2775220\"},\n\t\t\t  \t{ id:\"gn:1850147\"},\n\t\t\t  \t{ id:\"gn:5368361\"},\n\t\t      \t{ id:\"gn:2643743\"}\n\t\t\t\t]\n\t\t    }");
      }
    }
    if(wasEmulated)
    {
    	lm.readRecentLocationsJson(favorites, DeviceConfig.emulatedLayout);
    }
    else
    {
    	lm.readRecentLocationsJson(recents);
    }
    // Favorites are read after recents in both cases, then apply() commits the manager.
    lm.readFavoriteLocationsJson(favorites);
    lm.apply();
  }

  /**
   * Each node is removed and replaced by a new empty object before the manager fills it, so
   * entries the manager no longer holds do not survive; a null write document throws instead.
   */
  private void writeRecentAndFavorites()
  {
    Options o = Options.getWrite();
    if (o.getJson() == null) throw  new IllegalStateException("Options.getJson() is null");
    LocationManager lm = this.host.getLocationManager();

    JsonUtil.removeKey(o.getJson(), "favoriteLocations");
    JSONObject favorites = new JSONObject();
    JsonUtil.putObject(o.getJson(), "favoriteLocations", favorites);
    lm.writeFavoriteLocationsJson(favorites);

    JsonUtil.removeKey(o.getJson(), "recentLocations");
    JSONObject recents = new JSONObject();
    JsonUtil.putObject(o.getJson(), "recentLocations", recents);
    lm.writeRecentLocationsJson(recents);
  }

  /**
   * An absent weather node leaves WeatherManager's current state unchanged.
   */
  private void readWeather () {
  	Options o = Options.getRead();
  	WeatherManager weather = WeatherManager.geti();
    JSONObject json = (JSONObject)JsonUtil.getValue(o.getJson(), "weather");
    if (json == null) return;
    weather.readJson(json);
  }

	/**
	 * An absent widgets node leaves widget state unchanged.
	 */
	private void readWidgets() throws JSONException
  {
    Options o = Options.getRead();
    WidgetState wm = this.host.getWidgetManager();

    JSONObject json = (JSONObject) JsonUtil.getValue(o.getJson(), "widgets");
    if(json != null)
    {
      wm.readJson(json);
    }
  }

  /**
   * Unlike the recents writer, a null write document is reported to Crashlytics and the write
   * skipped rather than thrown; otherwise the widgets node is replaced with a fresh object that
   * the widget state fills.
   */
  private void writeWidgets() throws JSONException
  {
    Options o = Options.getWrite();
    if (o.getJson() == null) {
      Crashlytics.logException(new IllegalStateException("options.getJson() is null, skipped"));
      return;
    }
    WidgetState wm = this.host.getWidgetManager();

    JsonUtil.removeKey(o.getJson(), "widgets");
    JSONObject json = new JSONObject();
    o.getJson().put("widgets", json);
    wm.writeJson(json);
  }

  /**
   * Selects the unit system named in unitSystem/selected, falling back to the currently selected
   * id when the node or value is missing. An id with no editor is logged and replaced by us, so a
   * stored id that WeatherPrefs does not know ends up as us. Only for custom is the
   * customUnitSystem node read into the editor and applied before the id is set.
   */
  private void readUnitSystem() throws JSONException
  {
    Options o = Options.getRead();
    JSONObject json = JsonUtil.optObject(o.getJson(), "unitSystem");
    String id = null;
    if (json != null) id = JsonUtil.getString(json, "selected");
    if (id == null) id = WeatherPrefs.getInstance().getSelectedId();

    WeatherPrefsEditor e = WeatherPrefs.getInstance().getEditor(id);
    if (e == null) {
    	String message = "Unexpected unit system, id=" + id;
      DebugLog.logSevere(message);
      id = "us";
      e = WeatherPrefs.getInstance().getEditor(id);
    }

    if (Utils.areEqual(id, "custom"))
    {
      JSONObject j = JsonUtil.optObject(json, "customUnitSystem");
      if (j == null) DebugLog.logSevere("customUnitSystem node missing");
      else {
        e.readJson(j);
        e.apply();
      }
    }
    WeatherPrefs.getInstance().setUnitSystem(id);
  }

  /**
   * Stores the current units' id under unitSystem/selected, creating the node if needed; only the
   * custom system also writes its values into customUnitSystem.
   */
  private void writeUnitSystem() throws JSONException
  {
    Options o = Options.getWrite();
    JSONObject json = JsonUtil.getOrCreateObject(o.getJson(), "unitSystem");
    WeatherPrefsEditor editor = WeatherPrefs.getInstance().getUnits();
    String id = editor.getId();
    JsonUtil.putString(json, "selected", id);

    if(Utils.areEqual(id, "custom"))
    {
      JSONObject j = JsonUtil.getObject(json, "customUnitSystem", true);
      editor.writeJson(j);
    }
  }
}
