package yo.host;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Reads the home place's info again from the local location server, as the app does when a weather
 * answer names a newer digest. TestHost's London has no digest; without this the first background
 * weather answer starts that re-read, which resets the place's weather providers while the weather
 * just cached is kept under the provider the server named.
 */
public class ServerHome {
	public static void refresh() throws InterruptedException {
		refresh(TestHost.LONDON);
	}

	/**
	 * Reads a place's info from the local location server into the app's location collection.
	 */
	public static void refresh(String id) throws InterruptedException {
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
		request.setForceUpdate(true);
		new LocationInfoDownloadTask(request, YoHost.getInstance().getModel().getLocationManager()).start();
		TestHost.idleUntil(() -> LocationInfoCollection.geti().get(id) != null && LocationInfoCollection.geti().get(id).getServerInfo().getDigest() != null);
	}
}
