/*
 * start sets the running flag and clears the cancel flag; tick forwards to doTick only while
 * running and playing; cancel ends in finish. So doFinish and the callback run once per run,
 * whichever way it ends. Subclasses supply behaviour through the do* hooks.
 */
package rs.lib.script;

/**
 * A piece of behaviour that runs over time: started once, advanced by tick(dt) while it plays,
 * and ended by finish() (from within, when done) or cancel() (from outside). onFinishCallback
 * hears either end.
 */
public abstract class Script {
    public Callback onFinishCallback;
    protected boolean myIsRunning;
    /**
     * Playing by default, so a started script ticks without a call to setPlay(true).
     */
    protected boolean myIsPlay = true;
    protected boolean myIsCancelled;

    public interface Callback {
        void onEvent(Script script);
    }

    public void start() {
        myIsRunning = true;
        myIsCancelled = false;
        doStart();
    }

    public void cancel() {
        if (!myIsRunning) {
            return;
        }
        // Set before doCancel and finish, so the hooks and the callback can tell a cancel from a
        // natural end by myIsCancelled.
        myIsCancelled = true;
        doCancel();
        finish();
    }

    public void finish() {
        if (!myIsRunning) {
            return;
        }
        // Cleared before doFinish and the callback, so a finish() called from within them returns
        // at once.
        myIsRunning = false;
        doFinish();
        if (onFinishCallback != null) {
            onFinishCallback.onEvent(this);
        }
    }

    public void tick(float dt) {
        if (myIsRunning && myIsPlay) {
            doTick(dt);
        }
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        // doPlay fires only on a real change; pausing leaves the running state alone, so cancel
        // and finish still work.
        if (myIsPlay == value) {
            return;
        }
        myIsPlay = value;
        doPlay(value);
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }

    protected void doTick(float dt) {
    }

    protected void doPlay(boolean value) {
    }
}
