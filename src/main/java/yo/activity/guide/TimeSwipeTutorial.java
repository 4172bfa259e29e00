/*
 * Guide step for the first-run time swipe tutorial: on start it either begins at once (autoStart)
 * or waits on a 5000 ms timer, which is stopped when paused and restarted from zero when resumed.
 * Starting posts to the app thread, which runs the intro controller and listens for its disposal;
 * if the controller reports finished, the tutorial-complete option is saved. An options listener
 * finishes the guide once that flag is set while running. One instance may exist at a time, and a
 * second dispose throws with the stack of the first.
 */
package yo.activity.guide;

import android.os.Bundle;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.util.Utils;

import yo.host.options.GeneralOptions;
import yo.lib.gl.GlobalAssets;
import yo.lib.model.repository.Options;

public class TimeSwipeTutorial extends Guide {

    private static TimeSwipeTutorial ourInstance;
    private final EventListener timeSwipeListener;
    private Timer timer;
    private boolean started;
    private EventListener optionsListener;
    private EventListener swipeFinishListener;
    public boolean autoStart;
    private Exception disposeException;

    public TimeSwipeTutorial(GuideController c) {
        super(c);
        // The options listener finishes the guide; the timer listener starts the tutorial; the
        // dispose listener checks the controller's result.
        this.optionsListener = (EventListener<Event>) (event) -> {
            this.onAppStateEvent(event);
        };
        this.timeSwipeListener = (EventListener<Event>) (event) -> {
            onSettingsEvent(event);
        };
        this.swipeFinishListener = (EventListener<Event>) (event) -> {
            onTouchEvent(event);
        };
        this.autoStart = false;
        // One-shot delay before the tutorial begins, unless autoStart skips it.
        this.timer = new Timer(5000L, 1);
        this.timer.getEventDispatcher().add(this.timeSwipeListener);
        if (ourInstance != null) {
            // A second live instance is fatal, and the message carries the debug log buffer.
            throw new IllegalStateException("ourInstance is not null, log...\n" + DebugLog.logBuffer);
        } else {
            ourInstance = this;
        }
    }

    @Override
    protected void onDispose() {
        ourInstance = null;
        // disposeException records where the first dispose happened; a second dispose throws with
        // that stack, after the timer has already been nulled.
        if (this.disposeException != null) {
            throw new RuntimeException("second dispose\nlastDisposeException...\n" + Utils.stackTraceToString(this.disposeException));
        } else {
            this.timer.stop();
            this.timer.getEventDispatcher().remove(this.timeSwipeListener);
            this.timer = null;
            this.disposeException = new Exception();
        }
    }

    @Override
    protected void onStart() {
        Bundle params = new Bundle();
        SystemContext.getInstance().firebaseAnalytics.logEvent("tutorial_begin", params);
        Options.getRead().onChange.add(this.optionsListener);
        if (this.autoStart) {
            this.startTutorial();
        } else {
            // A paused guide does not start the timer here; onResumed starts it later.
            if (!this.paused) {
                this.timer.start();
            }

        }
    }

    @Override
    protected void onFinish() {
        Bundle params = new Bundle();
        SystemContext.getInstance().firebaseAnalytics.logEvent("tutorial_complete", params);
        Options.getRead().onChange.remove(this.optionsListener);
        this.timer.stop();
    }

    @Override
    protected void onPaused() {
        this.timer.stop();
    }

    @Override
    protected void onResumed() {
        // Once the tutorial has begun, resume does not restart the countdown; otherwise it starts
        // again from zero.
        if (this.started) {
            return;
        }
        this.timer.cancel();
        this.timer.start();
    }

    private void onAppStateEvent(Event e) {
        // Finishes only while running, so a flag already set before start does not finish from
        // here.
        if (GeneralOptions.isTutorialComplete() && this.isRunning) {
            this.finish();
        }

    }

    private void onSettingsEvent(Event e) {
        this.startTutorial();
    }

    private void startTutorial() {
        this.started = true;
        // The finger sprites come from this atlas, so starting without it is fatal.
        if (GlobalAssets.getInstance().spriteTree == null) {
            throw new RuntimeException("myApp.tutorialAtlasTask is null");
        } else {
            getApp().getThreadController().post(()->startTimeSwipe());
        }
    }

    private Unit startTimeSwipe() {
        // Returns without starting when isHostReady() is true.
        if (isHostReady()) {
            return null;
        }
        TutorialTimeSwipeController timeSwipe = this.getApp().getSleepController().getIntroGuide();
        timeSwipe.onDispose.add(this.swipeFinishListener);
        timeSwipe.start();
        return null;
    }

    private void onTouchEvent(Event e) {
        TutorialTimeSwipeController timeSwipe = this.getApp().getSleepController().getIntroGuide();
        DebugLog.logDebug("onTimeSwipeTutorialFinish(), complete=" + timeSwipe.isFinished());
        // The controller's disposal also fires when the tutorial ends early; only a finished run
        // marks it complete.
        if (!timeSwipe.isFinished()) {
            return;
        }
        SystemContext.getInstance().taskRunner.post(()->markTutorialComplete());
    }

    private static Unit markTutorialComplete() {
        GeneralOptions.setTutorialComplete(true);
        // Applies the write so the completion flag is stored.
        Options.getWrite().apply();
        return null;
    }
}
