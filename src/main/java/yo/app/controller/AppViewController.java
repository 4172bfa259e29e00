/*
 * Coordinates the app view's HUD with the stage, a mini-game screen, tutorial guides and sleep and
 * wake requests. attachLandscape initializes the HUD, sizes it to the stage and keeps it sized on
 * every resize; it also attaches a sky colour scheme. attachGame places a game in the HUD and
 * blocks main-view input until the game finishes. gameReady and wakeEvent report when the game has
 * started and when it has ended. dispose sets a flag that posted tasks check, and stops and drops
 * the guides, which the getters create lazily.
 */
package yo.app.controller;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.signal.Signal;

import yo.activity.guide.HudSwipeController;
import yo.activity.guide.TutorialInspectorTouchController;
import yo.activity.guide.TutorialTimeSwipeController;
import yo.app.AppCore;
import app.worldcup.WorldCupContainer;
import yo.app.game.screen.GameScreen;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.view.AppView;
import yo.app.view.SkyColorScheme;
import yo.host.controller.WaitScreenController;
import yo.host.controller.YoStageController;
import yo.lib.gl.stage.landscape.Landscape;

public class AppViewController {
    private AppCore app;
    /**
     * Checked by tryStartGame and pauseGame, because tasks posted before dispose can still run
     * after it.
     */
    private boolean disposed;
    private Stage stage;
    private GameScreen game;
    /**
     * True from the posted onGameStarted until the posted finishWakeUp; attachGame refuses a new
     * game while it is true.
     */
    private boolean gameReady;
    private WaitScreenController hostController;
    private TutorialInspectorTouchController helpGuide;
    private TutorialTimeSwipeController introGuide;
    private HudSwipeController tipGuide;
    private SkyColorScheme landscapeHud;

    private EventListener layoutListener = (event) -> {
        onStageEvent((Event)event);
    };
    
    public Runnable idleTask = () -> {
        
    };

    /**
     * Dispatched with a null payload both when a game has started and when it has ended; listeners
     * tell the two apart through gameReady or hasGame.
     */
    public Signal wakeEvent = new Signal();

	public AppViewController(AppCore app) {
        this.app = app;
    }
    
	public void dispose() {
        disposed = true;
        
        // The sky scheme is detached even when no stage was ever attached.
        if (landscapeHud != null) {
        	landscapeHud.detach();
        }
        
        // stage is set only by attachLandscape; before that no resize listener exists, so the rest
        // is skipped.
        if (stage == null) {
            return; 
        }
        
        stage.getOnResizeSignal().remove(layoutListener);

        if (tipGuide != null) {
            // The tip guide is restarted rather than stopped before it is dropped.
            tipGuide.restart();
            tipGuide = null;
        }
        if (helpGuide != null) {
        	helpGuide.stop();
            helpGuide = null;
        }
        
        if (introGuide != null) {
            introGuide.stop();
            introGuide = null;
        }

        if (hostController != null) {
            hostController.dispose();
            hostController = null;
        }
    }
    
    public void attachLandscape (Landscape landscape) {
    	AppView view = app.getView();
    	this.stage = view.getStage();
    	final AbstractHudScreen hud = view.hud;
    	StageView sv = stage.getResourceManager();
    	// The HUD is initialized before its first sizing; the resize listener added next keeps its
    	// size matched.
    	hud.initialize();
        updateSurfaceSize();
        
        stage.getOnResizeSignal().add(layoutListener);
        
        hud.stage.setLandscape(landscape);
        // Built after the landscape is set, from the stage's resource manager and the HUD's stage.
        landscapeHud = new SkyColorScheme(sv, hud.stage);
        landscapeHud.attach();
    }
    
    /**
     * Returns true if started.
     */
    public boolean tryStartGame() {
        if (disposed) return false;
        // Without a thread controller nothing can be posted, so this reports false.
        if (app.getThreadController() == null) return false;

        // Posted to the app thread; the return value is gameReady at call time, not after the
        // posted task runs.
        app.getThreadController().post(() -> pauseGame());

        return gameReady;
    }
    
    private Unit pauseGame() {
        if (disposed) return null;
        // Does nothing when there is no game or it is already paused.
        if (game == null || game.isPaused()) return null;
        game.pause();
        return null;
    }

    private void onStageEvent(Event e) {
    	updateSurfaceSize();
    }
    
    private void updateSurfaceSize() {
    	AppView view = app.getView();
    	Stage stage = view.getStage();
    	AbstractHudScreen hud = view.hud;
    	int width = stage.getWidth();
        int height = stage.getHeight();
        // With squareStage, the height is forced to the width; for example, a 1080x1920 stage
        // gives a 1080x1080 HUD.
        hud.setSize(width, DebugLog.squareStage ? width : height);
        hud.apply();
    }

    public void attachGame(GameScreen game) {
        // Only one game at a time; a second attach is logged and ignored.
        if (this.game != null || gameReady) {
            DebugLog.logSevere("Game is not null");
            return;
        }
        this.game = game;

        AbstractHudScreen hud = app.getView().hud;
        // Main-view input is disabled and the bottom bar hidden while the game runs; the finish
        // listener restores both.
        hud.getMainView().setInteractive(false);
        WorldCupContainer bottomBar = hud.getBottomBar();
        if (bottomBar != null) bottomBar.showAt(false);
        hud.addGameBox(game);

        EventListener loop = new EventListener() {
            @Override
            public void onEvent(Object event) {
                onGameStartEvent((Event)event);
            }
            public void onGameStartEvent(Event e) {
                AbstractHudScreen hud = app.getView().hud;
                hud.getMainView().setInteractive(true);

                WorldCupContainer bottomBar = hud.getBottomBar();
                if (bottomBar != null) bottomBar.showAt(true);

                // close receives disposeGameTask, which removes the game box and disposes the
                // game.
                game.close(disposeGameTask);

                SystemContext.getInstance().taskRunner.post(() -> finishWakeUp());
            }

            private Unit finishWakeUp() {
                gameReady = false;
                wakeEvent.dispatch(null);
                return null;
            }
        };
        // addOnce makes this listener handle a single finish.
        game.onFinish.addOnce(loop);
        
        game.start();

        // gameReady becomes true on the task runner, not synchronously with start.
        SystemContext.getInstance().taskRunner.post(() -> onGameStarted());
    }
    
    private Unit onGameStarted() {
        gameReady = true;
        wakeEvent.dispatch(null);

        return null;
    }

    /**
     * Clearing game lets hasGame return false and attachGame accept a new game.
     */
    private Runnable disposeGameTask = new Runnable() {

        @Override
        public void run() {
            AbstractHudScreen hud = app.getView().hud;
            hud.removeGameBox();
            game.dispose();
            game = null;
        }
    };

    public void requestSleep() {
    	DebugLog.logDebug("AppViewController.requestSleep()");
        
    	// Must be called on the app's thread.
    	app.getThreadController().checkThread();
    	AppView view = app.getView();
    	if (view == null) {
    		DebugLog.logSevere("AppViewController.requestSleep(), getView() is null");
    		return;
    	}
    	
    	YoStageController stageController = app.getStageController();
        if (stageController == null) return;

        // Delegates to the stage controller, and does nothing when there is none.
        stageController.requestSleep2();
    }

    public void requestWakeUp() {
    	app.getThreadController().checkThread();

    	YoStageController stageController = app.getStageController();
        if (stageController == null) return;

        stageController.releaseSleep2();
    }
    
	public void setHostController(WaitScreenController hostController) {
		this.hostController = hostController;
	}
	
	public WaitScreenController getHostController() {
		return hostController;
	}
	
	public TutorialTimeSwipeController getIntroGuide() {
	    // Created on first use; dispose stops and clears it, so a later call builds a new one.
	    if (introGuide == null) {
            introGuide = new TutorialTimeSwipeController(app);
        }
        return introGuide;
    }
	
    public TutorialInspectorTouchController getHelpGuide () {
        if (helpGuide == null) {
            helpGuide = new TutorialInspectorTouchController(app);
        }
        return helpGuide;
    }
    
    public HudSwipeController getTipGuide() {
        if (tipGuide == null) {
            tipGuide = new HudSwipeController(app);
        }
    	return tipGuide;
    }

    public boolean hasGame() {
        return game != null;
    }

    public GameScreen getGame() {
        return game;
    }
}
