package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import rs.lib.gl.GlRenderer;
import yo.app.AppCore;
import yo.host.TestHost;

/**
 * The main screen as MainActivity shows it, with its GL thread on the test's main looper: a test
 * that runs with the GlThreadOnMainLooper shadow creates the surface and runs the frames itself.
 */
public class MainScreen {
	@Implements(GLSurfaceView.class)
	public static class GlThreadOnMainLooper extends ShadowGLSurfaceView {
		@Implementation
		protected void queueEvent(Runnable r) {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final MainFragment fragment;
	public final AppCore app;
	public final GlRenderer renderer;

	public MainScreen(ActivityController<MainActivity> controller) throws InterruptedException {
		this.controller = controller;
		activity = controller.get();
		TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
		fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(fragment);
		app = fragment.getMainController();
		renderer = app.getView().surfaceView.renderer;
	}

	/**
	 * Starts MainActivity, creates its GL surface and runs frames until the stage and HUD show the
	 * home place's landscape.
	 */
	public static MainScreen open() throws InterruptedException {
		MainScreen screen = new MainScreen(Robolectric.buildActivity(MainActivity.class).setup());
		screen.renderer.onSurfaceCreated(null, null);
		screen.renderer.onSurfaceChanged(null, 1080, 1920);
		screen.frameUntil(() -> screen.app.getView().hud != null && screen.app.getView().hud.stage.getLandscape() != null);
		return screen;
	}

	public void frame() {
		shadowOf(Looper.getMainLooper()).idle();
		renderer.onDrawFrame(null);
	}

	public void frameUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			frame();
			Thread.sleep(10);
		}
	}
}
