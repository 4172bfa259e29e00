/*
 * Builds a GL surface when the window attaches, then chains the steps that fill it: the host load
 * on the main thread, then the UI atlas load and the landscape load on the GL thread, and finally
 * attaching the stage controller. The detached flag is checked at each step, so a late callback
 * does nothing once the window is gone. Teardown is posted to the GL thread.
 */
package yo.daydream;

import android.opengl.GLSurfaceView;
import android.service.dreams.DreamService;

import kotlin.Unit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.SystemContext;
import rs.lib.gl.GlRenderer;
import rs.lib.sound.SoundManager;

import yo.host.RandomLandscapeSettings;
import yo.host.UiResourceLoadTask;
import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.wallpaper.model.LocationModel;

/**
 * The screensaver: the home location's landscape with its live weather, full screen, not
 * interactive.
 */
public class Dream extends DreamService {
    private GLSurfaceView surfaceView;
    private GlRenderer renderer;
    private LocationModel model;
    private SoundManager soundManager;
    private DreamStageController stageController;
    private YoStageLandscapeSelectTask landscapeTask;
    private YoStage stage;
    /**
     * Set in onDetachedFromWindow and read by every later asynchronous step.
     */
    private boolean detached;

    private final EventListener<Event> createdListener = event -> onRendererCreated();
    private final EventListener<Event> resizeListener = event -> onResize();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        surfaceView = new GLSurfaceView(this);
        // GLSurfaceView needs the client version set before setRenderer is called.
        surfaceView.setEGLContextClientVersion(2);
        renderer = new GlRenderer(surfaceView, "dream");
        // Added before setRenderer, so the created event from the GL thread cannot come before the
        // listener exists.
        renderer.onCreated.add(createdListener);
        surfaceView.setRenderer(renderer);
        setContentView(surfaceView);
    }

    /**
     * On the GL thread, once the renderer has its stage: waits for the host, then builds the
     * stage of the home location and loads its landscape.
     */
    private void onRendererCreated() {
        // the host and its landscape settings live on the main thread
        SystemContext.getInstance().taskRunner.post(() -> {
            // The landscape id is resolved inside this callback because the settings come from the
            // loaded host.
            YoHost.getInstance().requestLoad(() -> {
                RandomLandscapeSettings settings = YoHost.getInstance().getRandomLandscapeSettings();
                String landscapeId = settings.resolveLandscapeId("#home");
                // Hops back to the GL thread, where the renderer's stage may be changed.
                renderer.getThreadController().post(() -> {
                    start(landscapeId);
                    return Unit.INSTANCE;
                });
            });
            return Unit.INSTANCE;
        });
    }

    private void start(String landscapeId) {
        // The window may have been detached during the host load.
        if (detached) return;
        // the stage's skins take the UI atlas, the landscape's parts the stage's shared images
        UiResourceLoadTask uiTask = new UiResourceLoadTask(renderer);
        uiTask.onFinishCallback = loaded -> {
            // Checked again after the asynchronous UI load; if the load fails, nothing is built
            // and the dream stays empty.
            if (detached || !uiTask.isSuccess()) return;
            model = new LocationModel(this);
            soundManager = new SoundManager(this);
            stageController = new DreamStageController(model.getMomentModel(), renderer, soundManager);
            stage = stageController.requireStage();
            renderer.stage.addChild(stage);
            // The listener is added and then applied once, so the stage gets the current size
            // before any resize event arrives.
            renderer.stage.getOnResizeSignal().add(resizeListener);
            onResize();
            stage.getTextureController().requestLoadTask().start();
            landscapeTask = new YoStageLandscapeSelectTask(stage, landscapeId);
            // onLandscapeLoaded clears landscapeTask, so release does not cancel a task that has
            // already finished.
            landscapeTask.onFinishCallback = task -> onLandscapeLoaded();
            landscapeTask.start();
        };
        uiTask.start();
    }

    private void onLandscapeLoaded() {
        landscapeTask = null;
        if (detached) return;
        // Attaching and the first render wait for the landscape to load.
        stageController.attach();
        renderer.requestRender();
    }

    private void onResize() {
        stage.setSize(renderer.stage.getWidth(), renderer.stage.getHeight());
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // Rendering follows dreaming start and stop, not window attach.
        surfaceView.onResume();
    }

    @Override
    public void onDreamingStopped() {
        surfaceView.onPause();
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        detached = true;
        // release is run through the GL thread's controller; if the renderer has none yet, the
        // whole release is skipped.
        if (renderer.getThreadController() != null) {
            renderer.getThreadController().post(() -> {
                release();
                return Unit.INSTANCE;
            });
        }
        super.onDetachedFromWindow();
    }

    private void release() {
        if (landscapeTask != null) {
            landscapeTask.cancel();
            landscapeTask = null;
        }
        // stageController is assigned only in the UI load callback, so null here means the stage
        // was never built or added to the renderer.
        if (stageController != null) {
            renderer.stage.getOnResizeSignal().remove(resizeListener);
            stageController.detach();
        }
        if (model != null) model.dispose();
        if (soundManager != null) soundManager.dispose();
        // Disposed even when the load never got past the host step.
        renderer.dispose();
    }
}
