/*
 * Turns one reference-counted bitmap request into a task. Starting the task takes a reference from
 * BitmapManager and finishes at once if the buffer is cached. Otherwise, on the shared task
 * runner, it joins a load already running for the same key or starts a new BitmapLoadTask.
 * loadListener hands the load's buffer or error back to this task's thread controller, which
 * completes the task. The reference is dropped by release, which doCancel calls and which the
 * owner must call after using getBitmap.
 */
package rs.lib.bitmap;

import android.content.Context;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.util.CharUtils;

public class BitmapRequestLoadTask extends Task2 {
    private Context context;
    private String path;
    private boolean fromAssets;
    /**
     * -1 selects the path overloads of BitmapManager; any other value selects the resource
     * overloads.
     */
    private int resourceId = -1;
    private BitmapLoadTask loadTask;
    private PixelBuffer buffer;

    public BitmapRequestLoadTask(String path, boolean fromAssets, String name) {
        this.path = path;
        this.fromAssets = fromAssets;
        setName(name + "-path=" + path);
    }

    public BitmapRequestLoadTask(Context context, int resourceId, String name) {
        this.context = context;
        this.resourceId = resourceId;
        setName(name + "-resourceId=" + resourceId);
    }

    @Override
    protected void doStart() {
        if (DebugLog.debugLogEnabled) DebugLog.logDebug("BitmapRequestLoadTask.doStart(), " + getName());
        // requestBitmap raises the count here even when it returns null, so this task holds a
        // reference from now until release.
        buffer = findCachedBitmap();
        if (buffer != null) {
            done();
            return;
        }
        // The lookup and any load start run on the task runner, so cancellation may already have
        // happened by the time this runs.
        SystemContext.getInstance().taskRunner.post(() -> {

            if (isCancelled()) return null;

            BitmapLoadTask lt = findCachedTask();
            // Another request already started a load for this key. Listening to that load avoids
            // decoding the same bitmap twice.
            if (lt != null) {
                lt.onFinishSignal.add(loadListener);
                this.loadTask = lt;
                return null;
            }

            // Re-checks the cache without taking a second reference, because a load may have
            // finished between the request above and this post.
            this.buffer = BitmapManager.getInstance().getBitmap(this.path, fromAssets);
            if (this.buffer != null) {
                getThreadController().post(() -> {
                    done();
                    return null;
                });
                return null;
            }

            if (this.path != null) {
                this.loadTask = new BitmapLoadTask(this.path, fromAssets);
            }
            else if (this.context != null) {
                this.loadTask = new BitmapLoadTask(this.context, this.resourceId);
            }
            else {
                throw new IllegalStateException("Unexpected input, myPath=" + this.path + ", myContext=" + this.context);
            }

            this.loadTask.onFinishSignal.add(loadListener);
            this.loadTask.start();
            return null;
        });
    }

    /**
     * Runs when the load finishes and first detaches itself from the load. Completion then happens
     * on this task's thread controller: a cancelled load becomes a "Cancelled" error, a load error
     * is passed on, and otherwise the buffer is stored and the task is done.
     */
    private EventListener loadListener = new EventListener() {
        public void onEvent (Object e) {
            onLoadFinish((Event) e);
        }

        public void onLoadFinish(Event e) {
            if (isCancelled()) return;
            BitmapLoadTask loadTask = (BitmapLoadTask)((AsyncTask2)e).getTargetTask();

            if (DebugLog.debugLogEnabled)
                DebugLog.logDebug("BitmapRequestLoadTask, LoadTask.onLoadFinish(), " + getName() + ", cancelled=" + loadTask.isCancelled() + ", task=" + CharUtils.INSTANCE.toHexString(loadTask.hashCode()));
            loadTask.onFinishSignal.remove(this);
            if (loadTask.isCancelled()) {
                getThreadController().post(() -> {
                    BitmapRequestLoadTask.this.loadTask = null;
                    errorFinish(new LibException("error", "Cancelled"));
                    return null;
                });
                return;
            }

            PixelBuffer bm = loadTask.getBitmap();
            LibException error = loadTask.getError();
            // A load that finished without error must have a buffer, so having neither breaks the
            // load contract.
            if (error == null && bm == null) {
                throw new IllegalStateException("PixelBuffer is null with no error, myPath=" + path);
            }

            getThreadController().post(() -> {
                BitmapRequestLoadTask.this.loadTask = null;
                buffer = bm;
                if (error != null) {
                    errorFinish(error);
                    return null;
                }
                if (isCancelled()) return null;
                done();

                return null;
            });
        }
    };

    @Override
    protected void doCancel() {
        if (DebugLog.debugLogEnabled) DebugLog.logDebug("BitmapRequestLoadTask.doCancel(), " + getName());

        // The listener is detached on the task runner, the same thread that attached it, while the
        // reference is returned immediately.
        SystemContext.getInstance().taskRunner.post(() -> {
            if (this.loadTask != null) {
                this.loadTask.onFinishSignal.remove(loadListener);
                this.loadTask = null;
            }
            return null;
        });
        release();
    }

    @Override
    protected void doFinish(AsyncTask2 e) {
        if (DebugLog.debugLogEnabled) DebugLog.logDebug("BitmapRequestLoadTask.doFinish(), " + getName());
    }

    public PixelBuffer getBitmap() {
        return buffer;
    }

    private PixelBuffer findCachedBitmap() {
        if (resourceId != -1) return BitmapManager.getInstance().requestBitmap(context, resourceId);
        return BitmapManager.getInstance().requestBitmap(path, fromAssets);
    }

    private BitmapLoadTask findCachedTask() {
        if (resourceId != -1) return BitmapManager.getInstance().getLoadTask(context, resourceId);
        return BitmapManager.getInstance().getLoadTask(path, fromAssets);
    }

    /**
     * Must be called once per start. Each call lowers the shared count that other requesters of
     * the same key also depend on.
     */
    public void release() {
        if (resourceId != -1) BitmapManager.getInstance().releaseBitmap(context, resourceId);
        else BitmapManager.getInstance().releaseBitmap(path, fromAssets);
        buffer = null;
    }

    @Override
    public String toString() {
        return super.toString() + ", myPath=" + path;
    }

}
