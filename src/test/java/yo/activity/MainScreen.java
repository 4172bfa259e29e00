/*
 * Wraps a started MainActivity for tests and runs its rendering on the test thread. The
 * GlThreadOnMainLooper shadow turns queueEvent into a post on the main looper, so work meant for
 * the GL thread runs whenever the looper is idled. frame idles the looper and then calls
 * onDrawFrame directly. show waits for MainFragment, calls the surface callbacks at 1080 by 1920,
 * and runs frames until a landscape shows and the wait screen hides. touch keeps its own clock,
 * and close ends the activity and restores the main thread's controller.
 */
package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.gl.control.Control;
import rs.lib.gl.GlRenderer;
import rs.lib.display.Point2;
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
			// The runnable is posted, not run at once, so queued events run in order on the next
			// idle.
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final MainFragment fragment;
	public final AppCore app;
	public final GlRenderer renderer;
	/** The main thread's controller, which the GL thread's (run on the main thread here) replaces in the registry. */
	private final Controller mainThreadController = ControllerRegistry.getCurrent();
	/**
	 * A private clock that starts at uptime and gains 50 ms per touch. downTime follows the last
	 * ACTION_DOWN.
	 */
	private long time = android.os.SystemClock.uptimeMillis();
	private long downTime = time;

	public MainScreen(ActivityController<MainActivity> controller) throws InterruptedException {
		this.controller = controller;
		activity = controller.get();
		// The fragment is added asynchronously, so the constructor waits for it before reading the
		// app core and renderer.
		TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
		fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(fragment);
		app = fragment.getMainController();
		renderer = app.getView().surfaceView.renderer;
	}

	/**
	 * Starts MainActivity, creates its GL surface and runs frames until the stage and HUD show the
	 * home place's landscape, and the wait screen is gone.
	 */
	public static MainScreen open() throws InterruptedException {
		return show(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/**
	 * The same for a MainActivity already started, once it shows MainFragment.
	 */
	public static MainScreen show(ActivityController<MainActivity> controller) throws InterruptedException {
		MainScreen screen = new MainScreen(controller);
		// No real GL context exists, so the surface callbacks are called directly with no GL
		// object and a 1080 by 1920 size.
		screen.renderer.onSurfaceCreated(null, null);
		screen.renderer.onSurfaceChanged(null, 1080, 1920);
		screen.frameUntil(() -> screen.app.getView().hud != null && screen.app.getView().hud.stage.getLandscape() != null
				&& !screen.app.getView().waitScreen.isVisible());
		return screen;
	}

	/**
	 * A touch on the GL surface as Android hands it on, at stage coordinates, then a frame.
	 */
	public void touch(int action, float x, float y) {
		// Each event comes 50 ms after the one before, e.g. a tap's down at start plus 50 and its
		// up at start plus 100.
		time += 50;
		app.getView().surfaceView.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
		if (action == MotionEvent.ACTION_DOWN) downTime = time;
		frame();
	}

	/**
	 * Presses the display object's centre and lets go.
	 */
	public void tap(Control target) {
		Point2 p = target.localToGlobal(new Point2(target.getWidth() / 2, target.getHeight() / 2));
		touch(MotionEvent.ACTION_DOWN, p.getX(), p.getY());
		touch(MotionEvent.ACTION_UP, p.getX(), p.getY());
	}

	/**
	 * Closes the screen as Android does (Back, rotation, the system); the main thread's controller is
	 * registered again, as the GL thread's ends.
	 */
	public void close() {
		controller.pause();
		// The looper is idled after each lifecycle step so callbacks posted by that step run
		// before the next one.
		shadowOf(Looper.getMainLooper()).idle();
		controller.stop();
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Puts the main thread's own controller back under the main thread, undoing any
		// replacement made by the GL-side work run on it.
		ControllerRegistry.register(mainThreadController, Looper.getMainLooper().getThread());
	}

	public void frame() {
		shadowOf(Looper.getMainLooper()).idle();
		// Draws with no GL10 object, straight on the test thread.
		renderer.onDrawFrame(null);
	}

	public void frameUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Stops after 20 seconds of wall time without failing; callers assert afterwards.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			frame();
			// The 10 ms sleep gives other threads time between frames.
			Thread.sleep(10);
		}
	}
}
