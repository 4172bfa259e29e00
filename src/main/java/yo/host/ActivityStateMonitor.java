/*
 * Tracks how many of the application's activities are started and resumed, using the platform's
 * lifecycle callbacks, and reduces the two counts to one of three states. The state is foreground
 * when any activity is resumed, visible when some are started but none are resumed, and background
 * when neither count is above zero. Each start, resume, pause and stop callback changes a counter
 * and then calls updateState. updateState recomputes the state and dispatches stateListeners only
 * when the value actually changes. The counts are only meaningful if this object receives every
 * callback in order.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import rs.lib.DebugLog;
import rs.lib.signal.Signal;

public class ActivityStateMonitor implements Application.ActivityLifecycleCallbacks {
    public static int STATE_FOREGROUND = 1;
    public static int STATE_VISIBLE = 2;
    public static int STATE_BACKGROUND = 3;
    private int resumedCount;
    private int startedCount;
    /**
     * dispatched when this.state changes
     */
    public Signal stateListeners = new Signal<>();
    /**
     * Starts as background, which matches both counters being zero, so the first started callback
     * moves it to visible and dispatches.
     */
    public int state = STATE_BACKGROUND;
    private static String TAG = "ActivityLifecycle";

    public ActivityStateMonitor() {
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {
    }

    @Override
    public void onActivityStarted(Activity a) {
        this.startedCount++;
        updateState();
        log("started, Activity=" + a);
    }

    @Override
    public void onActivityResumed(Activity a) {
        log("resumed, Activity=" + a);
        this.resumedCount++;
        updateState();
    }

    @Override
    public void onActivityPaused(Activity a) {
        log("paused, Activity=" + a);
        // A pause with no recorded resume is reported to analytics instead of decrementing, so
        // resumedCount cannot go negative here and updateState does not throw.
        if (this.resumedCount == 0) {
            DebugLog.analyticsAssertNoLabel("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
        } else {
            this.resumedCount--;
        }
        updateState();
    }

    @Override
    public void onActivityStopped(Activity a) {
        this.startedCount--;
        log("stopped, Activity=" + a);
        // If the last started activity stops while resumes are still counted, the counters
        // disagree, so the resume count is reported and forced to zero. Example: started goes from
        // 1 to 0 with resumed at 1, so resumed becomes 0 and computeState returns background
        // instead of throwing.
        if (this.startedCount == 0 && this.resumedCount > 0) {
            DebugLog.analyticsAssert2("stopped(), started=0, resumed>0", "started=0 and resumed=" + this.resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
            this.resumedCount = 0;
        }
        updateState();
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
    }

    /**
     * Negative counters throw before any state is computed. Listeners receive null as the payload
     * and must read the new value from the state field.
     */
    private void updateState() {
        if (this.resumedCount < 0) {
            throw new RuntimeException("resumed < 0");
        } else if (this.startedCount < 0) {
            throw new RuntimeException("started < 0");
        } else {
            int newState = computeState();
            if (this.state != newState) {
                this.state = newState;
                log("change, this.state=" + stateName(newState));
                this.stateListeners.dispatch(null);
            }
        }
    }

    /**
     * Resumed takes precedence over started. For example, started=2 and resumed=1 gives
     * foreground, and started=1 and resumed=0 gives visible. A resumed count above zero with
     * started at zero is treated as inconsistent and throws.
     */
    private int computeState() {
        if (this.startedCount == 0 && this.resumedCount == 0) {
            return STATE_BACKGROUND;
        } else if (this.resumedCount > 0) {
            if (this.startedCount == 0) {
                throw new IllegalStateException("started=0 and resumed=" + this.resumedCount);
            } else {
                return STATE_FOREGROUND;
            }
        } else if (this.startedCount > 0) {
            return STATE_VISIBLE;
        } else {
            throw new IllegalStateException("started=" + this.startedCount + ", resumed=" + this.resumedCount);
        }
    }

    /**
     * Maps a state constant to a log label; any other value throws.
     */
    public String stateName(int id) {
        if (id == STATE_FOREGROUND) {
            return "foreground";
        } else if (id == STATE_VISIBLE) {
            return "visible";
        } else if (id == STATE_BACKGROUND) {
            return "background";
        } else {
            throw new IllegalStateException("Unexpected state=" + id);
        }
    }

    private void log(String message) {
        Log.d(TAG, message);
    }
}
