/*
 * Each engine builds its scene in stages across threads. onCreate makes the renderer. The first
 * onSurfaceCreated on the GL thread sets up the thread controller and asks the main thread to load
 * the host and choose a landscape id. start then loads the UI atlas on the GL thread, createStage
 * builds the model, stage provider, controller, views and wait screen, and the landscape task ends
 * by applying the landscape and resuming. The destroyed flag is checked at each hop, so a teardown
 * that lands midway stops the chain.
 */
package yo.wallpaper;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.core.deferred.Controller;
import rs.lib.display.Stage;
import rs.lib.gl.GLWallpaperEngineThreadController;
import rs.lib.gl.WallpaperEngine;
import rs.lib.sound.SoundManager;
import rs.lib.texture.Platform;
import rs.lib.texture.Renderer;

import yo.host.RandomLandscapeSettings;
import yo.host.UiResourceLoadTask;
import yo.host.YoHost;
import yo.host.controller.WaitScreenController;
import yo.host.controller.YoStageController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.wallpaper.model.LocationModel;
import yo.wallpaper.settings.WallpaperSettings;
import yo.wallpaper.view2.BaseWallpaperView;
import yo.wallpaper.view2.LandscapeWallpaperView;
import yo.wallpaper.view2.PortraitWallpaperView;
import yo.wallpaper.view2.StageHolder;
import yo.wallpaper.view2.WallpaperStageProvider;

/**
 * The live wallpaper: each engine draws the landscape of the home location on its own GL thread,
 * and WallpaperController keeps it in step with the weather, the moment and the settings.
 */
public class Wallpaper extends WallpaperService {

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperEngine {
        private EngineRenderer renderer;
        private StageHolder view;
        private LocationModel model;
        private SoundManager soundManager;
        private WallpaperStageProvider stageController;
        private WallpaperController controller;
        /**
         * Non-null only while the landscape is loading, so onDestroy can cancel it.
         */
        private YoStageLandscapeSelectTask landscapeTask;
        /**
         * Starts at 0.5, the middle page, until the launcher reports an offset.
         */
        private float xOffset = 0.5f;
        /**
         * Set first in onDestroy and checked by the asynchronous callbacks, so they stop instead
         * of building on an engine that is gone.
         */
        private boolean destroyed;

        public Engine() {
            super(Wallpaper.this);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            renderer = new EngineRenderer();
            // Built in onCreate because onVisibilityChanged calls view.setPaused with no null
            // check.
            view = new StageHolder(renderer);
            setRenderer(renderer);
        }

        /**
         * Runs on the GL thread once the renderer has its stage and the host is loaded.
         */
        private void start(String landscapeId) {
            if (destroyed) return;
            // the stage's skins take the UI atlas
            UiResourceLoadTask uiTask = new UiResourceLoadTask(renderer);
            uiTask.onFinishCallback = task -> {
                // Checks destroyed again because the load finishes later; a failed load builds no
                // stage.
                if (!destroyed && uiTask.isSuccess()) createStage(landscapeId);
            };
            uiTask.start();
        }

        private void createStage(String landscapeId) {
            model = new LocationModel(Wallpaper.this);
            soundManager = new SoundManager(Wallpaper.this);
            stageController = new WallpaperStageProvider(this);
            view.stageHost = stageController;
            YoStage stage = stageController.requireStage();
            // Created after requireStage, so the controller is built with the stage already in
            // place.
            controller = new WallpaperController(this);
            // the skins come with the stage controller's attach, before the views that take them
            stageController.setParallaxSource(controller.getSleepLock());
            stageController.attach();

            // The orientation is read once, here; a landscape screen gets LandscapeWallpaperView,
            // any other gets PortraitWallpaperView.
            boolean landscapeScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            BaseWallpaperView wallpaperView = landscapeScreen ? new LandscapeWallpaperView(this) : new PortraitWallpaperView(this);
            wallpaperView.stage = stage;
            view.view = wallpaperView;
            Stage root = renderer.stage;
            root.addChild(wallpaperView);

            WaitScreenController waitScreen = new WaitScreenController(renderer);
            view.fadeOutHost = waitScreen.getWaitScreen();
            // The wait screen is added after the wallpaper view in the root's child list.
            root.addChild(view.fadeOutHost);

            controller.initControllers();
            controller.getStageController().setWaitScreen(waitScreen);

            landscapeTask = new YoStageLandscapeSelectTask(stage, landscapeId);
            // The callback uses the captured stage rather than reading a field.
            landscapeTask.onFinishCallback = task -> onLandscapeLoaded(stage);
            landscapeTask.start();
        }

        private void onLandscapeLoaded(YoStage stage) {
            YoStageLandscapeSelectTask task = landscapeTask;
            // Cleared first, so onDestroy never cancels a task that has already finished; the
            // local copy still answers isCancelled.
            landscapeTask = null;
            // Stops on teardown, on cancellation, or when the stage ended up with no landscape.
            if (destroyed || task.isCancelled() || stage.getLandscape() == null) return;
            controller.applyLandscape(stage.getLandscape());
            // Resumes only if visible; otherwise onVisibilityChanged resumes later, since
            // controller is non-null by then.
            if (isVisible()) controller.resume();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            view.setPaused(!visible);
            // Before createStage there is no controller, so only the view is paused;
            // onLandscapeLoaded makes the first resume.
            if (controller == null) return;
            if (visible) {
                controller.resume();
            } else {
                controller.pause();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            this.xOffset = xOffset;
            WallpaperStageProvider provider = stageController;
            // Offsets that arrive before the provider exists are kept only in xOffset.
            if (provider == null) return;
            // The pan is applied on the GL thread through the stage's queue. The local copy gives
            // the posted lambda one fixed, non-null reference.
            getStage().post(() -> {
                provider.setPanRatio(xOffset);
                return Unit.INSTANCE;
            });
        }

        @Override
        public void onDestroy() {
            // Set before anything is freed, so callbacks already in flight see it and return.
            destroyed = true;
            if (landscapeTask != null) {
                landscapeTask.cancel();
                landscapeTask = null;
            }
            if (controller != null) {
                controller.dispose();
                controller = null;
            }
            if (stageController != null) {
                stageController.detach();
            }
            if (model != null) {
                model.dispose();
            }
            if (soundManager != null) {
                soundManager.dispose();
            }
            super.onDestroy();
            // The renderer is disposed last; afterwards the isDisposed checks make late GL
            // callbacks return at once.
            renderer.dispose();
        }

        public Controller getStage() {
            return renderer.getThreadController();
        }

        public StageHolder getView() {
            return view;
        }

        public LocationModel getModel() {
            return model;
        }

        public SoundManager getSoundManager() {
            return soundManager;
        }

        public YoStageController getStageController() {
            return stageController;
        }

        public boolean isPaused() {
            // Paused simply means not visible; there is no separate flag.
            return !isVisible();
        }

        /**
         * The home screen's horizontal offset, 0 at the left page and 1 at the right one.
         */
        public float getKeyguardSetting() {
            return xOffset;
        }

        /**
         * Mode 1 animates continuously; mode 0 draws only when something asks for a frame.
         */
        public void setAnimationMode(int mode) {
            // Any mode other than 1 selects when-dirty rendering; for example, 2 draws only on
            // request.
            setRenderMode(mode == 1 ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        public void requestRedraw() {
            requestRender();
        }

        /**
         * The engine's GL renderer: its GL thread becomes the renderer's thread on the first
         * surface, a later one means the GL context was lost and made again.
         */
        private class EngineRenderer extends Renderer implements GLSurfaceView.Renderer {
            EngineRenderer() {
                super("wallpaper");
            }

            @Override
            protected Stage createStage() {
                // The renderer's root stage is a Platform.
                return new Platform(this);
            }

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                if (isDisposed()) return;
                // threadController is null only before the first init, which tells the first
                // surface apart from a recreated one.
                if (threadController == null) {
                    init(new GLWallpaperEngineThreadController(Engine.this));
                    // the host and the landscape settings live on the main thread
                    SystemContext.getInstance().taskRunner.post(() -> {
                        YoHost.getInstance().requestLoad(() -> {
                            String landscapeId = WallpaperSettings.getSelectedLandscapeId();
                            RandomLandscapeSettings settings = YoHost.getInstance().getRandomLandscapeSettings();
                            // With no saved choice, the landscape falls back to the home
                            // location's landscape.
                            if (landscapeId == null) {
                                landscapeId = settings.findLandscapeIdForLocation("#home");
                            }
                            // Passed through resolveRandomPlaceholder on the main thread, before
                            // the id goes back to the GL thread.
                            String resolvedId = settings.resolveRandomPlaceholder(landscapeId);
                            // start and everything it builds run on the GL thread, so the id is
                            // posted back to it.
                            getStage().post(() -> {
                                start(resolvedId);
                                return Unit.INSTANCE;
                            });
                        });
                        return Unit.INSTANCE;
                    });
                } else {
                    contextRestored();
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                if (isDisposed()) return;
                DebugLog.logDebug("Wallpaper.onSurfaceChanged(), " + width + "x" + height);
                // The stage follows every surface size change; for example, a rotation gives a new
                // width and height.
                stage.setSize(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderFrame();
            }
        }
    }
}
