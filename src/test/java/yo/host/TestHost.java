/*
 * load is the shared start for the app's tests. It prepares the graphics and media shadows and
 * starts the local server. It writes an options file that points the debug server URL at that
 * server, waits for the host's load task, reads London and makes it the fixed and selected home.
 * The options file is written before the host's load is requested. Tests also call readPlace to
 * fetch other places and idleUntil to wait on main-looper work.
 */
package yo.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;

import localserver.LocalServer;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.Options;

/**
 * The app's tests start as the app starts: Robolectric has created YoWindowApplication (and with
 * it the host); this starts the local server, points the app's server setting at it, loads the
 * host and makes London the home place, selected. The host lives for the process: one app test class per JVM.
 */
public class TestHost {
	/**
	 * London's id in the "gn:" form the location manager and LocationInfoCollection use.
	 */
	public static final String LONDON = "gn:2643743";

	public static LocalServer load() throws Exception {
		// native graphics (GraphicsMode NATIVE) set up their buffer classes on this thread, before the loaders' threads use them
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(IntBuffer.allocate(1));
		// Robolectric's media player plays what it is told about: the landscapes' sounds
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		LocalServer server = LocalServer.start(LocalServer.defaultDataDir());
		// The options JSON is {"debug":{"serverUrl":<local url>}}. Writing it replaces the whole
		// options file.
		JSONObject options = new JSONObject().put("debug", new JSONObject().put("serverUrl", server.getUrl()));
		try (FileOutputStream out = new FileOutputStream(Options.getFile())) {
			out.write(options.toString().getBytes(StandardCharsets.UTF_8));
		}
		YoHost host = YoHost.getInstance();
		// requestLoadTask is called again on every poll, and the loop ends once the returned task
		// is finished.
		idleUntil(() -> host.requestLoadTask().isFinished());
		readPlace(LONDON);
		// The fixed home id is set before "#home" is selected, so "#home" resolves to London.
		host.getModel().getLocationManager().setFixedHomeId(LONDON);
		host.getModel().getLocationManager().selectLocation("#home");
		return server;
	}

	/**
	 * Reads a place as the app reads it from the location server.
	 */
	public static void readPlace(String id) throws InterruptedException {
		LocationInfoDownloadTask download = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), YoHost.getInstance().getModel().getLocationManager());
		// The task runs asynchronously, so its completion is awaited by idling the looper.
		download.start();
		idleUntil(download::isFinished);
	}

	/**
	 * Runs the main looper until done, for 20 seconds at most.
	 */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// idle runs every task that is already due without moving the looper clock. The 10 ms
			// sleep gives other threads time to work. When the 20-second bound ends, the method
			// returns quietly and leaves the check to the caller.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
