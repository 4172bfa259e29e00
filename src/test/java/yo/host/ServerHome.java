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
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(TestHost.LONDON);
		request.setForceUpdate(true);
		new LocationInfoDownloadTask(request, YoHost.getInstance().getModel().getLocationManager()).start();
		TestHost.idleUntil(() -> LocationInfoCollection.geti().get(TestHost.LONDON).getServerInfo().getDigest() != null);
	}
}
