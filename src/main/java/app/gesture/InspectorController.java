/*
 * Controls the inspector folder's open or closed state and the morph between the two. createFolder
 * builds the folder once and subscribes to folder actions, option changes, stage resize, page
 * changes, moment changes and inspector init; dispose removes those subscriptions. The wanted open
 * state comes from the unlock status and the stored swipe option, and on phone layout it also
 * needs getPortrait. A folder action starts a timer-driven morph: each tick advances a linear
 * progress, eases it into morphPhase, and morphPhase drives the folder and, on phone layout,
 * tweens for the time indicator and the full-view button. Callers can also drive the morph by hand
 * through requestMorph, setMorphPhase and endMorph.
 */
package app.gesture;

import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import kotlin.Unit;

import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.time.DateUtil;
import rs.lib.time.TimeRange;
import rs.lib.tween.MorphTween;

import yo.app.forecast.widget.AbstractHudScreen;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.config.options.HudSwipeOptions;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;

public class InspectorController {
    private AbstractHudScreen view;
    private Inspector inspector;
    private InspectorFolder folder;
    private TemperatureIndicator temperatureIndicator;
    private MomentModel momentModel;

    private boolean morphing;   // true while any morph is in progress
    private boolean morphOpen;  // target state of the morph
    private float morphPhase;   // 0..1 morph progress

    // Tween for the time indicator slide during morph
    private MorphTween indicatorMorph;

    // Tween for the full view button slide during morph
    private MorphTween fullViewMorph;

    /**
     * Created in createFolder; its ticks drive frameListener while an animation runs, so animateTo
     * needs createFolder to have run first.
     */
    private Timer morphTimer;
    /**
     * Set by a folder action; when that morph completes, its final state is written to the swipe
     * options.
     */
    private boolean pendingOpen;
    /**
     * True only between animateTo and stopAnimation, whereas morphing is also true during a manual
     * morph.
     */
    private boolean morphRunning;
    /**
     * Wall-clock milliseconds of the last tick, reset when an animation starts so the first step
     * stays small.
     */
    private long lastFrameTime;
    /**
     * Linear progress from 0 to 1 before easing.
     */
    private float morphProgress;
    /**
     * Progress per millisecond, and its sign sets the direction: positive opens, negative closes;
     * at 0.004 a full run from 0 to 1 takes 250 ms.
     */
    private float morphSpeed = 0.004f;
    private Interpolator morphInterpolator = new AccelerateDecelerateInterpolator();

    private EventListener afterInitListener = new EventListener(){

        @Override
        public void onEvent(Object event) {
            onAfterInit((Event) event);
        }

        public void onAfterInit(Event e) {
            // The swipe controller exists only after inspector init, so the hook is added here; a
            // swipe start cancels any press on the folder.
            inspector.getSwipeController().onStart.add(cancelPressListener);
            updateTimeLabel();
        }
    };

    private EventListener onChangeListener = new EventListener() {

        @Override 
        public void onEvent(Object event) {
            refreshFromOptions((Event)event);
        }

        public void refreshFromOptions (Event event) {
            // The refresh is posted to the view's thread controller before it touches the folder
            // and the indicator.
            view.getThreadController().post(() -> refreshOpenStateAndHint());
        }

        private Unit refreshOpenStateAndHint() {
            // This is a non-forced update, so on non-phone layouts the folder state is not changed
            // here and the view is only re-applied.
            updateOpenState(false);
            temperatureIndicator.setExpandHintVisible(!GeneralOptions.isExpandHintSeen());

            return null;
        }
    };

    private EventListener momentChangeListener = (event) -> onMomentChanged((Event)event);

    private EventListener stageListener = (event) -> onOptionsChanged((Event)event);

    private EventListener cancelPressListener = new EventListener(){

        @Override
        public void onEvent(Object event) {
            onCancelPress((Event) event);
        }

        public void onCancelPress (Event e) {
            folder.cancelPress();
        }
    };

    private EventListener actionListener = new EventListener(){
        @Override
        public void onEvent(Object event) {
            onAction((Event) event);
        }

        public void onAction (Event e) {
            // Ignores actions during a manual morph; during an animated morph, an action reverses
            // the direction instead.
            if (morphing && !morphRunning) return;

            // While locked, an action resets the main view instead of toggling the folder.
            if (!YoHost.getInstance().getModel().getUnlockManager().isUnlocked()) {
                view.getMainView().reset();
                return;
            }

            // The target is the opposite of the folder's state, or of the morph target while
            // morphing; for example, a tap while animating toward open gives isOpen false, and
            // animateTo flips morphSpeed so the running animation reverses from its current
            // progress.
            boolean isOpen = !folder.isOpen();

            if (morphing) {
                isOpen = !morphOpen;
            }
            pendingOpen = true;
            animateTo(isOpen);
        }
    };

    private EventListener pageChangeListener = (event) -> scheduleSwipeUpdate((Event)event);

    private EventListener frameListener = new EventListener(){

        @Override
        public void onEvent(Object event) {
            onFrame((Event) event);
        }

        public void onFrame (Event event) {
            // Steps use measured milliseconds, so speed does not depend on frame rate; for
            // example, dt 16 at speed 0.004 adds 0.064.
            long t = System.currentTimeMillis();
            long dt = t - lastFrameTime;
            lastFrameTime = t;
            morphProgress += morphSpeed * dt;
            boolean end = false;
            // Progress is clamped at the end it is moving toward, and the end is flagged only
            // after passing it, because the test is strict; a value of exactly 1 ends on the next
            // tick.
            if (morphSpeed > 0) {
                if (morphProgress > 1) {
                    morphProgress = 1;
                    end = true;
                }
            }
            else {
                if (morphProgress < 0) {
                    morphProgress = 0;
                    end = true;
                }
            }
            // The clamped final phase of 0 or 1 is applied before onMorphComplete reads
            // morphPhase.
            float phase = morphInterpolator.getInterpolation(morphProgress);
            setMorphPhase(phase);
            if(end) {
                onMorphComplete();
            }
        }
    };

    public InspectorController(AbstractHudScreen view) {
        this.view = view;
    }

    public InspectorFolder getPanel() {
        return folder;
    }

    public InspectorFolder createFolder (Inspector inspector, TemperatureIndicator temperatureIndicator) {
        // Only the first call builds the folder and subscribes; later calls return the same
        // folder, but they still log both analytics events.
        if (folder == null) {
            this.momentModel = this.view.getHost().getModel().getMomentModel();
            this.inspector = inspector;
            this.temperatureIndicator = temperatureIndicator;
            folder = new InspectorFolder(this.inspector, this.temperatureIndicator);
            folder.init();
            folder.setHudReadConflict(this.view.getHudContainer());

            // Forced, so when the folder's state differs it is set directly and the phase jumps to
            // 0 or 1 without animation.
            updateOpenState(true);
            folder.onAction.add(actionListener);
            Options.getRead().onChange.add(onChangeListener);
            this.view.getStage().getOnResizeSignal().add(stageListener);
            this.inspector.onPageChange.add(pageChangeListener);
            momentModel.onChange.add(momentChangeListener);
            this.inspector.afterInit.add(afterInitListener);

            morphTimer = new Timer(1);
            temperatureIndicator.setExpandHintVisible(!GeneralOptions.isExpandHintSeen());
        }

        Bundle bundle = new Bundle();
        bundle.putString("open", Boolean.toString(folder.isOpen()));
        SystemContext.getInstance().firebaseAnalytics.logEvent("inspector_open", bundle);

        Bundle swipedBundle = new Bundle();
        swipedBundle.putString("swiped", Boolean.toString(HudSwipeOptions.wasSwiped()));
        SystemContext.getInstance().firebaseAnalytics.logEvent("inspector_swiped", swipedBundle);

        return folder;
    }

    public void dispose () {
        if (folder == null) return;

        // Stops the timer first so no tick reaches the folder after it is disposed.
        if (morphing) {
            stopAnimation();
        }

        momentModel.onChange.remove(momentChangeListener);
        Options.getRead().onChange.remove(onChangeListener);
        view.getStage().getOnResizeSignal().remove(stageListener);
        inspector.afterInit.remove(afterInitListener);
        folder.onAction.remove(actionListener);
        // The swipe controller exists only once the inspector is initialized, hence the guard.
        if (inspector.isInitialized()) {
            inspector.getSwipeController().onStart.remove(cancelPressListener);
        }
        inspector.onPageChange.remove(pageChangeListener);

        folder.dispose();
        // Clearing the folder makes a second dispose a no-op and lets createFolder build a new
        // folder.
        folder = null;
    }

    public void refreshTimeLabel() {
        updateTimeLabel();
    }

    private void updateTimeLabel() {
        TimeLabel clock = inspector.getTimeLabel();
        if (clock == null) return;

        // The range is null when there is no long-term forecast, and then forecastExists stays
        // false.
        TimeRange forecastRange = momentModel.location.weather.forecast.getLongTermGmtRange();
        boolean forecastExists = false;
        if (forecastRange != null) {
            // The range end is shifted by the moment's time zone, and forecastExists comes from
            // comparing the moment's local time with that shifted end.
            long to = DateUtil.addHours(forecastRange.end, momentModel.moment.getTimeZone());
            forecastExists = DateUtil.compareDates(momentModel.moment.getLocalTime(), to, true) >= 0;
        }

        boolean dateVisible;
        // The date is always shown in layout mode 2; in other modes it is shown only when
        // forecastExists is true.
        if (view.getLayoutMode() != 2 && forecastExists == false) {
            dateVisible = false;
        } else {
            dateVisible = true;
        }
        clock.setDateVisible(dateVisible);

        clock.setMediumTimeSize(dateVisible);

        // Column animation is enabled only in layout mode 0.
        boolean animateColumn = view.getLayoutMode() == 0;
        clock.setAnimateColumn(animateColumn);
    }

    private void onMomentChanged(Event e) {
        updateTimeLabel();
    }

    private void onOptionsChanged(Event event) {
        updateOpenState(false);
    }

    private void updateOpenState(boolean force) {
        boolean featureOn = YoHost.getInstance().getModel().getUnlockManager().isUnlocked();
        boolean swipeOpen = HudSwipeOptions.isOpen();
        Boolean sunVisible = view.getStage().getPortrait();
        // The folder should be open only when the feature is unlocked and the stored swipe option
        // says open.
        boolean isOpen = featureOn && swipeOpen;
        if (DeviceConfig.phoneLayout) isOpen = isOpen && sunVisible;
        // Returns early when the folder already matches, so the view is not re-applied.
        if (folder.isOpen() == isOpen)
        {
            return;
        }
        // The state is applied only when forced or on phone layout; otherwise only the view is
        // invalidated and re-applied.
        if (force || DeviceConfig.phoneLayout) {
            folder.setOpen(isOpen);
            if (force) {
                setMorphPhase(isOpen ? 1 : 0);
            }
        }

        view.invalidate();
        view.apply();
    }

    private static void scheduleSwipeUpdate (Event e) {
        // Any page change marks the HUD as swiped in the options, on the task runner.
        SystemContext.getInstance().taskRunner.post(() -> updateSwipeState());
    }

    private static Unit updateSwipeState() {
        HudSwipeOptions.markSwiped();
        return null;
    }

    public InspectorFolder getFolder() {
        return folder;
    }

    // ------ Manual morph API ------

    /**
     * Starts a manual morph; if a morph is already in progress, only stops a running animation.
     */
    public void requestMorph(boolean open) {
        // While morphing, no new morph starts: a running animation is stopped and the phase stays
        // where it is, so the caller can continue with setMorphPhase and endMorph.
        if (morphing) {
            if (morphRunning) {
                stopAnimation();
            }
            return;
        }

        beginMorph(open);
    }

    private void beginMorph(boolean open) {
        morphing = true;
        morphOpen = open;

        // Tweens are cleared so that, off phone layout, only the folder morphs.
        indicatorMorph = null;
        fullViewMorph = null;

        folder.startManualMorph(open);

        // The scale turns the fixed offsets of 30 and 15 into stage units.
        float scale = folder.getStage().getResourceManager().getScaleFactor();

        if (DeviceConfig.phoneLayout) {
            TimeIndicator clock = view.getSideBar().getTimeIndicator();
            indicatorMorph = new MorphTween(clock);
            indicatorMorph.setStart(view.maxAlpha, clock.getY());
            // The time indicator slides from x = maxAlpha to past the left edge, by its width plus
            // 30 scaled units, keeping its y.
            indicatorMorph.setEnd(-clock.getWidth() - 30 * scale, clock.getY());

            SkinnedButton fullViewButton = view.getSideMenu().getButton();
            // The button tween exists only when the button is present and visible.
            if (fullViewButton != null && fullViewButton.isVisible()) {
                fullViewMorph = new MorphTween(fullViewButton);
                float xa = fullViewButton.getX();
                float ya = clock.getY() + clock.getHeight() + view.maxAlpha;

                // In stacked layout, the start y sits below the folder top plus the temperature
                // indicator, with an extra 15 scaled units.
                if(Strings.stackedLayout) {
                    ya = this.getFolder().getY() + this.temperatureIndicator.getHeight() + view.maxAlpha + 15*scale;
                }
                fullViewMorph.setStart(xa, ya);

                Inspector i = folder.getFullView();
                float xb = fullViewButton.getX();
                // The end y sits just below the full-view inspector's height, measured from the
                // folder top.
                float yb = folder.getY() + i.getHeight() + view.maxAlpha;
                fullViewMorph.setEnd(xb, yb);
            }
        }
    }

    /**
     * Set morph phase 0..1 (manual drive).
     */
    public void setMorphPhase(float phase) {
        morphPhase = phase;
        folder.setMorphingPhase(phase);

        if (indicatorMorph != null) {
            // The tweens lag the folder: (phase - 0.2) * 2 clamped to 0..1 moves them only while
            // the phase goes from 0.2 to 0.7; for example, phase 0.45 gives 0.5.
            float indicatorPhase = (float)Math.min(1, Math.max(0, (phase - 0.2) * 2));
            indicatorMorph.setPhase(indicatorPhase);
        }

        if (fullViewMorph != null) {
            float fullViewPhase = (float)Math.min(1, Math.max(0, (phase - 0.2) * 2));
            fullViewMorph.setPhase(fullViewPhase);
        }
    }

    public float getMorphPhase() {
        return morphPhase;
    }

    /**
     * End morph. Finalize state based on current phase.
     */
    public void endMorph() {
        finishMorph();
    }

    public void finishMorph() {
        morphing = false;
        // The nearer end wins: a phase above 0.5 opens, and exactly 0.5 closes.
        boolean open = morphPhase > 0.5f;

        folder.setOpen(open);
        folder.finishManualMorph();
    }

    // ------ Animate API ------

    /**
     * Animates the morph to the target state, continuing from the current phase if a morph is in progress.
     */
    public void animateTo(boolean isOpen) {
        // The direction is updated even when an animation is already running, so a call
        // mid-animation reverses it without a restart.
        morphSpeed = Math.abs(morphSpeed) * (isOpen?1:-1);

        if (morphRunning) return;
        morphRunning = true;

        // A fresh morph starts progress at the opposite end; a morph already in progress continues
        // from morphPhase.
        if (!morphing) {
            beginMorph(isOpen);
            morphProgress = isOpen? 0 : 1;
        }
        else {
            morphProgress = morphPhase;
        }

        // Added on each start and removed in stopAnimation, so the listener is registered at most
        // once.
        morphTimer.getEventDispatcher().add(frameListener);
        lastFrameTime = System.currentTimeMillis();

        morphTimer.start();
    }

    private void stopAnimation() {
        if(!morphRunning) return;

        morphTimer.stop();
        morphTimer.getEventDispatcher().remove(frameListener);
        morphRunning = false;
    }

    private void onMorphComplete() {
        stopAnimation();
        finishMorph();
        // Runs after finishMorph, so the saved state matches the folder's final state.
        flushPendingOpen();
    }

    private void flushPendingOpen() {
        if (!pendingOpen) return;
        pendingOpen = false;

        // Captured now so the posted write uses the phase at completion.
        boolean open = morphPhase > 0.5f;

        SystemContext.getInstance().taskRunner.post(() -> applyPendingOpen(open));
    }

    private static Unit applyPendingOpen(boolean open) {
        HudSwipeOptions.setOpen(open);
        return null;
    }

    public Inspector getInspector() {
        return inspector;
    }

    public TemperatureIndicator getTemperatureIndicator() {
        return temperatureIndicator;
    }

    public boolean isMorphing() {
        return morphing;
    }
}
