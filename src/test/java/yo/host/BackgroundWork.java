/*
 * prepare adjusts the application and the shadowed connectivity manager once, before any work is
 * enqueued. runUntil then advances the main looper's clock in 100 ms steps while wall time also
 * passes.
 */
package yo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Lets the app's WorkManager work run under Robolectric as on a device: the app runs in its default
 * process (Android names it after the package), the network is up and validated (the app's work
 * asks for a connected network), and the looper's clock and the wall clock (which WorkManager reads
 * for initial delays) both move on.
 */
public class BackgroundWork {
	public static void prepare(Application app) {
		// The process name is set to the package name, which is the name of the default process.
		app.getApplicationInfo().processName = app.getPackageName();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// The capabilities are attached to the active network, so code that asks the connectivity
		// manager about that network sees it as having internet and being validated.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	/**
	 * Runs the main looper until done, for 30 seconds at most.
	 */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Each round advances the looper clock by 100 ms and sleeps 50 ms. Over the 30-second
			// bound that is at most about 600 rounds, so the looper clock moves forward by up to
			// about 60 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}
}
