/*
 * Runs an on-screen tutorial that shows an animated finger and a hint label over the HUD, teaching
 * the user to drag the weather panel up and then bring it back with a tap on the temperature.
 * start() hooks listeners onto the panel, the inspector folder and the HUD layout, creates the
 * finger and hint sprites, picks a starting state and starts a 16 ms tick timer. Tick events
 * animate the finger or pulse the folder alpha, and layout events move the finger and hint to
 * their targets. Panel events switch between STATE_HUD_OPEN and STATE_SWIPE_DOWN, and once the
 * user completes the round trip away from the starting state, stop() detaches everything and
 * dispatches finished.
 */
package yo.activity.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.view.StageView;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.calendar.Strings;
import rs.lib.signal.Signal;

import yo.app.AppCore;
import app.gesture.InspectorController;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.forecast.widget.DraggablePanel;
import yo.app.view.AppView;
import yo.host.options.GeneralOptions;
import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.timeBar.TimeBar;

public class HudSwipeController {
    /**
     * Tutorial states, judged by their hints: NONE before start, HUD_OPEN asks the user to drag
     * the open panel upwards, SWIPE_DOWN asks for a tap on the temperature while the panel is
     * hidden.
     */
    static private int STATE_NONE = 0;
    static private int STATE_HUD_OPEN = 1;
    static private int STATE_SWIPE_DOWN = 2;

    private AppCore myApp;
    private int currentState;
    /**
     * Assigned only in the constructor and in start(), so while running it holds the state the
     * tutorial began in; the panel listener compares against it to detect that the round trip is
     * complete.
     */
    private int previousState;
    private DraggablePanel hudState;
    private InspectorFolder inspectorFolder;
    private DisplayObjectContainer fingerSprite;
    private SkinnedButton glowSprite;
    private Inspector inspector;
    private TemperatureIndicator temperatureIndicator;
    private TimeBar timeBar;
    /**
     * Finger rest point in the finger's parent coordinates, refreshed by updatePositions; targetY
     * is where the drag animation ends.
     */
    private float lastX;
    private float lastY;
    private float targetY;
    private Timer tickTimer;
    /**
     * Base finger scale; every place that sets the scale multiplies it by the stage density factor
     * and, while animating, by the press factor.
     */
    private float fingerScale;
    private boolean started;
    /**
     * Fires after each HUD layout and reuses onTick, which only recomputes positions, so the
     * finger and hint follow layout changes.
     */
    private EventListener layoutListener = (EventListener<Event>) (event) -> {
        this.onTick(event);
    };
    /**
     * Registered on the panel's onShown signal: clears the folder's pressed look and re-evaluates
     * whether the finger should show.
     */
    private EventListener skinReleaseListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            handle((Event) o);
        }

        public void handle(Event event) {
            HudSwipeController.this.inspectorFolder.skin.setPressed(false);
            HudSwipeController.this.updateFingerVisibility();
        }
    };
    private EventListener hudStateListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            handle((Event) o);
        }

        // Registered on onHidden. With the panel closed in HUD_OPEN, it either ends the tutorial
        // (started in SWIPE_DOWN) or moves to SWIPE_DOWN. With the panel open in SWIPE_DOWN, it
        // records the swipe-down step and either ends (started in HUD_OPEN, or MODE_SWIPE_DOWN) or
        // moves to HUD_OPEN.
        public void handle(Event event) {
            HudSwipeController.this.updateFingerVisibility();
            if (HudSwipeController.this.currentState == HudSwipeController.STATE_HUD_OPEN) {
                if (!HudSwipeController.this.hudState.isOpen()) {
                    if (HudSwipeController.this.previousState == HudSwipeController.STATE_SWIPE_DOWN) {
                        HudSwipeController.this.onSwipeDone();
                        return;
                    }

                    HudSwipeController.this.currentState = HudSwipeController.STATE_SWIPE_DOWN;
                    // Resets the finger to its plain scale, because animateFinger may have left it
                    // at the press scale of up to 1.3.
                    float pixelDensityScale = myApp.getView().getStage().getResourceManager().getScaleFactor();
                    HudSwipeController.this.fingerSprite.setScaleX(HudSwipeController.this.fingerScale * pixelDensityScale);
                    HudSwipeController.this.fingerSprite.setScaleY(HudSwipeController.this.fingerScale * pixelDensityScale);
                    updateHint();
                }
            } else if (HudSwipeController.this.currentState == HudSwipeController.STATE_SWIPE_DOWN && HudSwipeController.this.hudState.isOpen()) {
                // The completion flag is written through the task runner rather than inline in
                // this listener.
                SystemContext.getInstance().taskRunner.post(new Function0() {
                    @Override
                    public Object invoke() {
                        return runComplete();
                    }

                    public Unit runComplete() {
                        GeneralOptions.setTutorialSwipeDownComplete(true);
                        return null;
                    }
                });
                if (HudSwipeController.this.previousState == STATE_HUD_OPEN || mode == MODE_SWIPE_DOWN) {
                    HudSwipeController.this.onSwipeDone();
                    return;
                }

                HudSwipeController.this.currentState = HudSwipeController.STATE_HUD_OPEN;
                HudSwipeController.this.updateFingerVisibility();
                HudSwipeController.this.animateFinger();
                updateHint();
            }
            HudSwipeController.this.updatePositions();
        }
    };
    private EventListener folderActionListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            handle((Event) o);
        }

        public void handle(Event event) {
            // The hint is removed once the user acts on the folder during the second half of a
            // tutorial that began with the panel open.
            if (HudSwipeController.this.currentState == STATE_SWIPE_DOWN && HudSwipeController.this.previousState == STATE_HUD_OPEN) {
                if (HudSwipeController.this.glowSprite != null) {
                    HudSwipeController.this.glowSprite.parent.removeChild(HudSwipeController.this.glowSprite);
                    HudSwipeController.this.glowSprite = null;
                }
            }
        }
    };

    private EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            handle((Event) o);
        }

        public void handle(Event event) {
            if (HudSwipeController.this.currentState == HudSwipeController.STATE_HUD_OPEN) {
                HudSwipeController.this.animateFinger();
            } else if (HudSwipeController.this.currentState == HudSwipeController.STATE_SWIPE_DOWN) {
                // k follows a triangle wave with a 1 second period: at 0 ms into the second it is
                // 0.4 (alpha 1.0), and at 500 ms it is 0 (alpha 0.2), so the folder pulses between
                // 0.2 and 1.0.
                float k = Math.abs((float) (System.currentTimeMillis() % 1000L) / 1000.0F - 0.5F) * 0.8F;
                HudSwipeController.this.inspectorFolder.setAlpha(0.2F + 2.0F * k);
            }

        }
    };
    /**
     * Dispatched by stop() on every call, even when the tutorial was already torn down.
     */
    public Signal finished;
    /**
     * MODE_SWIPE_DOWN forces start() into STATE_SWIPE_DOWN and ends the tutorial at the first
     * reopen of the panel; MODE_ANY starts from the panel's current state.
     */
    public static int MODE_ANY = 0;
    public static int MODE_SWIPE_DOWN = 1;
    private int mode;
    /**
     * Anchor of the 2 second finger cycle; it is reset when the target x changes or the finger's
     * visibility flips, so the cycle restarts from the rest phase.
     */
    private long lastMoveTime;
    /**
     * Set by stop() so that updatePositions does nothing once the sprite and panel references have
     * been cleared.
     */
    private boolean stopped;
    private Interpolator interpolator;

    public HudSwipeController(AppCore app) {
        this.finished = new Signal<>();
        this.previousState = this.currentState = STATE_NONE;
        this.mode = MODE_ANY;
        this.stopped = false;
        this.interpolator = new AccelerateInterpolator();
        this.myApp = app;
    }

    public void restart() {
        // Only tears down; nothing here starts the tutorial again.
        this.stop();
    }

    public void start() {
        // A second call is only reported; setup continues and adds the listeners and sprites
        // again.
        if (this.started) {
            DebugLog.reportAssertNoDetail("TutorialHudSwipeController.start() for the second time");
        }

        this.started = true;
        SystemContext.getInstance().firebaseAnalytics.logEvent("tut_hud_swipe_start", null);
        AppView appView = this.myApp.getView();
        AbstractHudScreen hud = appView.hud;
        StageView uiManager = appView.getStage().getResourceManager();
        float densityScale = uiManager.getScaleFactor();
        this.stopped = false;
        this.hudState = hud.getMainView();
        this.hudState.onShown.add(this.skinReleaseListener);
        this.hudState.onHidden.add(this.hudStateListener);
        InspectorController inspectorController = hud.getPanelController();
        this.temperatureIndicator = inspectorController.getTemperatureIndicator();
        this.inspector = inspectorController.getInspector();
        this.inspectorFolder = inspectorController.getFolder();
        this.inspectorFolder.onAction.add(this.folderActionListener);
        this.timeBar = hud.getHeader().getTimeBar();
        this.fingerScale = TutorialScale.getScale();
        this.fingerSprite = GlobalAssets.getInstance().spriteTree.createSprite("finger");
        this.fingerSprite.setPivotX(72.0F);
        this.fingerSprite.setPivotY(0.0F);
        // Sprite scale is always fingerScale times the density factor, matching animateFinger at a
        // press factor of 1.
        this.fingerSprite.setScaleX(this.fingerScale * densityScale);
        this.fingerSprite.setScaleY(this.fingerScale * densityScale);
        hud.addChild(this.fingerSprite);
        SkinnedButton glow = new SkinnedButton();
        glow.setTextAlphaKey("alpha");
        glow.setTextColorKey("color");
        // The hint is non-interactive, so touches pass through to the HUD.
        glow.setInteractive(false);
        glow.textFormat = uiManager.getOwner().getFirstSlot();
        glow.setScrollHost(hud.getHudContainer());
        this.glowSprite = glow;
        hud.addChild(this.glowSprite);
        hud.getOnAfterLayout().add(this.layoutListener);
        // The start state defaults to HUD_OPEN and falls back to SWIPE_DOWN when the panel is
        // closed or the mode forces it; a closed panel is logged as an exception even in MODE_ANY.
        this.currentState = STATE_HUD_OPEN;
        if (!this.hudState.isOpen() || this.mode == MODE_SWIPE_DOWN) {
            if (!this.hudState.isOpen()) {
                Crashlytics.logException(new IllegalStateException("Hud is not expanded, but SWIPE_DOWN mode requested"));
            }
            this.currentState = STATE_SWIPE_DOWN;
        }
        // Stores the starting state, which the panel and folder listeners later compare against.
        this.previousState = this.currentState;
        updateHint();
        this.lastMoveTime = System.currentTimeMillis();
        // A 16 ms tick drives the finger animation and the folder pulse; updateFingerVisibility
        // pauses it while the panel animates.
        this.tickTimer = new Timer(16L);
        this.tickTimer.getEventDispatcher().add(this.tickListener);
        this.tickTimer.start();
        // Syncs visibility and positions immediately, so nothing waits for the first tick or
        // layout.
        this.updateFingerVisibility();
        this.updatePositions();
    }

    private void updateHint() {
        // Only HUD_OPEN gets the drag-up text; every other state shows the tap-temperature text.
        String hint = this.currentState == STATE_HUD_OPEN ? Strings.get("To hide weather information, drag it upwards") : Strings.get("Tap the temperature to reveal weather information");
        glowSprite.setLabelText(hint);
    }

    private void stop() {
        this.stopped = true;
        // The teardown runs only once, because the timer is nulled inside this block; later calls
        // skip straight to the finished dispatch.
        if (this.tickTimer != null) {
            this.tickTimer.stop();
            this.tickTimer.getEventDispatcher().remove(this.tickListener);
            this.tickTimer = null;
            this.hudState.onShown.remove(this.skinReleaseListener);
            this.hudState.onHidden.remove(this.hudStateListener);
            this.hudState = null;
            // Restores full opacity, since the SWIPE_DOWN pulse may have left the folder at any
            // alpha down to 0.2.
            this.inspectorFolder.setAlpha(1.0F);
            this.inspectorFolder.onAction.remove(this.folderActionListener);
            this.myApp.getView().hud.getOnAfterLayout().remove(this.layoutListener);
            if (this.fingerSprite != null) {
                this.fingerSprite.parent.removeChild(this.fingerSprite);
                this.fingerSprite = null;
            }

            if (this.glowSprite != null) {
                this.glowSprite.parent.removeChild(this.glowSprite);
                this.glowSprite = null;
            }
        }
        finished.dispatch(null);
    }

    private void onTick(Event event) {
        this.updatePositions();
    }

    private void updateFingerVisibility() {
        if (this.fingerSprite == null) {
            return;
        }
        // The finger shows only while the panel is not animating; hiding it also pauses the tick
        // timer, and showing it restarts the cycle through lastMoveTime.
        boolean v = !this.hudState.isAnimating();
        if (this.fingerSprite.isVisible() == v) {
            return;
        }
        this.lastMoveTime = System.currentTimeMillis();
        this.fingerSprite.setVisible(v);
        this.tickTimer.setRunning(v);
        // Stops the pulse at full opacity, so the folder is not left faded while the tick timer is
        // paused.
        if (this.currentState == STATE_SWIPE_DOWN && !v) {
            this.inspectorFolder.setAlpha(1.0F);
        }
    }

    private void onSwipeDone() {
        SystemContext.getInstance().firebaseAnalytics.logEvent("tut_hud_swipe_done", null);
        this.stop();
    }

    private void updatePositions() {
        if (this.stopped) {
            return;
        }

        AppView appView = this.myApp.getView();
        AbstractHudScreen hud = appView.hud;
        Stage stage = appView.getStage();
        float dpiScale = stage.getResourceManager().getScaleFactor();
        boolean isPortrait = stage.getHeight() > stage.getWidth();
        // In HUD_OPEN the finger targets the centre of the inspector if the folder is open,
        // otherwise the time bar if visible, otherwise the temperature indicator; the point is
        // converted to global coordinates and then into the finger's parent.
        if (this.currentState == STATE_HUD_OPEN) {
            Point2 p = new Point2();
            if (this.inspectorFolder.isOpen()) {
                p.setX(this.inspector.getX() + this.inspector.getWidth() / 2.0F);
                p.setY(this.inspector.getY() + this.inspector.getHeight() / 2.0F);
                this.inspector.parent.localToGlobal(p, p);
            } else if (this.timeBar.isVisible()) {
                p.setX(this.timeBar.getX() + this.timeBar.getWidth() / 2.0F);
                p.setY(this.timeBar.getY() + this.timeBar.getHeight() / 2.0F);
                this.timeBar.parent.localToGlobal(p, p);
            } else {
                p.setX(this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2.0F);
                p.setY(this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() / 2.0F);
                this.temperatureIndicator.parent.localToGlobal(p, p);
            }

            this.fingerSprite.parent.globalToLocal(p, p);
            // Only an x change restarts the animation cycle; y-only changes update lastY without
            // resetting it.
            if (this.lastX != p.getX()) {
                this.lastX = p.getX();
                this.lastMoveTime = System.currentTimeMillis();
            }

            this.lastY = p.getY();
            // The drag ends above the finger's parent origin by twice the finger's height.
            this.targetY = -DisplayUtil.INSTANCE.getHeight(this.fingerSprite) * 2.0F;
            this.animateFinger();
        } else if (this.currentState == STATE_SWIPE_DOWN) {
            // Validates first, so the indicator's size is current before its bottom edge is read.
            this.temperatureIndicator.validate();
            // The finger points at the bottom centre of the temperature indicator, 2 density units
            // below it.
            Point2 p = new Point2(this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2.0F, this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() + dpiScale * 2.0F);
            this.temperatureIndicator.parent.localToGlobal(p, p);
            this.fingerSprite.parent.globalToLocal(p, p);
            this.fingerSprite.setX(p.getX());
            this.fingerSprite.setY(p.getY());
        }

        if (glowSprite != null) {
            // Applies, changes the label's max width, invalidates and applies again, so getWidth
            // below reflects the new wrapping.
            this.glowSprite.apply();
            // Max width is the smaller of stage width minus 10 and 300, both density-scaled; at
            // density 1 a 400 px stage gives 300, and a 280 px stage gives 270.
            this.glowSprite.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10.0F * dpiScale, 300.0F * dpiScale));
            this.glowSprite.invalidate();
            this.glowSprite.apply();
            int glowSpriteX = (int) (stage.getWidth() / 2 - this.glowSprite.getWidth() / 2.0F);
            Control control = hud.getMainView();
            // The hint sits below the panel: slider offset plus panel height. In tablet landscape
            // it sits 25 units below the time bar instead.
            int glowSpriteY = (int) (this.hudState.getSlider().getPosition() + control.getHeight());
            if (DeviceConfig.tabletLayout && !isPortrait) {
                TimeBar bar = hud.getHeader().getTimeBar();
                glowSpriteY = (int) (bar.getY() + bar.getHeight() + 25.0F * dpiScale);
            }

            // Adds 25 density units in HUD_OPEN and 50 in SWIPE_DOWN, where the finger hangs below
            // the temperature indicator.
            glowSpriteY = (int) ((float) glowSpriteY + (this.currentState == STATE_HUD_OPEN ? 25.0F * dpiScale : 50.0F * dpiScale));
            this.glowSprite.setX(glowSpriteX);
            this.glowSprite.setY(glowSpriteY);
        }
    }

    private void animateFinger() {
        float pixelDensityScale = myApp.getView().getStage().getResourceManager().getScaleFactor();
        // Time since the last reset of lastMoveTime, which picks the phase within the 2 second
        // cycle.
        long dt = System.currentTimeMillis() - this.lastMoveTime;
        if (this.fingerSprite.isVisible()) {
            // 2 second cycle: rest, press down, then drag up while the panel follows
            float mode = Math.abs(dt % 2000.0F / 2000.0F);
            float scaleY = 1.3F;
            float hudPosition = 1.0F;
            float x = this.lastX;
            float y;
            // Phases by fraction of the cycle: below 0.2 the finger rests at scale 1.3, from 0.2
            // to 0.4 it shrinks to 1.0 as if pressing, and above 0.4 it drags toward targetY.
            if ((double) mode < 0.2D) {
                y = this.lastY;
            } else if ((double) mode < 0.4D) {

                // Linear shrink: at 0.3 the scale is 1.3 - 0.1 * 0.3 / 0.2 = 1.15, and at 0.4 it
                // reaches 1.0.
                scaleY = 1.3F - (mode - 0.2F) * 0.3F / 0.2F;
                y = this.lastY;
            } else {
                // Maps 0.4..1.0 to 0..1 through an accelerate curve, so the drag starts slowly and
                // speeds up.
                float fc = this.interpolator.getInterpolation((mode - 0.4F) / 0.6F);
                y = this.lastY + (this.targetY - this.lastY) * fc;
                scaleY = 1.0F;
            }

            this.fingerSprite.setX(x);
            this.fingerSprite.setY(y);
            this.fingerSprite.setScaleX(this.fingerScale * scaleY * pixelDensityScale);
            this.fingerSprite.setScaleY(this.fingerScale * scaleY * pixelDensityScale);
            // hudPosition stays 1 before the drag and runs 0..1 during it.
            if ((double) mode > 0.4D && mode < 1.0F) {
                float fc = (mode - 0.4F) / 0.6F;
                hudPosition = fc;
            }

            // Slider offset is 75 * (|h - 0.5| - 0.5) * density: 0 at h = 0 or 1, and -37.5 *
            // density at h = 0.5, so the panel dips and returns during the drag.
            this.hudState.getSlider().setPosition(75.0F * (Math.abs(hudPosition - 0.5F) - 0.5F) * pixelDensityScale);
        }
    }

    public void setMode(int mode) {
        // Mode is read by start() and by the panel listener, so setting it before start decides
        // the starting state.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
    }
}
