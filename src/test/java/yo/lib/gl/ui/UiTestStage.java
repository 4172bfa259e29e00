/*
 * A harness for UI code on a GL stage that draws on the test's own thread. The constructor sets up
 * the app's bitmap loading and builds a Platform-backed TestRenderer owned by theme. It then loads
 * three atlases into GlobalAssets one after another, each awaited by run. Tests add views to
 * stage, call frame to draw, send pointer events with touch, and read back what is shown with
 * texts; dispose releases the renderer.
 */
package yo.lib.gl.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.gl.control.EventRouter;
import rs.lib.gl.spritetree.TextureAtlasLoadTask;
import rs.lib.l.task.Task2;
import rs.lib.texture.Platform;
import rs.lib.texture.TestRenderer;
import rs.lib.texture.text.TextField;

import yo.app.R;
import yo.lib.gl.GlobalAssets;

/**
 * A GL stage for the UI tests, on the test's thread, with a theme the test fills and the app's
 * placeholder atlases (the UI atlas and the weather icons) in GlobalAssets.
 */
public class UiTestStage {
	public final TestRenderer renderer;
	public final Platform stage;
	public final EventRouter theme = new EventRouter() {
		@Override
		protected void onReset() {
		}
	};
	/**
	 * Event clock for touch, in ms; it only grows.
	 */
	private long time = 0;

	public UiTestStage(int width, int height) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		SystemContext.initialize(app);
		// The task runner is registered with ControllerRegistry for the constructing thread before
		// any loading starts.
		ControllerRegistry.register(SystemContext.getInstance().taskRunner, Thread.currentThread());
		BitmapManager.init(app);
		BitmapLoadTask.enabled = true;
		renderer = new TestRenderer() {
			@Override
			protected Stage createStage() {
				return new Platform(this);
			}
		};
		stage = (Platform) renderer.stage;
		stage.setSize(width, height);
		stage.getResourceManager().setOwner(theme);
		GlobalAssets assets = GlobalAssets.getInstance();
		// The UI atlas comes from two raw resources and the icon atlases from asset paths. Each
		// load blocks until done and fails construction if it is unsuccessful, so a built
		// UiTestStage always holds all three.
		assets.atlas = load(new TextureAtlasLoadTask(renderer, app, R.raw.xhdpi_ui_png, R.raw.xhdpi_ui_bin));
		assets.atlases.put("weather_icons", load(new TextureAtlasLoadTask(renderer, "ui/weather_icons", true)));
		assets.atlases.put("weather_icons_large", load(new TextureAtlasLoadTask(renderer, "ui/weather_icons_large", true)));
	}

	private static rs.lib.gl.spritetree.TextureAtlas load(TextureAtlasLoadTask task) throws InterruptedException {
		run(task);
		return task.getAtlas();
	}

	/**
	 * Public so tests can await their own tasks the same way: start, idle the main looper every 5
	 * ms for up to ten seconds, then require success.
	 */
	public static void run(Task2 task) throws InterruptedException {
		task.start();
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("task finished with success, error=" + task.getError(), task.isSuccess());
	}

	/**
	 * Runs what was posted to the stage's thread, then a frame.
	 */
	public void frame() {
		shadowOf(Looper.getMainLooper()).idle();
		renderer.renderFrame();
	}

	public void touch(int action, float x, float y) {
		// Each touch advances the clock by 20 ms, so the first event is at 20 and each later one
		// is strictly later. The down time passed is always 0, and the same time goes to
		// dispatchMotionEvent.
		time += 20;
		stage.dispatchMotionEvent(MotionEvent.obtain(0, time, action, x, y, 0), time);
	}

	public void dispose() {
		renderer.dispose();
	}

	/**
	 * The texts of the visible text fields below the container.
	 */
	public static List<String> texts(DisplayObjectContainer container) {
		ArrayList<String> result = new ArrayList<>();
		for (DisplayObject child : container.getChildren()) {
			// An invisible child is skipped together with everything below it. The check is on
			// each child's own visibility, and texts come out in depth-first child order.
			if (!child.isVisible()) continue;
			if (child instanceof TextField) result.add(((TextField) child).getText());
			else if (child instanceof DisplayObjectContainer) result.addAll(texts((DisplayObjectContainer) child));
		}
		return result;
	}
}
