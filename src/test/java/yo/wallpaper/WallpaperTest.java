/*
 * Runs the live wallpaper's engine under Robolectric the way the system does.
 * EngineGlThreadOnMainLooper replaces GLThread.queueEvent so GL work runs on the main looper. The
 * test calls the renderer callbacks itself and pumps frames with frameUntil, which alternates
 * main-looper idling with onDrawFrame until a condition holds. "Show weather" is changed through
 * ShowWeatherSettings and committed with Options.getWrite().apply(), and the running stage must
 * follow both changes before the engine is destroyed and the looper drained.
 */
package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import localserver.LocalServer;
import rs.lib.gl.GLThread;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.settings.ShowWeatherSettings;

/**
 * The live wallpaper, as the system runs it (the service makes an engine, the engine is
 * created and shown), draws the home place's landscape under the place's weather, without it while
 * the settings' "Show weather" is off; the engine is then destroyed without an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = WallpaperTest.EngineGlThreadOnMainLooper.class)
public class WallpaperTest {
	/**
	 * The engine's own GL thread (no EGL under Robolectric) runs its queued work on the main
	 * looper while it lives (work still queued when the engine ends it is dropped, as the thread
	 * drops it); the test makes the surface and runs the frames.
	 */
	@Implements(GLThread.class)
	public static class EngineGlThreadOnMainLooper {
		/**
		 * Robolectric injects the GLThread being shadowed, so posted work can check whether that
		 * thread is still alive when it runs.
		 */
		@RealObject
		private GLThread thread;

		@Implementation
		protected void queueEvent(Runnable r) {
			// Each event is posted rather than run at once, so it runs in order with other
			// main-looper work at the next idle. If the thread is no longer alive by then, the
			// event is skipped.
			new Handler(Looper.getMainLooper()).post(() -> {
				if (thread.isAlive()) r.run();
			});
		}
	}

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
	public void drawsTheHomeLandscapeWithItsWeather() throws Exception {
		Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
		Wallpaper.Engine engine = (Wallpaper.Engine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		// the system reports the wallpaper shown
		ReflectionHelpers.setField(engine, "mReportedVisible", true);
		engine.onVisibilityChanged(true);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) engine.getView().renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		// The stage host starts out null, so it is checked first; the wait ends only when the
		// stage, its landscape and its weather all exist.
		frameUntil(renderer, () -> {
			YoStage stage = engine.getView().stageHost == null ? null : engine.getView().stageHost.getStage();
			return stage != null && stage.getLandscape() != null && stage.getModel().momentModel.weather.have;
		});
		YoStage stage = engine.getView().stageHost.getStage();
		// The expected landscape is whatever "#home" resolves to after setUp's wait, not a fixed
		// id.
		assertEquals(YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId("#home"), stage.getLandscape().info.getId());
		assertEquals("London", stage.getModel().momentModel.location.getInfo().getName());
		assertTrue(stage.getModel().momentModel.weather.have);
		// The view's width must equal the 1080 given to onSurfaceChanged, with no tolerance.
		assertEquals(1080, engine.getView().view.getWidth(), 0);

		// "Show weather" switched off on the running wallpaper, as the settings save it: no weather; on again: it comes back
		ShowWeatherSettings.setShowWeather(false);
		// Changing the flag alone is not what is tested; the write is applied as the settings
		// screen does, and the stage must react to that.
		Options.getWrite().apply();
		frameUntil(renderer, () -> !stage.getModel().momentModel.weather.have);
		assertFalse(stage.getModel().momentModel.weather.have);
		ShowWeatherSettings.setShowWeather(true);
		Options.getWrite().apply();
		frameUntil(renderer, () -> stage.getModel().momentModel.weather.have);
		assertTrue(stage.getModel().momentModel.weather.have);

		// the system destroys the engine when the wallpaper changes or a preview closes
		engine.onDestroy();
		// Idling after onDestroy runs whatever the destroy posted, so an error raised there fails
		// this test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void frameUntil(GLSurfaceView.Renderer renderer, BooleanSupplier done) throws InterruptedException {
		// A fixed 20-second limit; on timeout the loop just returns and the caller's assertion
		// reports the failure.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			renderer.onDrawFrame(null);
			Thread.sleep(10);
		}
	}
}
