/*
 * Turns a ServerLocationInfoRequest into a world-request URL, lets JsonDownloadTask fetch it, then
 * parses the answer in doJsonComplete. A city node is stored before the location node so that a
 * district can find its city in LocationInfoCollection. Both nodes go through put, which either
 * adds a new LocationInfo or merges into the one already held. Any broken part ends the task with
 * errorFinish, and getInfo stays null.
 */
package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.LibException;
import rs.lib.calendar.Strings;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;

import yo.lib.model.server.YoServer;

/**
 * Downloads a location's server info ("world" request by id, "auto" for the IP location, or by
 * coordinates) and puts it into LocationInfoCollection, updating the server part of an info that is
 * already there.
 * <p>
 * Answer: {"location": {server node}, "city": {server node}}, "city" present when the location is
 * a district whose city is not known yet; errors as {"error": {"id", "$t"}}.
 */
public class LocationInfoDownloadTask extends JsonDownloadTask {
	private final ServerLocationInfoRequest myRequest;
	private final LocationManager myLocationManager;
	private LocationInfo myInfo;

	public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager locationManager) {
		super(createUrl(request));
		myRequest = request;
		myLocationManager = locationManager;
		// The manual flag of JsonDownloadTask follows the request's force-update setting.
		manual = request.isForceUpdate();
	}

	/**
	 * An id wins over coordinates. The id is sent bare, so both "gn:2640729" and "2640729" become
	 * "&id=2640729".
	 */
	private static String createUrl(ServerLocationInfoRequest request) {
		StringBuilder url = YoServer.geti().formatBaseUrlForWorldRequest();
		String id = request.getId();
		if (id != null) {
			url.append("&id=").append(LocationUtil.stripGn(id));
		} else {
			url.append("&lat=").append(LocationManager.formatEarthCoordinate(request.getLatitude()));
			url.append("&lon=").append(LocationManager.formatEarthCoordinate(request.getLongitude()));
		}
		if (request.clientItem != null) {
			url.append("&citem=").append(request.clientItem);
		}
		// Either the public field or isBackground() is enough to add the background parameter.
		if (request.background || request.isBackground()) {
			url.append("&background=true");
		}
		url.append("&output=json&format=2");
		return url.toString();
	}

	public ServerLocationInfoRequest getRequest() {
		return myRequest;
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	/**
	 * The info in LocationInfoCollection, set once the task finished successfully.
	 */
	public LocationInfo getInfo() {
		return myInfo;
	}

	@Override
	protected void doJsonComplete(Object json) {
		// The server's answer must be an object; an array is treated as an update error.
		if (json instanceof JSONArray) {
			errorFinish(new LibException("error", Strings.get("Update error"), "JSONArray answer, url=" + myUrl));
			return;
		}
		JSONObject answer = (JSONObject) json;
		JSONObject cityJson = JsonUtil.getJsonObject(answer, "city");
		// The city is put first so that the district check below can find it. A city put here
		// stays in the collection even when the location node fails later.
		if (cityJson != null) {
			ServerLocationInfo cityServerInfo = new ServerLocationInfo();
			if (!cityServerInfo.readServerNode(cityJson)) {
				errorFinish(new LibException("error", Strings.get("Update error"), "city info broken, url=" + myUrl));
				return;
			}
			put(cityServerInfo);
		}

		JSONObject locationJson = JsonUtil.getJsonObject(answer, "location");
		ServerLocationInfo serverInfo = new ServerLocationInfo();
		if (locationJson == null || !serverInfo.readServerNode(locationJson)) {
			errorFinish(new LibException("error", Strings.get("Update error"), "location info broken, url=" + myUrl));
			return;
		}
		// A district needs its city, either from this answer or already in the collection;
		// otherwise the task fails and no info is set.
		if (serverInfo.isDistrict() && LocationInfoCollection.geti().get(serverInfo.getCityId()) == null) {
			errorFinish(new LibException("error", Strings.get("Update error"), "city missing for district " + serverInfo.getId()));
			return;
		}
		myInfo = put(serverInfo);
		done();
	}

	/**
	 * Returns the instance held by the collection. A new info is added as is. An existing info
	 * keeps its identity and only has its server part replaced and applied.
	 */
	private LocationInfo put(ServerLocationInfo serverInfo) {
		LocationInfoCollection collection = LocationInfoCollection.geti();
		LocationInfo info = collection.get(serverInfo.getId());
		if (info == null) {
			info = new LocationInfo(serverInfo);
			collection.put(info);
			return info;
		}
		// the providers and the station come from the weather answers, not from the location server
		ServerLocationInfo si = info.getServerInfo();
		serverInfo.setProviderId("current", si.getProviderId("current"));
		serverInfo.setProviderId("forecast", si.getProviderId("forecast"));
		serverInfo.setStationInfo(si.getStationInfo());
		si.setContent(serverInfo);
		// A full-change delta is marked so that apply() reports everything as changed to the
		// info's listeners.
		info.requestDelta().all = true;
		info.apply();
		return info;
	}
}
