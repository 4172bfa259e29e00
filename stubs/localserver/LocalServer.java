/*
 * Stand-in for the app's servers (weather, location, suggestion, station list and landscape
 * servers): one small HTTP server on 127.0.0.1 that computes every answer from the request.
 * Weather comes from the place's coordinates, the date and the hour by a simple rule; places,
 * suggestions and stations come from the list in places.txt; the showcase, "randomize" and the
 * landscape files come from the landscapes folder, the app data (landscape art) from the appdata
 * folder; the radar's token, capabilities and tiles (Foreca's and NWS's paths) from the clock and
 * the tile's coordinates. Nothing here is a recorded reply.
 *
 * Start: LocalServer.start(dataDir) from a test (port 0: a free port; getUrl() gives the address),
 * or "java localserver.LocalServer [port] [dataDir]". The app is pointed at it through its own
 * server settings: YoServer's server URL, locationServerUrl, landscapeServerUrl and appdataServerUrl.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class LocalServer {
	public static final String WEATHER_PATH = "/cgi-bin/wimo/server/index.pl";
	public static final String SUGGESTION_PATH = "/cgi-bin/location_suggestion_search/index.pl/autocomplete";
	private static final long HOUR = 3600000L;
	private static final String[] CLOUDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"};
	private static final String[] CLOUDS_TEXT = {"Clear", "Fair", "Partly cloudy", "Mostly cloudy", "Overcast"};

	private final File myDataDir;
	private final List<Place> myPlaces;
	private final Set<String> myRadarTokens = ConcurrentHashMap.newKeySet();
	private HttpServer myServer;
	private long myFixedTime;

	/**
	 * A place of places.txt: "id|name|region, country|path of ids|latitude|longitude|utc
	 * offset|icao|feature code|city id".
	 */
	public static class Place {
		public String id, name, region, path, icao, featureCode, cityId, timeZone;
		public double latitude, longitude;
	}

	public LocalServer(File dataDir) throws IOException {
		myDataDir = dataDir;
		myPlaces = readPlaces(new File(dataDir, "places.txt"));
	}

	/**
	 * Starts a server on 127.0.0.1 at a free port over the data folder (stubs/localserver).
	 */
	public static LocalServer start(File dataDir) throws IOException {
		LocalServer server = new LocalServer(dataDir);
		server.start(0);
		return server;
	}

	/**
	 * The data folder beside this source: stubs/localserver under the working directory (the
	 * project root for Maven runs).
	 */
	public static File defaultDataDir() {
		return new File(System.getProperty("localserver.dir", "stubs/localserver"));
	}

	public void start(int port) throws IOException {
		myServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		myServer.createContext("/", this::handle);
		myServer.start();
	}

	public void stop() {
		if (myServer != null) myServer.stop(0);
		myServer = null;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + myServer.getAddress().getPort();
	}

	public List<Place> getPlaces() {
		return myPlaces;
	}

	/**
	 * The weather's "now": a fixed time, or 0 for the clock.
	 */
	public void setFixedTime(long time) {
		myFixedTime = time;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = args.length > 1 ? new File(args[1]) : defaultDataDir();
		LocalServer server = new LocalServer(dir);
		server.start(port);
		System.out.println("Local server at " + server.getUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals(WEATHER_PATH)) {
				String request = q.get("request");
				if ("current".equals(request) || "forecast".equals(request)) sendJson(exchange, weather(request, q));
				else if ("world".equals(request)) sendJson(exchange, world(q, exchange.getRemoteAddress().getAddress().getHostAddress()));
				else if ("station_list".equals(request)) sendJson(exchange, stations(q));
				else sendJson(exchange, error("unknownRequest", "Unknown request: " + request));
			} else if (path.equals(SUGGESTION_PATH)) {
				sendJson(exchange, suggestions(q));
			} else if (path.equals("/api/showcase")) {
				sendJson(exchange, showcase(q));
			} else if (path.equals("/api/randomize_landscape")) {
				sendJson(exchange, randomLandscape(q));
			} else if (path.equals("/authorize/token") || path.startsWith("/api/v1/") || path.startsWith("/nws/tile/")) {
				radar(exchange, path, q);
			} else if (path.startsWith("/l/")) {
				sendLandscapeFile(exchange, path.substring(3));
			} else if (!path.contains("..") && new File(myDataDir, "appdata" + path).isFile()) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(myDataDir, "appdata" + path).toPath()));
			} else {
				send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			sendJson(exchange, error("serverError", String.valueOf(e)));
		}
	}

	// ---------------------------------------------------------------- weather

	private Object weather(String request, Map<String, String> q) {
		Place place = findPlace(q.get("location"));
		if (place == null) return error("locationNotFound", "Location not found: " + q.get("location"));
		// A fixed time stands in for the clock only here; radar capabilities and the daily
		// landscape pick always read the system clock.
		long now = myFixedTime != 0 ? myFixedTime : System.currentTimeMillis();
		String provider = q.get("provider");
		Map<String, Object> result = map();
		result.put("serverTime", formatDate(now));
		Map<String, Object> location = map("id", place.id);
		location.put("digest", map("value", digest(place)));
		Place city = place.cityId != null ? findPlace(place.cityId) : null;
		if (city != null) location.put("cityDigest", map("value", digest(city)));
		result.put("location", location);
		Map<String, Object> weather;
		if ("current".equals(request)) {
			Place station = nearestStation(place.latitude, place.longitude);
			if (provider == null) provider = station != null ? "metar" : "yrno";
			long updateTime = now / (30 * 60000L) * (30 * 60000L);
			weather = moment(place, updateTime);
			weather.put("updateTime", map("value", formatDate(updateTime)));
			if (station != null && "metar".equals(provider)) weather.put("station", stationJson(station));
			if ("foreca-nowcasting".equals(provider)) result.put("nowcasting", nowcasting(place, now));
			result.put("httpHeaders", map("maxAge", 1800));
		} else {
			if (provider == null) provider = isUsa(place) ? "nws" : "yrno";
			weather = forecast(place, now);
			result.put("httpHeaders", map("maxAge", 3600));
		}
		weather.put("provider", map("id", provider));
		// The link points at a made-up local page, not a provider's site.
		weather.put("link", map("url", "http://127.0.0.1/weather/" + place.id + "/" + provider));
		result.put("weather", weather);
		return result;
	}

	private Map<String, Object> forecast(Place place, long now) {
		long start = now / HOUR * HOUR;
		Map<String, Object> weather = map("updateTime", map("value", formatDate(start)));
		List<Object> list = new ArrayList<>();
		long t = start;
		// hourly for two days, then every 6 hours up to the tenth day
		while (t < start + 10 * 24 * HOUR) {
			Map<String, Object> interval = moment(place, t);
			interval.put("start", formatDate(t));
			t += t < start + 48 * HOUR ? HOUR : 6 * HOUR;
			list.add(interval);
		}
		((Map<String, Object>) list.get(list.size() - 1)).put("finish", formatDate(t));
		Map<String, Object> intervals = map("finish", formatDate(t));
		intervals.put("interval", list);
		weather.put("intervals", intervals);
		return weather;
	}

	private Map<String, Object> nowcasting(Place place, long now) {
		long quarter = 15 * 60000L;
		long start = now / quarter * quarter;
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			Map<String, Object> interval = moment(place, start + i * quarter);
			interval.put("start", formatDate(start + i * quarter));
			list.add(interval);
		}
		((Map<String, Object>) list.get(list.size() - 1)).put("finish", formatDate(start + 8 * quarter));
		Map<String, Object> intervals = map("finish", formatDate(start + 8 * quarter));
		intervals.put("interval", list);
		return map("intervals", intervals);
	}

	/**
	 * The rule: temperature from the latitude, the season and the local solar hour; clouds, rain or
	 * snow, wind and the rest from a hash of the place, the day and the 3-hour block, so the same
	 * place and hour always get the same weather.
	 */
	Map<String, Object> moment(Place place, long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(time);
		int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
		double utcHour = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0;
		double localHour = ((utcHour + place.longitude / 15) % 24 + 24) % 24;
		long day = time / (24 * HOUR);
		long block = time / (3 * HOUR);
		double lat = Math.abs(place.latitude);
		double season = Math.cos(2 * Math.PI * (dayOfYear - 196) / 365.25) * (place.latitude < 0 ? -1 : 1);
		long seed = place.id.hashCode();
		double temperature = 28 - 0.4 * lat + 0.2 * lat * season + 4 * Math.cos(2 * Math.PI * (localHour - 15) / 24) + (hash(seed, day, 1) % 61 - 30) / 10.0;
		int clouds = (int) (hash(seed, block, 2) % 5);
		boolean precipitation = clouds >= 3 && hash(seed, block, 3) % 3 == 0;
		double rate = precipitation ? 0.3 + hash(seed, block, 4) % 60 / 10.0 : 0;
		double wind = hash(seed, block, 5) % 120 / 10.0;
		double direction = hash(seed, block, 6) % 360;
		double humidity = Math.min(0.98, 0.45 + 0.1 * clouds + (precipitation ? 0.1 : 0));
		double pressurePhase = 2 * Math.PI * (time / (24.0 * HOUR)) / 5 + place.longitude / 57.3;
		double pressureSea = 1013 + 12 * Math.sin(pressurePhase) - 3 * clouds;
		// the change of the 5-day wave, hPa per hour
		double pressureTrend = 12 * Math.cos(pressurePhase) * 2 * Math.PI / (5 * 24);

		Map<String, Object> w = map();
		w.put("temperature", map("value", round(temperature)));
		double feelsLike = temperature < 10 && wind > 1.3 ? temperature - 0.7 * wind : temperature > 26 ? temperature + (humidity - 0.4) * 10 : temperature;
		w.put("feels_like", map("value", round(feelsLike)));
		w.put("dew_point", map("value", round(temperature - (1 - humidity) * 20)));
		w.put("humidity", map("value", round(humidity * 100) / 100));
		Map<String, Object> pressure = map("value", round(pressureSea - 1.2));
		pressure.put("sea", round(pressureSea));
		pressure.put("trend", Math.round(pressureTrend * 100) / 100.0);
		w.put("pressure", pressure);
		Map<String, Object> windJson = map("speed", wind < 0.5 ? map("value", 0, "calm", true) : map("value", round(wind)));
		windJson.put("gusts", map("value", round(wind * 1.5)));
		windJson.put("direction", map("value", direction));
		w.put("wind", windJson);
		w.put("visibility", map("value", precipitation ? (Object) 4000 : clouds >= 3 ? (Object) 12000 : "unlimited"));

		Map<String, Object> sky = map("clouds", map("value", CLOUDS[clouds]));
		String description = CLOUDS_TEXT[clouds];
		if (precipitation) {
			String mode = temperature <= 0 ? "snow" : "rain";
			String intensity = rate <= 1 ? "light" : rate <= 4 ? "regular" : "heavy";
			Map<String, Object> p = map("mode", mode, "intensity", intensity);
			p.put("rate", round(rate));
			p.put("probability", 0.8);
			sky.put("precipitation", p);
			description = intensity.equals("light") ? "Light " + mode : intensity.equals("heavy") ? "Heavy " + mode : mode.equals("rain") ? "Rain" : "Snow";
			if (rate > 4 && temperature > 15) {
				sky.put("thunderstorm", map("value", "yes"));
				description = "Thunderstorm";
			}
		} else {
			sky.put("precipitation", map("mode", "no", "probability", clouds >= 3 ? 0.3 : 0));
		}
		sky.put("description", map("value", description));
		w.put("sky", sky);
		return w;
	}

	private static long hash(long seed, long a, long b) {
		long x = seed * 0x9E3779B97F4A7C15L + a * 0xBF58476D1CE4E5B9L + b * 0x94D049BB133111EBL;
		x ^= x >>> 31;
		x *= 0x7FB5D329728EA185L;
		x ^= x >>> 27;
		return x & Long.MAX_VALUE;
	}

	private static double round(double v) {
		return Math.round(v * 10) / 10.0;
	}

	private static boolean isUsa(Place place) {
		return place.path.startsWith("6252001/");
	}

	// ---------------------------------------------------------------- places

	private Object world(Map<String, String> q, String clientAddress) {
		String id = q.get("id");
		Place place;
		if ("auto".equals(id)) {
			// the IP location: the client address picks one of the places
			place = myPlaces.get(Math.floorMod(clientAddress.hashCode(), myPlaces.size()));
		} else if (id != null) {
			place = findPlace(id);
		} else {
			double lat = parseDouble(q.get("lat"));
			double lon = parseDouble(q.get("lon"));
			if (Double.isNaN(lat) || Double.isNaN(lon)) return error("badRequest", "id or lat/lon missing");
			place = nearest(myPlaces, lat, lon);
		}
		if (place == null) return error("locationNotFound", "Location not found: " + id);
		Map<String, Object> result = map("location", placeJson(place));
		Place city = place.cityId != null ? findPlace(place.cityId) : null;
		if (city != null) result.put("city", placeJson(city));
		return result;
	}

	private Map<String, Object> placeJson(Place p) {
		Map<String, Object> o = map("id", p.id, "name", p.name);
		o.put("path", p.path);
		if (p.cityId != null) o.put("city", p.cityId);
		o.put("latitude", p.latitude);
		o.put("longitude", p.longitude);
		o.put("e_time_zone", p.timeZone);
		if (p.icao != null) o.put("icao_id", p.icao);
		o.put("feature_code", p.featureCode);
		o.put("e_digest", digest(p));
		// the photo landscapes taken near the place: those whose manifest names a place within 50 km
		List<Object> landscapes = new ArrayList<>();
		for (File g : groupDirs()) for (File l : landscapeDirs(g)) {
			Place at = findPlace(manifestString(l, "geoname_id"));
			if (at != null && distanceKm(at, p.latitude, p.longitude) < 50) landscapes.add(map("id", l.getName(), "name", landscapeName(l), "geoname_id", at.id));
		}
		if (!landscapes.isEmpty()) o.put("landscapes", map("l", landscapes));
		return o;
	}

	private Object suggestions(Map<String, String> q) {
		String term = q.get("term");
		if (term == null || term.isEmpty()) return error("badRequest", "term missing");
		int max = (int) (Double.isNaN(parseDouble(q.get("max_response_count"))) ? 10 : parseDouble(q.get("max_response_count")));
		String t = term.toLowerCase(Locale.ROOT);
		List<Object> result = new ArrayList<>();
		for (Place p : myPlaces) {
			if (result.size() >= max) break;
			if (!p.name.toLowerCase(Locale.ROOT).startsWith(t)) continue;
			Map<String, Object> o = map("geoname_id", p.id, "value", p.name + ", " + p.region);
			o.put("name", p.name);
			o.put("feature_code", p.featureCode);
			result.add(o);
		}
		return result;
	}

	private Object stations(Map<String, String> q) {
		double lat = parseDouble(q.get("lat"));
		double lon = parseDouble(q.get("lon"));
		if (Double.isNaN(lat) || Double.isNaN(lon)) return error("badRequest", "lat/lon missing");
		// one entry per station; an airport place names its station
		Map<String, Place> byIcao = new LinkedHashMap<>();
		for (Place p : myPlaces) {
			if (p.icao == null) continue;
			Place known = byIcao.get(p.icao);
			if (known == null || "AIRP".equals(p.featureCode)) byIcao.put(p.icao, p);
		}
		List<Place> list = new ArrayList<>(byIcao.values());
		list.sort(Comparator.comparingDouble(p -> distanceKm(p, lat, lon)));
		List<Object> stations = new ArrayList<>();
		for (int i = 0; i < Math.min(10, list.size()); i++) stations.add(stationJson(list.get(i)));
		return map("station", stations);
	}

	private Map<String, Object> stationJson(Place p) {
		Map<String, Object> o = map("id", p.icao, "name", p.name);
		o.put("type", "airport");
		o.put("latitude", p.latitude);
		o.put("longitude", p.longitude);
		return o;
	}

	private Place nearestStation(double lat, double lon) {
		Place best = null;
		for (Place p : myPlaces) {
			if (!"AIRP".equals(p.featureCode) && p.icao == null) continue;
			if (best == null || distanceKm(p, lat, lon) < distanceKm(best, lat, lon)) best = p;
		}
		return best != null && distanceKm(best, lat, lon) < 100 ? best : null;
	}

	private Place findPlace(String id) {
		if (id == null) return null;
		if (id.startsWith("gn:")) id = id.substring(3);
		for (Place p : myPlaces) if (p.id.equals(id)) return p;
		return null;
	}

	private static Place nearest(List<Place> places, double lat, double lon) {
		Place best = null;
		for (Place p : places) if (best == null || distanceKm(p, lat, lon) < distanceKm(best, lat, lon)) best = p;
		return best;
	}

	private static double distanceKm(Place p, double lat, double lon) {
		double f1 = Math.toRadians(p.latitude), f2 = Math.toRadians(lat);
		double d = Math.sin(f1) * Math.sin(f2) + Math.cos(f1) * Math.cos(f2) * Math.cos(Math.toRadians(p.longitude - lon));
		return 6371 * Math.acos(Math.max(-1, Math.min(1, d)));
	}

	private static String digest(Place p) {
		return Integer.toHexString((p.id + p.name + p.path + p.latitude + p.longitude + p.timeZone).hashCode());
	}

	private static List<Place> readPlaces(File file) throws IOException {
		List<Place> result = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			Place p = new Place();
			p.id = f[0];
			p.name = f[1];
			p.region = f[2];
			p.path = f[3];
			p.latitude = Double.parseDouble(f[4]);
			p.longitude = Double.parseDouble(f[5]);
			p.timeZone = f[6];
			p.icao = f[7].isEmpty() ? null : f[7];
			p.featureCode = f[8];
			p.cityId = f.length > 9 && !f[9].isEmpty() ? f[9] : null;
			result.add(p);
		}
		return result;
	}

	// ---------------------------------------------------------------- landscapes

	/**
	 * Landscapes live in landscapes/&lt;group id&gt;_&lt;group name&gt;/&lt;landscape id&gt;/ with
	 * their files (landscape.ywlj, thumb.jpg, photo.jpg, mask.png ...). A group whose folder name
	 * ends with "_premium" is premium.
	 */
	private File[] groupDirs() {
		File[] dirs = new File(myDataDir, "landscapes").listFiles(File::isDirectory);
		if (dirs == null) return new File[0];
		Arrays.sort(dirs, Comparator.comparingLong(d -> Long.parseLong(d.getName().split("_")[0])));
		return dirs;
	}

	private static File[] landscapeDirs(File groupDir) {
		File[] dirs = groupDir.listFiles(File::isDirectory);
		if (dirs == null) return new File[0];
		Arrays.sort(dirs, Comparator.comparing(File::getName));
		return dirs;
	}

	private Object showcase(Map<String, String> q) {
		File[] groups = groupDirs();
		long version = 0;
		for (File g : groups) for (File l : landscapeDirs(g)) for (File f : l.listFiles()) version = Math.max(version, f.lastModified());
		Map<String, Object> result = map();
		result.put("version_timestamp", formatDate(version / 1000 * 1000) + "Z");
		result.put("total_group_count", groups.length);
		if ("true".equals(q.get("version_only"))) return result;
		int from = q.containsKey("from") ? (int) parseDouble(q.get("from")) : 0;
		int to = q.containsKey("to") ? (int) parseDouble(q.get("to")) : groups.length;
		String groupId = q.get("groupId");
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < groups.length; i++) {
			String[] parts = groups[i].getName().split("_");
			if (groupId != null ? !parts[0].equals(groupId) : i < from || i >= to) continue;
			Map<String, Object> g = map("id", Long.parseLong(parts[0]), "name", parts.length > 1 ? parts[1] : parts[0]);
			g.put("is_premium", groups[i].getName().endsWith("_premium"));
			List<Object> landscapes = new ArrayList<>();
			for (File l : landscapeDirs(groups[i])) {
				Map<String, Object> o = map("id", Integer.parseInt(l.getName()), "name", landscapeName(l));
				// Download counts are a fixed number hashed from the folder name and views are
				// always empty, not real statistics.
				o.put("downloads", (int) (hash(l.getName().hashCode(), 0, 7) % 1000));
				o.put("views", new ArrayList<>());
				landscapes.add(o);
			}
			g.put("landscapes", landscapes);
			list.add(g);
		}
		result.put("groups", list);
		return result;
	}

	private static String landscapeName(File landscapeDir) {
		String name = manifestString(landscapeDir, "name");
		// no manifest: the folder name is the name
		return name != null ? name : landscapeDir.getName();
	}

	private static String manifestString(File landscapeDir, String key) {
		try {
			String text = new String(Files.readAllBytes(new File(landscapeDir, "landscape.ywlj").toPath()), StandardCharsets.UTF_8);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(text);
			if (m.find()) return m.group(1);
		} catch (IOException e) {
			// no manifest
		}
		return null;
	}

	/**
	 * Picks one of the landscapes from the day and the request's "cid" (client id), so a client
	 * gets a new landscape each day.
	 */
	private Object randomLandscape(Map<String, String> q) {
		List<File> all = new ArrayList<>();
		for (File g : groupDirs()) all.addAll(Arrays.asList(landscapeDirs(g)));
		if (all.isEmpty()) return error("noLandscapes", "No landscapes");
		long day = System.currentTimeMillis() / (24 * HOUR);
		String client = q.containsKey("cid") ? q.get("cid") : "";
		File picked = all.get((int) (hash(client.hashCode(), day, 8) % all.size()));
		return map("id", picked.getName());
	}

	private void sendLandscapeFile(HttpExchange exchange, String rest) throws IOException {
		String[] parts = rest.split("/");
		if (parts.length == 2 && !parts[1].contains("..")) {
			for (File g : groupDirs()) {
				File f = new File(new File(g, parts[0]), parts[1]);
				if (f.isFile()) {
					String type = parts[1].endsWith(".png") ? "image/png" : parts[1].endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
					send(exchange, 200, type, Files.readAllBytes(f.toPath()));
					return;
				}
			}
		}
		send(exchange, 404, "text/plain", ("Not found: /l/" + rest).getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- radar

	/**
	 * The radar server under the app's radar base URL: Foreca's "authorize/token" (a token for any, or no,
	 * user and password), "api/v1/capabilities" and "api/v1/image/tile/{z}/{x}/{y}/{time}/{layer}"
	 * (both with "Authorization: Bearer token", else 401), and NWS tiles "nws/tile/{z}/{x}/{y}?start=".
	 */
	private void radar(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
		if (path.equals("/authorize/token")) {
			String token = UUID.randomUUID().toString();
			// Tokens are never removed, so they stay valid for the server's whole life although
			// the reply says they expire in 3600 seconds.
			myRadarTokens.add(token);
			sendJson(exchange, map("access_token", token, "token_type", "bearer", "expires_in", 3600));
			return;
		}
		String[] p = path.split("/");
		if (path.startsWith("/nws/tile/") && p.length == 6) {
			sendRadarTile(exchange, p[3], p[4], p[5], (long) parseDouble(q.get("start")));
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !myRadarTokens.contains(auth.substring(7))) {
			send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/api/v1/capabilities")) {
			sendJson(exchange, radarCapabilities(System.currentTimeMillis()));
		} else if (path.startsWith("/api/v1/image/tile/") && p.length == 10) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				sendRadarTile(exchange, p[5], p[6], p[7], f.parse(p[8]).getTime());
			} catch (java.text.ParseException e) {
				send(exchange, 400, "text/plain", ("Invalid date format: " + p[8]).getBytes(StandardCharsets.UTF_8));
			}
		} else {
			send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Radar layers 1-4 (Europe, North America, Australia, Japan) every 15 minutes over the last
	 * three hours up to now; the precipitation forecast, layer 5 every 15 minutes and layer 6 hourly,
	 * from three hours ago to a day ahead, "current" at now. Zoom 1 to 9.
	 */
	private static Object radarCapabilities(long now) {
		long quarter = 15 * 60000L, step = now - now % quarter;
		List<Object> images = new ArrayList<>();
		for (int id = 1; id <= 6; id++) {
			long every = id == 6 ? HOUR : quarter;
			long last = id <= 4 ? step : step + 24 * HOUR;
			List<Object> times = new ArrayList<>();
			int current = 0;
			for (long t = step - step % every - 3 * HOUR; t <= last; t += every) {
				if (t <= now) current = times.size();
				times.add(formatDate(t) + "Z");
			}
			images.add(map("id", id, "name", id <= 4 ? "radar" : "precipitation", "times", map("available", times, "current", current),
					"extent", map("minZoom", 1, "maxZoom", 9)));
		}
		return map("images", images);
	}

	/**
	 * A 256 px PNG tile of the rain at its place and time: bands of showers (3 degrees of
	 * longitude apart, 1.8 wide) drifting east, coloured by rate like the app's legend, clear
	 * (transparent) between them.
	 */
	private static void sendRadarTile(HttpExchange exchange, String zText, String xText, String yText, long time) throws IOException {
		int z = Integer.parseInt(zText), x = Integer.parseInt(xText), y = Integer.parseInt(yText), n = 1 << z;
		if (z < 0 || z > 20 || x < 0 || y < 0 || x >= n || y >= n) {
			send(exchange, 400, "text/plain", ("Invalid tile: " + z + "/" + x + "/" + y).getBytes(StandardCharsets.UTF_8));
			return;
		}
		int[] colors = {0xFF00E882, 0xFF00CE55, 0xFF00AB41, 0xFF008D37, 0xFF007432, 0xFF006528, 0xFFFFEB00, 0xFFF56400, 0xFFEB000C, 0xFF7C007C};
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		for (int py = 0; py < 256; py++) {
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / 256) / n))));
			for (int px = 0; px < 256; px++) {
				double lon = (x + (px + 0.5) / 256) / n * 360 - 180;
				double rain = Math.sin(Math.toRadians((lon + lat / 2 - time / (double) HOUR / 2) * 120));
				if (rain > -0.2) image.setRGB(px, py, colors[(int) ((rain + 0.2) / 1.2 * 9.99)]);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	// ---------------------------------------------------------------- http and json

	private static Map<String, Object> error(String id, String text) {
		return map("error", map("id", id, "$t", text));
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> result = new LinkedHashMap<>();
		if (raw == null) return result;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String key = URLDecoder.decode(i == -1 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String value = i == -1 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			result.put(key, value);
		}
		return result;
	}

	private static double parseDouble(String s) {
		try {
			return s == null ? Double.NaN : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	public static String formatDate(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(time));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static void sendJson(HttpExchange exchange, Object json) throws IOException {
		StringBuilder s = new StringBuilder();
		writeJson(s, json);
		send(exchange, 200, "application/json; charset=utf-8", s.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void writeJson(StringBuilder s, Object o) {
		if (o == null) {
			s.append("null");
		} else if (o instanceof Map) {
			s.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) s.append(',');
				first = false;
				writeJson(s, e.getKey().toString());
				s.append(':');
				writeJson(s, e.getValue());
			}
			s.append('}');
		} else if (o instanceof List) {
			s.append('[');
			for (int i = 0; i < ((List<?>) o).size(); i++) {
				if (i != 0) s.append(',');
				writeJson(s, ((List<?>) o).get(i));
			}
			s.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			s.append(o);
		} else {
			s.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') s.append('\\').append(c);
				else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
				else s.append(c);
			}
			s.append('"');
		}
	}
}
