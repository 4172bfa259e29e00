/*
 * Shows renderer statistics (FPS, draw and quad counts, memory) in a TextView while the debug FPS
 * counter option is on. attach finds the view, subscribes to options changes and refreshes; each
 * options change posts a refresh through the current ControllerRegistry, which is skipped once
 * detached. refresh installs snapshotUpdater as the renderer's statsCallback, or clears it, and
 * posts the visibility change to the main handler. snapshotUpdater copies the counters into fields
 * and posts textUpdater, which formats them on the main handler.
 */
package yo.app.view;

import android.view.View;
import android.widget.TextView;

import kotlin.Unit;

import rs.lib.SystemContext;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.activity.MainFragment;
import yo.app.R;
import app.gesture.AppSurfaceView;
import yo.host.options.DebugOptions;
import yo.lib.model.repository.Options;

public class StatsOverlay {
	private boolean disposed;
	private TextView fpsView;
	private MainFragment host;
	private EventListener optionsListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			postRefresh((Event)e);
		}

		public void postRefresh(Event e) {
			ControllerRegistry.getCurrent().post(() -> refreshIfEnabled());
		}

		private Unit refreshIfEnabled() {
			// A refresh queued before detach becomes a no-op instead of touching the renderer and
			// view.
			if (disposed) return null;
			refresh();
			return null;
		}
	};
	private Runnable snapshotUpdater = new Runnable() {
		@Override
		public void run() {
			// The renderer can invoke this before the main controller or its view exists, so it
			// returns until both are present.
			if (host == null || host.getMainController() == null || host.getMainController().getView() == null) {
				return;
			}
			AppSurfaceView sv = host.getMainController().getView().surfaceView;
			fps = Math.round(sv.renderer.getFps());
			drawCount = sv.renderer.getDrawCount();
			quadCount = sv.renderer.getQuadCount();
			// Counters are stored even without a view; text is only posted once fpsView is set.
			if (fpsView == null) return;
			SystemContext.getInstance().getMainHandler().post(textUpdater);
		}
	};
	Runnable textUpdater = new Runnable() {
		@Override
		public void run() {
			if (host == null || host.getMainController() == null || host.getMainController().getView() == null) {
				return;
			}
			AppSurfaceView s = host.getMainController().getView().surfaceView;
			if (s.renderer == null) {
				return;
			}
			textBuilder.setLength(0);
			textBuilder.append("FPS: ");
			textBuilder.append(fps);
			textBuilder.append("\n");
			textBuilder.append("Draw count: ");
			textBuilder.append(drawCount);
			textBuilder.append("\n");
			textBuilder.append("Quad count: ");
			textBuilder.append(quadCount);
			textBuilder.append("\n");
			
			Runtime runtime = Runtime.getRuntime();
			// Integer division by 1048576 turns bytes into whole megabytes before the conversion
			// to double, so the floor-to-two-decimals steps keep whole numbers.
			double used = runtime.totalMemory() / 1048576L;
			double free = runtime.freeMemory() / 1048576L;
			double allowed = runtime.maxMemory() / 1048576L;
			textBuilder.append("Memory: ");
			textBuilder.append(Math.floor((used - free) * 100) / 100);
			textBuilder.append("/");
			textBuilder.append(Math.floor(allowed * 100) / 100);
			textBuilder.append(" MB");
			textBuilder.append("\n");
			
			textBuilder.append("Native: ");
			textBuilder.append(android.os.Debug.getNativeHeapAllocatedSize() / 1048576L);
			textBuilder.append(" MB");
			textBuilder.append("\n");
			
			textBuilder.append("App Texture Manager: ");
			textBuilder.append("" + s.renderer.getTextureMemory());
			textBuilder.append(" MB");
			textBuilder.append("\n");
			
			textBuilder.append("Total: ");
			double totalGraphics = (double) s.renderer.getTextureMemory() + android.os.Debug.getNativeHeapAllocatedSize() / 1048576L;
			// Total is texture memory plus native heap plus the JVM's total heap, all in
			// megabytes.
			textBuilder.append(Math.floor(totalGraphics + Math.floor((Runtime.getRuntime().totalMemory() / 1048576L))) * 100 / 100);
			textBuilder.append(" MB");

			// grow the buffer when the text no longer fits
			if (textChars.length < textBuilder.length()) {
				textChars = new char[textBuilder.length()];
			}
			// The builder is copied into a reusable char array and passed with its length, so
			// setText needs no new String on each update.
			textBuilder.getChars(0, textBuilder.length(), textChars, 0);
			if (fpsView != null) {
				fpsView.setText(textChars, 0, textBuilder.length());
			}
		}
	};
	private int fps = 0;
	private int drawCount = 0;
	private int quadCount = 0;
	private StringBuilder textBuilder = new StringBuilder();
	/**
	 * Starts at 128 characters and is only replaced when the text grows longer.
	 */
	private char[] textChars = new char[128];

	public StatsOverlay(MainFragment host) {
		this.host = host;
	}

	/**
	 * Requires the host fragment's view to exist, since fpsView is looked up once here.
	 */
	public void attach() {
		fpsView = (TextView)host.getView().findViewById(R.id.fpsTextView);
		Options.getRead().onChange.add(optionsListener);
		refresh();
	}

	public void detach() {
		// Set before removing the listener, so refreshes already posted see it and stop.
		disposed = true;
		Options.getRead().onChange.remove(optionsListener);
	}
	
	/**
	 * Assumes the main controller and its view exist; the statsCallback is only touched when the
	 * renderer is present.
	 */
	private void refresh() {
		AppSurfaceView surface = host.getMainController().getView().surfaceView;
		boolean usePerformanceCounter = DebugOptions.isFpsCounter();
		if (surface.renderer != null) {
			surface.renderer.statsCallback = usePerformanceCounter ? snapshotUpdater : null;
		}
		final boolean visible = usePerformanceCounter;
		final StatsOverlay self = this;
		SystemContext.getInstance().getMainHandler().post(new Runnable (){
			@Override
			public void run() {
				self.setVisible(visible);
			}});
	}
	
	private void setVisible(boolean visible) {
		// INVISIBLE hides the text but keeps its layout space.
		fpsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
}
