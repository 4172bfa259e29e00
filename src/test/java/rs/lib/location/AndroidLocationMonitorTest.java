/*
 * Checks the one-shot request that the platform location monitor creates. Without a location
 * permission the request ends with an error. With one, it picks the best fix cached by the
 * providers and also stores it as the monitor's last location. Each request is created and started
 * anew, because the shadowed LocationManager is given new cached fixes between requests.
 */
package rs.lib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.thread.HandlerDispatcher;

/**
 * The platform location monitor's one-shot request: the best cached fix of the providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidLocationMonitorTest {
    private Application app;
    private LocationManager manager;

    @Before
    public void setUp() {
        // Binds a main-looper dispatcher to the test thread in ControllerRegistry before the
        // monitor is built, so code that asks the registry for this thread's controller gets one.
        ControllerRegistry.register(new HandlerDispatcher(new Handler(Looper.getMainLooper())), Thread.currentThread());
        app = RuntimeEnvironment.getApplication();
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Longitude is fixed, so the assertions tell fixes apart by latitude alone.
     */
    private static Location fix(String provider, double lat, long time, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(-1.26);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void theRequestKeepsTheBestCachedFixAndFeedsTheMonitor() {
        AndroidLocationMonitor monitor = new AndroidLocationMonitor(app);
        LocationRequest2 denied = monitor.createRequest();
        denied.start();
        // No permission has been granted yet, so this first request fails.
        assertNotNull(denied.getError());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        long now = System.currentTimeMillis();
        // The passive fix is dated now with a 50 m accuracy, and the network provider has no
        // cached fix at this point.
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 51.75, now, 50));
        LocationRequest2 request = monitor.createRequest();
        request.start();
        assertNull(request.getError());
        // the network provider has no fix, which must not drop the passive one
        assertEquals(51.75, request.getLocation().getLatitude(), 0);
        assertEquals(51.75, monitor.getLastLocation2().getLatitude(), 0);

        // a fix more than ten minutes newer wins
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 52.2, now + 700000, 900));
        // The network fix is 700000 ms newer than the passive one, about 11.7 minutes, so it is
        // taken despite its 900 m accuracy against 50 m.
        request = monitor.createRequest();
        request.start();
        assertEquals(52.2, monitor.getLastLocation2().getLatitude(), 0);
    }
}
