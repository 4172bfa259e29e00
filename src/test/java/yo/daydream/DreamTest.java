/*
 * Starts the Dream service the way the platform does: create it, swap its dream manager for a
 * proxy, bind it through IDreamService, then attach it with a window token. The proxy turns
 * startDreamActivity into a DreamActivity that is set up later on the main looper. After that the
 * test waits for the service's renderer and drives its surface callbacks and frames by hand until
 * the stage has a landscape and weather. setUp first waits until "#home" resolves to a non-URL
 * landscape id, so the id the test expects stays fixed.
 */
package yo.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import localserver.LocalServer;
import rs.lib.gl.GlRenderer;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.lib.gl.stage.YoStage;

/**
 * The screensaver, started as the system starts a dream (bound, then attached to its window),
 * shows the home place's landscape under the place's weather.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class DreamTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		// London as the location server tells it has no server landscape of its own (the first run's London has one the local server lacks)
		TestHost.idleUntil(() -> !YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId("#home").startsWith("http"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsTheHomeLandscapeWithItsWeather() throws Exception {
		Dream dream = Robolectric.buildService(Dream.class).create().get();
		// the system's dream manager (none under Robolectric) starts the dream's window as its DreamActivity
		ReflectionHelpers.setField(dream, "mDreamManager", Proxy.newProxyInstance(IDreamManager.class.getClassLoader(), new Class<?>[]{IDreamManager.class},
				(proxy, method, args) -> {
					// The proxy acts only on startDreamActivity; every other manager call does
					// nothing and returns null.
					if (method.getName().equals("startDreamActivity")) {
						// The activity is posted rather than built at once, so its setup runs on a
						// later looper idle, after attach has returned.
						new Handler(Looper.getMainLooper()).post(() -> Robolectric.buildActivity(DreamActivity.class, (Intent) args[0]).setup());
					}
					return null;
				}));
		// The binder returned by onBind is wrapped as IDreamService, the interface through which a
		// dream is attached.
		IDreamService service = IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)));
		// A fresh Binder serves as the window token, and the result callback ignores whatever it
		// is sent.
		service.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
			@Override
			public void sendResult(Bundle data) {
			}
		});
		// The renderer field is read by reflection and stays null until the dream has created it.
		// Idling also runs the DreamActivity setup that the proxy posted.
		TestHost.idleUntil(() -> ReflectionHelpers.getField(dream, "renderer") != null);
		// Robolectric runs no GL thread: the test plays it, on the main looper
		GlRenderer renderer = ReflectionHelpers.getField(dream, "renderer");
		// The surface is created and then sized to 1920 by 1080. The stage-width assertion at the
		// end checks that this size arrived.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1920, 1080);
		// The stage is read again on every round, because the field may only be set after some
		// frames have run.
		frameUntil(renderer, () -> {
			YoStage stage = ReflectionHelpers.getField(dream, "stage");
			return stage != null && stage.getLandscape() != null && stage.getModel().momentModel.weather.have;
		});
		YoStage stage = ReflectionHelpers.getField(dream, "stage");
		assertEquals(YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId("#home"), stage.getLandscape().info.getId());
		assertEquals("London", stage.getModel().momentModel.location.getInfo().getName());
		assertTrue(stage.getModel().momentModel.weather.have);
		assertEquals(1920, stage.getWidth(), 0);
	}

	/**
	 * Each round idles the main looper, draws one frame and sleeps 10 ms, for at most 20 seconds
	 * of wall time. On timeout it returns quietly, and the assertions after it report the failure.
	 */
	private static void frameUntil(GlRenderer renderer, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			renderer.onDrawFrame(null);
			Thread.sleep(10);
		}
	}
}
