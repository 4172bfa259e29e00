/*
 * Keeps one shared, reference-counted cache of decoded pixel buffers, keyed by asset path, file
 * path or resource id. Callers take a reference with requestBitmap, which creates the entry and
 * returns any buffer already loaded, and drop it with releaseBitmap. Load tasks report through
 * onLoadTaskStart and onLoadTaskFinish, which attach the running task and then its result to the
 * entry. When the count reaches zero, releaseByKey removes the entry, releases its buffer and
 * schedules cancellation of any pending load. A load that finishes for a removed or unreferenced
 * entry releases its own buffer. init must run before getInstance returns anything but null.
 */
package rs.lib.bitmap;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import rs.lib.DebugLog;
import rs.lib.SystemContext;

public class BitmapManager {
    /**
     * Maps keys built by makeKey or makeResourceKey to entries. An entry lives from the first
     * request until its count returns to zero, or until a finished load finds it with no requests.
     */
    private Map<String, Entry> items = new HashMap<>();

    /**
     * Per-key state: the load in progress (null when there is none), the loaded buffer (null until
     * a load succeeds) and the number of outstanding requests.
     */
    private static class Entry {
        public BitmapLoadTask task = null;
        public PixelBuffer bitmap = null;
        public int requestCount = 0;
    }

    private Context context;
    private static BitmapManager instance = null;

    /**
     * Calling this again replaces the singleton, and with it the whole map of entries.
     */
    public static void init(Context context) {
        instance = new BitmapManager(context);
    }

    private BitmapManager(Context context) {
        this.context = context;
    }

    /**
     * Takes one reference on the key and creates an empty entry if needed. It returns the buffer
     * if a load has already finished, otherwise null. Each call must be matched by one
     * releaseBitmap with the same arguments.
     */
    public synchronized PixelBuffer requestBitmap(String path, boolean isAsset) {
        String key = makeKey(path, isAsset);
        Entry item = items.get(key);
        if (item == null) {
            item = new Entry();
            items.put(key, item);
        }

        item.requestCount++;

        if (DebugLog.debugLogEnabled) {
            DebugLog.logDebug("requestBitmap(), path=" + path + ", counter=" + item.requestCount);
        }

        return item.bitmap;
    }

    /**
     * Works like the path overload but uses the "res:" key. The context argument is not used.
     */
    public synchronized PixelBuffer requestBitmap(Context context, int resourceId) {
        String key = makeResourceKey(resourceId);
        Entry item = items.get(key);
        if (item == null) {
            item = new Entry();
            items.put(key, item);
        }

        item.requestCount++;

        if (DebugLog.debugLogEnabled) {
            DebugLog.logDebug("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.requestCount);
        }

        return item.bitmap;
    }

    /**
     * Looks up without taking a reference, so the count is unchanged. It returns null both when
     * there is no entry and when the load has not finished yet.
     */
    public synchronized PixelBuffer getBitmap(String path, boolean isAsset) {
        String key = makeKey(path, isAsset);
        Entry item = items.get(key);
        if (item == null) return null;
        return item.bitmap;
    }

    public synchronized PixelBuffer getBitmap(Context context, int resourceId) {
        String key = makeResourceKey(resourceId);
        Entry item = items.get(key);
        if (item == null) return null;
        // A cached buffer that is already released means the counts are out of step. The key is
        // attached to the crash report before throwing.
        if (item.bitmap != null && item.bitmap.isReleased()) {
            Crashlytics.setString("key", key);
            throw new IllegalStateException("PixelBuffer released");
        }
        return item.bitmap;
    }

    /**
     * Returns the load registered for the key, so a second requester can wait on it instead of
     * starting another. It is null again once the load finishes.
     */
    public synchronized BitmapLoadTask getLoadTask(String path, boolean isAsset) {
        String key = makeKey(path, isAsset);
        Entry item = items.get(key);
        if (item == null) return null;
        return item.task;
    }

    public synchronized BitmapLoadTask getLoadTask(Context context, int resourceId) {
        String key = makeResourceKey(resourceId);
        Entry item = items.get(key);
        if (item == null) return null;
        return item.task;
    }

    /**
     * Expects the key to already have an entry made by requestBitmap. Otherwise it fails through
     * DebugLog and the task is not recorded.
     */
    synchronized void onLoadTaskStart(BitmapLoadTask task) {
        String key = task.getKey();
        if (DebugLog.debugLogEnabled) {
            DebugLog.logDebug("BitmapManager.onLoadTaskStart(), key=" + key);
        }

        Entry item = items.get(key);
        if (item == null) {
            DebugLog.failWithMessage("BitmapManager.onLoadTaskStart(), task not found, path=" + task.getPath());
            return;
        }
        item.task = task;
    }

    /**
     * Decides the fate of a finished load's buffer. A cancelled or failed load only clears the
     * entry's task. A missing buffer is logged and dropped, and a released one throws. With no
     * entry, or with zero requests, the buffer is released at once; otherwise it is stored.
     */
    synchronized void onLoadTaskFinish(BitmapLoadTask task) {
        String key = task.getKey();
        if (DebugLog.debugLogEnabled) {
            DebugLog.logDebug("BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled());
        }

        Entry item = items.get(key);
        PixelBuffer bitmap = task.getBitmap();

        if (task.isCancelled() || task.getError() != null) {
            // task cancelled or failed, nothing to store
            if (item != null) item.task = null;
            return;
        }

        if (bitmap == null) {
            Crashlytics.setString("key", key);
            Crashlytics.logException(new IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"));
            return;
        }

        if (bitmap.isReleased()) {
            Crashlytics.setString("key", key);
            throw new IllegalStateException("bitmap is released");
        }

        // The entry was removed by releaseByKey while the load ran, so no caller owns this buffer
        // any more.
        if (item == null) {
            bitmap.release(key);
            return;
        }

        item.task = null;
        if (item.requestCount == 0) {
            bitmap.release(key);
            if (DebugLog.debugLogEnabled) {
                // The size figure assumes 4 bytes per pixel and decimal megabytes, so 2000x1000
                // logs 8 MB.
                DebugLog.logDebug("bitmap released " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + bitmap.getWidth() * bitmap.getHeight() * 4 / 1000 / 1000 + " MB, key=" + key);
            }
            items.remove(key);
        }
        else {
            // From now on requestBitmap and getBitmap return this buffer until the last reference
            // is dropped.
            item.bitmap = bitmap;
        }
    }

    public synchronized void releaseBitmap(String path, boolean isAsset) {
        releaseByKey(makeKey(path, isAsset));
    }

    public synchronized void releaseBitmap(Context context, int resourceId) {
        releaseByKey(makeResourceKey(resourceId));
    }

    /**
     * Drops one reference. For example, two requests give a count of 2: the first release leaves 1
     * and returns, and the second reaches 0 and cleans up. Unknown keys and counts below one are
     * logged and ignored.
     */
    private void releaseByKey(String key) {
        final Entry item = items.get(key);
        if (item == null) {
            DebugLog.logSevere("item is null, key=" + key);
            return;
        }

        if (item.requestCount < 1) {
            DebugLog.logSevere("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.requestCount + ", key=" + key);
            return;
        }

        item.requestCount--;

        if (DebugLog.debugLogEnabled) {
            DebugLog.logDebug("releaseBitmap(), key=" + key + ", counter=" + item.requestCount + ", item.task=" + item.task + ", item.bitmap=" + item.bitmap);
        }

        if (item.requestCount != 0) return;

        if (item.task != null) {
            DebugLog.logDebug("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=" + key);
            final BitmapLoadTask taskCopy = item.task;
            final String finalKey = key;
            // Cancellation runs later on the task runner, but the entry is removed right away. A
            // load that then reports back finds no entry in onLoadTaskFinish and releases its
            // buffer there.
            SystemContext.getInstance().taskRunner.post(() -> {
                DebugLog.logDebug("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + finalKey + ", task.isRunning()=" + taskCopy.isRunning());
                if (taskCopy.isRunning()) {
                    taskCopy.cancel();
                }

                return null;
            });
        }
        if (item.bitmap != null) {
            item.bitmap.release(key);
            if (DebugLog.debugLogEnabled) {
                DebugLog.logDebug("bitmap released " + item.bitmap.getWidth() + "x" + item.bitmap.getHeight() + ", " + item.bitmap.getWidth() * item.bitmap.getHeight() * 4 / 1000 / 1000 + " MB, key=" + key);
            }
            item.bitmap = null;
        }
        items.remove(key);
    }

    /**
     * Builds a debug line of "key(count) " pairs, such as "res:12(2) assets:a.png(1) ".
     */
    public String describeItems() {
        StringBuilder list = new StringBuilder();
        Set<Map.Entry<String, Entry>> set = items.entrySet();
        Iterator i = set.iterator();
        while (i.hasNext()) {
            Map.Entry next = (Map.Entry)i.next();
            BitmapManager.Entry item = (BitmapManager.Entry)next.getValue();
            list.append((String)next.getKey() + "(" + item.requestCount  + ") ");
        }

        return list.toString();
    }

    public Context getContext() {
        return context;
    }

    public static BitmapManager getInstance() {
        return instance;
    }

    /**
     * The "assets:" prefix gives an asset and a file with the same path separate entries. Resource
     * keys use "res:" followed by the id.
     */
    public static String makeKey(String path, boolean isAsset) {
        String key;
        if (isAsset) {
            key = "assets:" + path;
        }
        else {
            key = path;
        }
        return key;
    }

    public static String makeResourceKey(int resourceId) {
        return "res:" + resourceId;
    }

    public boolean hasItems() {
        return items.size() != 0;
    }
}
