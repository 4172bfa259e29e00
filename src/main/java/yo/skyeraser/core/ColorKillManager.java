/*
 * Turns marker strokes into a sky mask, working off the UI thread. Touch points are gathered on
 * the UI thread; ACTION_UP copies them and posts a fill to the manager's handler thread, and the
 * outcome is posted back through the view to the listener. State is the drawable mask bitmap,
 * cleanMask (the same selection stored as bytes, without strokes) and a history stack of earlier
 * cleanMasks. init must be called before touches can start a fill, and release quits the thread.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import yo.skyeraser.core.bitmap.BitmapUtils;

/**
 * The yellow marker's sky selection. The points the finger passes over are the seeds; when the
 * finger is lifted, the pixels of a colour close to a seed's are added to the mask, in the mask
 * colour: in colour killer mode 1 (magic wand) only those connected to the seed, otherwise all of
 * them in the photo. The work runs on the manager's own thread. Red strokes are drawn onto the
 * mask afterwards, so the clean selection is kept to be restored (prepareCommit) and each earlier
 * selection to be undone (undoStep).
 */
public class ColorKillManager {

    public interface Listener {
        void onPathRejected();

        void onPathCommitted();

        void onMaskCleared();
    }

    /** Largest difference of a colour channel that still counts as the seed's colour. */
    private static final int TOLERANCE = 32;

    private final DrawingView view;
    private Listener listener;
    private HandlerThread thread;
    private Handler handler;
    private Bitmap mask;
    private byte[] cleanMask;
    /**
     * Earlier clean selections, oldest first; undoStep pops the newest.
     */
    private final List<byte[]> history = new ArrayList<>();
    private final List<float[]> seeds = new ArrayList<>();

    public ColorKillManager(DrawingView view) {
        this.view = view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void init() {
        // The thread is created once; calling init again only clears the selection state.
        if (thread == null) {
            thread = new HandlerThread("ColorKillManager");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        clearAll();
    }

    public Handler getHandler() {
        return handler;
    }

    public Bitmap getMask() {
        return mask;
    }

    public boolean hasMask() {
        return mask != null;
    }

    public void onTouchEvent(MotionEvent event, float x, float y) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                seeds.clear();
                seeds.add(new float[]{x, y});
                break;
            case MotionEvent.ACTION_MOVE:
                seeds.add(new float[]{x, y});
                break;
            case MotionEvent.ACTION_UP:
                // A copy is passed because the seed list is cleared right after, while the fill
                // reads its points on the other thread.
                startFill(new ArrayList<>(seeds), view.getColorKillerMode() == 1);
                seeds.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                seeds.clear();
                break;
        }
    }

    private void startFill(List<float[]> points, boolean connectedOnly) {
        final Bitmap photo = view.getPhoto();
        // Without a photo, or before init has created the handler, the stroke is ignored and the
        // listener is not told.
        if (photo == null || handler == null) {
            return;
        }
        if (listener != null) {
            // onMaskCleared is sent before the fill starts, and the outcome follows later as
            // onPathCommitted or onPathRejected.
            listener.onMaskCleared();
        }
        handler.post(() -> {
            boolean filled = fill(photo, points, connectedOnly);
            // view.post brings the result back to the UI thread; the listener is read there, so a
            // listener cleared meanwhile gets nothing.
            view.post(() -> {
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.onPathCommitted();
                } else {
                    listener.onPathRejected();
                }
            });
        });
    }

    private boolean fill(Bitmap photo, List<float[]> points, boolean connectedOnly) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        int[] pixels = new int[w * h];
        photo.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] selection = new int[w * h];
        // The fill starts from the last clean selection, so new pixels are added to it; pixels
        // already selected (non-zero) are left as they were.
        if (cleanMask != null) {
            Bitmap previous = BitmapUtils.bytesToBitmap(cleanMask);
            previous.getPixels(selection, 0, w, 0, 0, w, h);
            previous.recycle();
        }
        int color = view.getMaskColor();
        boolean[] seen = new boolean[w * h];
        // The seen flags are shared by all seeds, so each pixel is queued at most once, and a
        // queue of w*h entries cannot overflow even though head and tail restart for each seed.
        int[] queue = new int[w * h];
        boolean added = false;
        for (float[] p : points) {
            int sx = (int) p[0];
            int sy = (int) p[1];
            // Points outside the photo's bounds are skipped, so a stroke partly off the image
            // still fills from its inside points.
            if (sx < 0 || sy < 0 || sx >= w || sy >= h) {
                continue;
            }
            int seed = pixels[sy * w + sx];
            if (!connectedOnly) {
                // Global mode compares every pixel with the seed, whether it touches the seed or
                // not, and does not use the seen flags.
                for (int i = 0; i < pixels.length; i++) {
                    if (selection[i] == 0 && isClose(pixels[i], seed)) {
                        selection[i] = color;
                        added = true;
                    }
                }
                continue;
            }
            int head = 0;
            int tail = 0;
            int start = sy * w + sx;
            // A seed already reached by an earlier seed's fill adds nothing new, so its fill is
            // skipped.
            if (seen[start]) {
                continue;
            }
            seen[start] = true;
            queue[tail++] = start;
            while (head < tail) {
                int i = queue[head++];
                if (selection[i] == 0) {
                    selection[i] = color;
                    added = true;
                }
                // The flat index is row-major; with w = 4, index 6 is x = 2, y = 1, and its
                // neighbours are 5, 7, 2 and 10.
                int x = i % w;
                int y = i / w;
                if (x > 0) tail = visit(i - 1, seed, pixels, seen, queue, tail);
                if (x < w - 1) tail = visit(i + 1, seed, pixels, seen, queue, tail);
                if (y > 0) tail = visit(i - w, seed, pixels, seen, queue, tail);
                if (y < h - 1) tail = visit(i + w, seed, pixels, seen, queue, tail);
            }
        }
        // When the stroke selects nothing new, the mask, cleanMask and history stay untouched and
        // the caller reports a rejected path.
        if (!added) {
            return false;
        }
        // The previous clean selection is pushed before it is replaced, so undoStep can return to
        // it.
        if (cleanMask != null) {
            history.add(cleanMask);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(selection, 0, w, 0, 0, w, h);
        cleanMask = BitmapUtils.bitmapToBytes(result);
        // The old mask is recycled only after the new one is in place.
        Bitmap old = mask;
        mask = result;
        if (old != null) {
            old.recycle();
        }
        return true;
    }

    private static int visit(int i, int seed, int[] pixels, boolean[] seen, int[] queue, int tail) {
        if (!seen[i] && isClose(pixels[i], seed)) {
            seen[i] = true;
            queue[tail++] = i;
        }
        return tail;
    }

    /**
     * Alpha is ignored; each of red, green and blue must differ by at most 32, so a red of 100
     * matches 130 but not 133.
     */
    private static boolean isClose(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) <= TOLERANCE
                && Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) <= TOLERANCE
                && Math.abs((a & 0xff) - (b & 0xff)) <= TOLERANCE;
    }

    /** Takes back the last selection; runs on the manager's thread. */
    public void undoStep() {
        Bitmap old = mask;
        // With no history, undo removes the only selection and leaves no mask.
        if (history.isEmpty()) {
            cleanMask = null;
            mask = null;
        } else {
            cleanMask = history.remove(history.size() - 1);
            mask = BitmapUtils.bytesToBitmap(cleanMask);
        }
        if (old != null) {
            old.recycle();
        }
    }

    /** Puts the mask back to the clean selection, without the strokes drawn onto it. */
    public void prepareCommit() {
        // Without a clean selection or a mask there is nothing to restore.
        if (cleanMask == null || mask == null) {
            return;
        }
        Bitmap clean = BitmapUtils.bytesToBitmap(cleanMask);
        // The mask is cleared first because drawing alone would blend over the strokes instead of
        // removing them.
        mask.eraseColor(0);
        new Canvas(mask).drawBitmap(clean, 0, 0, null);
        clean.recycle();
    }

    /** The selection is now part of the result: it is dropped with its history. */
    public void finishCommit() {
        clearAll();
    }

    /** Forgets the points of a touch that turned into a zoom or pan. */
    public void reset() {
        seeds.clear();
    }

    public void clearAll() {
        seeds.clear();
        history.clear();
        cleanMask = null;
        if (mask != null) {
            // The mask bitmap is recycled here, so any reference from getMask must not be used
            // after a clear.
            mask.recycle();
            mask = null;
        }
    }

    public void release() {
        clearAll();
        if (thread != null) {
            // quit drops messages still queued for the thread.
            thread.quit();
            thread = null;
            handler = null;
        }
    }
}
