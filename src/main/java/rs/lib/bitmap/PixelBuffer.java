/*
 * Serves as the base for pixel buffers that carry a size, a released flag, and load, release and
 * recycle operations. A static debug registry counts and lists tracked paths. The counter and list
 * change only inside tasks posted to the shared task runner, while the getters read them from
 * whichever thread calls them.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.util.ArrayList;

import rs.lib.SystemContext;

/** Abstract implementation that handles simple tracking */

public abstract class PixelBuffer {

    /**
     * Duplicates are kept. Untracking removes one matching entry and always decrements the count,
     * even when the path was never tracked.
     */
    private static ArrayList<String> trackedPaths = new ArrayList<>();
    private static long trackedCount = 0;

    protected int width;
    protected int height;
    protected boolean released;

    public abstract void load(AssetManager assets, String path);

    public abstract void release(String path);

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Computed in int, so for example a 2000x1000 buffer gives 2000000.
     */
    public int getPixelCount() {
        return width * height;
    }

    public static void trackPath (String path) {
        SystemContext.getInstance().taskRunner.post( ()-> {
            trackedCount++;
            trackedPaths.add(path);
            return null;
        });
    }

    private static void untrackPathSync(String path) {
        trackedCount--;
        trackedPaths.remove(path);
    }

    public static void untrackPath (String path) {
        SystemContext.getInstance().taskRunner.post( ()-> {
            untrackPathSync(path);
            return null;
        });
    }

    public static String getTrackedPaths() {
        StringBuffer result = new StringBuffer();
        for (String path : trackedPaths) {
            result.append(path);
            result.append("\n");
        }
        return result.toString();
    }

    public static long getTrackedCount() {
        return trackedCount;
    }

    abstract boolean isReleased();

    public abstract Buffer getBuffer();

    public abstract void recycle(String key);

}
