/*
 * Provides a GLSurfaceView that owns a GlRenderer, forwards touches to the GL thread and the
 * stage, and controls when the base view pauses. When deferredPause is on, onPause only marks the
 * view as paused and pauses the renderer. The base pause then happens later, from a task posted on
 * the renderer's next frame event. onResume calls the base resume only once that base pause has
 * run, and the resumePending flag tracks this. release unhooks and disposes the renderer and
 * leaves the field null.
 */
package app.gesture;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GlRenderer;
import rs.lib.signal.Signal;
import rs.lib.texture.Platform;
import rs.lib.texture.Renderer;
import rs.lib.texture.RsMotionEvent;
import rs.lib.thread.TimedDispatcher;

import yo.app.AppCore;

public class AppSurfaceView extends GLSurfaceView {
	private AppCore app;
	public GlRenderer renderer;

    public Signal touchEvents = new Signal();

    /**
     * Runs on each renderer frame and posts the pause check to the task runner instead of running
     * it inside the frame callback.
     */
    private EventListener pauseListener = new EventListener(){

        @Override
        public void onEvent(Object event) {
            onPauseEvent((Event) event);
        }

        public void onPauseEvent(Event e) {
            SystemContext.getInstance().taskRunner.post(() -> pauseIfReady());
        }

        private Unit pauseIfReady() {
            // Acts only while the view is paused, and only once per pause: resumePending records
            // that the base pause ran, and onResume clears it after the base resume.
            if (!paused) return null;
            if (resumePending) return null;
            resumePending = true;
            // The qualified super call reaches GLSurfaceView.onPause directly and skips this
            // class's override, so paused and the renderer state are not touched again.
            AppSurfaceView.super.onPause();

            return null;
        }
    };

    private EventListener createdListener = (event) -> {
        onCreated((Event)event);
    };

	public AppSurfaceView(AppCore app) {
        super(app.getContext());

        this.app = app;
        // GLSurfaceView needs the client version and config chooser set before setRenderer, so
        // these calls come first.
        setEGLContextClientVersion(2);
        renderer = new GlRenderer(this, "app");
        renderer.onFrame.add(pauseListener);
        renderer.debug = DebugLog.rendererDebug;
        renderer.onCreated.add(createdListener);
        try {
            // Requests 8 bits for each RGBA channel, no depth buffer and 1 stencil bit; if this
            // fails, the exception is logged and construction continues.
            super.setEGLConfigChooser(8, 8, 8, 8, 0, 1);
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
        this.setRenderer(renderer);

        this.setRenderMode(RENDERMODE_CONTINUOUSLY);

        // setPreserveEGLContextOnPause exists only from API 11, and it is used only when the debug
        // flag asks for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && DebugLog.preserveEglContext) {
            this.setPreserveEGLContextOnPause(true);
        }
    }

    /**
     * Set from the renderer's created callback; createdEvents notifies listeners at the same
     * moment.
     */
    public boolean surfaceCreated = false;
    public Signal createdEvents = new Signal();

    private void onCreated(Event e) {
        surfaceCreated = true;
        createdEvents.dispatch(new Event("created"));
    }

    public void release() {
        // Listeners are removed before dispose so no frame or created callback reaches this view
        // afterwards; onPause and onResume check for the null renderer.
        renderer.onFrame.remove(pauseListener);
        renderer.onCreated.remove(createdListener);
        renderer.dispose();
        renderer = null;
    }
    
    private boolean paused = false;
    private boolean resumePending = false;

    @Override
    public void onPause() {
        paused = true;
        if (renderer != null) renderer.setPaused(true);

        // With deferredPause, the base pause is left for pauseIfReady on a later frame.
        if (!DebugLog.deferredPause) {
            super.onPause();
        }
    }
    
    @Override
    public void onResume () {
        if (paused) {
            paused = false;
        }
        if (renderer != null) renderer.setPaused(false);

        // Under deferredPause, the base resume runs only if a base pause ran; for example, onPause
        // then onResume before any frame leaves resumePending false, so ignore is true and the
        // base resume is skipped.
        boolean ignore = DebugLog.deferredPause && !resumePending;
        if (!ignore) {
            super.onResume();
            resumePending = false;
        }
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // The event is copied because Android recycles the original after onTouchEvent returns;
        // the copy is recycled in dispatchTouch.
        MotionEvent clone = MotionEvent.obtain(event);
        long time = System.currentTimeMillis();
        Runnable task = () -> {
            dispatchTouch(clone, time);
        };
        // queueEvent runs the task on the GL thread, carrying the copy and the time it was
        // received.
        queueEvent(task);

    	// touchEvents listeners get the original event synchronously on the UI thread.
    	touchEvents.dispatch(new RsMotionEvent(event, System.currentTimeMillis()));
		
		return true;
	}

    private void dispatchTouch(MotionEvent event, long time) {
        // Touches are dropped while the renderer has no thread controller or the view has no
        // stage.
        if (renderer.getThreadController() == null) return;

        Stage stage = app.getView().getStage();
        if (stage == null) return;

        // The cast assumes the stage also implements Platform.
        Platform platform = (Platform)stage;
        platform.dispatchMotionEvent(event, time);
        event.recycle();
    }

	public TimedDispatcher getThreadController () {
        return renderer.getThreadController();
    }
}
