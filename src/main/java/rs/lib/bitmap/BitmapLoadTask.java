/*
 * Loads one image into a PixelBuffer without blocking the task's thread. doStart reports to
 * BitmapManager, decodes on a new Thread, and posts the result back through the task's thread
 * controller to onLoaded, which finishes the task. A task is built for a path, from assets or a
 * file, or for a resource id, with -1 meaning no resource. getKey gives the BitmapManager key from
 * whichever was set. BitmapManager hears of the start before the enabled check, so it sees failed
 * loads too.
 */
package rs.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import rs.lib.LibException;
import rs.lib.calendar.Strings;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;

/**
 * Decodes one bitmap (an asset, a file or a resource) into a PixelBuffer on its own thread, and
 * reports its start and finish to BitmapManager, which shares the result between requesters.
 * Loads fail until the host sets enabled.
 */
public class BitmapLoadTask extends Task2 {
    public static boolean enabled = false;

    private final String path;
    private final boolean fromAssets;
    private final Context context;
    private final int resourceId;
    private PixelBuffer bitmap;

    public BitmapLoadTask(String path, boolean fromAssets) {
        this.path = path;
        this.fromAssets = fromAssets;
        this.context = null;
        this.resourceId = -1;
        setName("BitmapLoadTask, path=" + path);
    }

    public BitmapLoadTask(Context context, int resourceId) {
        this.path = null;
        this.fromAssets = false;
        this.context = context;
        this.resourceId = resourceId;
        setName("BitmapLoadTask, resourceId=" + resourceId);
    }

    @Override
    protected void doStart() {
        BitmapManager.getInstance().onLoadTaskStart(this);
        if (!enabled) {
            errorFinish(new LibException("error", "BitmapLoadTask is not enabled"));
            return;
        }
        // The key is worked out on the task thread before the worker starts; the worker reads only
        // final fields.
        final String key = getKey();
        new Thread(() -> {
            PixelBuffer result;
            if (resourceId != -1) {
                Bitmap b = BitmapFactory.decodeResource(context.getResources(), resourceId);
                result = b == null ? null : new BitmapPixelBuffer(b, key);
            }
            else {
                result = new BitmapPixelBuffer();
                result.load(fromAssets ? BitmapManager.getInstance().getContext().getAssets() : null, path);
                // load leaves the buffer null when decoding fails, so null here means a failed
                // load.
                if (result.getBuffer() == null) result = null;
            }
            final PixelBuffer loaded = result;
            // Hands the result back, so onLoaded runs on the task's thread and not on the worker.
            getThreadController().post(() -> {
                onLoaded(loaded, key);
                return null;
            });
        }).start();
    }

    private void onLoaded(PixelBuffer loaded, String key) {
        // A cancelled task keeps nothing, so a decoded buffer is released under its key rather
        // than left tracked.
        if (isCancelled()) {
            if (loaded != null) loaded.release(key);
            return;
        }
        if (loaded == null) {
            errorFinish(new LibException("error", Strings.get("Error"), "Bitmap not decoded, key=" + key));
            return;
        }
        bitmap = loaded;
        done();
    }

    @Override
    protected void doFinish(AsyncTask2 e) {
        BitmapManager.getInstance().onLoadTaskFinish(this);
    }

    public String getKey() {
        if (resourceId != -1) return BitmapManager.makeResourceKey(resourceId);
        return BitmapManager.makeKey(path, fromAssets);
    }

    public String getPath() {
        return path;
    }

    public PixelBuffer getBitmap() {
        return bitmap;
    }
}
