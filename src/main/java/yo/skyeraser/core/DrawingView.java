/*
 * Android view that shows a photo and lets the user mark regions of it: tapped sample pixels go to
 * ColorKillManager, which builds a mask, and pen strokes go to PathController and are accepted or
 * rejected against that mask. A touch is mapped through invertedDrawMatrix into photo space and
 * handed to those controllers. The marks are then composited into colorKillResultBuffer, into
 * editCache, and finally into drawCache, which onDraw paints through drawMatrix. Each user step
 * pushes an UndoRecord, and snapshots of the result buffer are kept as byte arrays for undo.
 * setContext and setPhotoRotation should come before setPhoto, and setPhoto before any touch or
 * draw; recycle releases the working bitmaps.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedList;
import java.util.List;

import rs.lib.util.Utils;
import yo.app.R;
import yo.skyeraser.core.bitmap.BitmapUtils;
import yo.skyeraser.log.SkyEraserLog;
import yo.skyeraser.preview.PreviewThumbnails;

public class DrawingView extends View {
	private static final String LOG_TAG = "DrawingView";
	/**
	 * Base photo layer, assigned by setPhoto and drawn under every overlay; recycle() does not
	 * release it.
	 */
	private Bitmap photoBitmap;

    private Paint photoPaint;
    private Paint fadePaint;
	/**
	 * Retargeted by updateScratchBitmap to the manager's mask bitmap, so strokes accepted inside
	 * the mask are painted onto that mask.
	 */
	private Canvas draftCanvas = new Canvas();
	/**
	 * Photo-sized layer holding every committed mark. Undo and reset replace the bitmap object
	 * itself, so colorKillResultCanvas is retargeted after each swap, and swaps happen under
	 * bitmapLock.
	 */
	private Bitmap colorKillResultBuffer = null;
	private Canvas editCacheCanvas;
    private Canvas drawCacheCanvas;
    private Canvas killBufferCanvas;
	/**
	 * Overlay built from the result buffer plus the live mask, then drawn over the photo at alpha
	 * 180 in drawCache.
	 */
	private Bitmap editCache;
	/**
	 * Scratch bitmap for stroke previews against the mask, cleared at each ACTION_DOWN;
	 * commitColorKill also uses it as the blank baseline when there is no snapshot.
	 */
	private Bitmap killBuffer;
	private BrushType brushType;

    /**
     * Offset of the photo inside drawCache space. setPhoto sets both offsets to 0, so mapped touch
     * points are photo pixel coordinates.
     */
    private int paddingX;
    private int paddingY;
    private int photoHeight;
    private int photoWidth;
    private Context context;
    private Canvas colorKillResultCanvas = null;
    private Bitmap drawCache;

    public enum BrushType {
		YELLOW_PEN, RED_PEN, BLUE_PEN, SMART_ERASER
	}

    /**
     * Space kept free around the photo when setPhoto fits it to the view; it only takes effect if
     * set before setPhoto.
     */
    private Margins photoMargins = new Margins(0, 0, 0, 0);
	private final int backgroundColor;
    private Paint sourceAtopPaint;
    private Paint maskPaint;
    private Paint overPaint = new Paint();
    /**
     * Starts open. The block() then close() pairs around reading or swapping colorKillResultBuffer
     * act as a lock, because undo work runs on the manager's handler while cache rebuilds run from
     * view callbacks.
     */
    private ConditionVariable bitmapLock = new ConditionVariable(true);

    private class Margins {
        int left;
        int top;
        int right;
        int bottom;

        public Margins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    public enum State {
		SIMPLE_EDIT, SELECT_SKY_PIXEL, PAINT_OVER_AREA, COLOR_ERASER
	}

    /**
     * Only stored and returned here; no logic in this class reads it.
     */
    private int colorKillerMode = 2;
    private boolean touchEnabled = true;

    /**
     * One undoable step. recordType is one of the three constants below, and colorKillStep is the
     * colorKillId at push time. strokePath is set only for blue strokes made while no mask
     * existed. savedMask is the result-buffer snapshot to restore when the step is undone, filled
     * either by saveCurrentRedBuffer or by commitColorKill.
     */
    private static class UndoRecord {
        public PathController.PathRecord strokePath;
        int colorKillStep;
        int recordType;
        byte[] savedMask;

        @Override
        public String toString() {
            return super.toString() + String.format(": type=%d, id=%d", recordType, colorKillStep);
        }
    }

    /**
     * The last element is the top of the stack.
     */
    private List<UndoRecord> undoStack = new LinkedList<UndoRecord>();
	private Paint drawCachePaint;
	private Paint editCachePaint;
    private final PathController pathController = new PathController(this);
    private ColorKillManager colorKillingManager;
    private int rotation;

    private StrokeController overlayManager;
    /**
     * Snapshot of the start mask from setPhoto; resetChanges returns to it.
     */
    private byte[] originalMaskBytes;
    /**
     * Snapshot of the result buffer as of the last commit or save; restoreRedBuffer rebuilds the
     * buffer from it, and null means an empty buffer.
     */
    private byte[] savedMaskBytes;

    public interface OnEditEventListener {
        void onBeforeEdit();
    }

    private boolean strokeStarted = false;
    private OnEditEventListener editListener;
    /**
     * COLOR_KILL_PATH is pushed when the manager commits a pixel-selection path, COLOR_STROKE_PATH
     * for pen strokes, and COLOR_KILL_COMMITTED by commitColorKill.
     */
    private static final int COLOR_KILL_PATH = 1;
    private static final int COLOR_STROKE_PATH = 2;
    private static final int COLOR_KILL_COMMITTED = 3;
    private boolean photoLoaded = false;
    /**
     * Maps photo space to view space. Every change is followed by recomputing invertedDrawMatrix,
     * which handleTouch uses to map touches back.
     */
    private Matrix drawMatrix = new Matrix();
    private Matrix invertedDrawMatrix = new Matrix();
    private ScaleDragController gestureHandler;
    private State state = State.SIMPLE_EDIT;
	private ColorKillerUiCallback cb;
    private RectF photoRect;

    public DrawingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        // Night-mode resource picks a dark or a white RGB value for the area around the photo.
        backgroundColor = context.getResources().getBoolean(R.bool.isNightMode) ? 0x202124 : 0xffffff;

		initPaints();

        // A finished stroke goes through acceptance in onPathDrawingFinished; a started stroke
        // retargets draftCanvas to the current mask.
        pathController.setListener(new PathController.PathListener() {
            @Override
            public void onPathSaved() {
                onPathDrawingFinished();
            }

            @Override
            public void onPathStarted() {
                onMaskChanged();
            }
        });

        colorKillingManager = new ColorKillManager(this);
        colorKillingManager.setListener(new ColorKillManager.Listener() {
            @Override
            public void onPathRejected() {
                // A rejected selection path attaches the pre-step snapshot to the top stroke
                // record, when that record can take one.
                saveCurrentRedBuffer();
            }

            @Override
            public void onPathCommitted() {
                // Tagging the record with colorKillId lets popColorKillUndoRecords drop it when
                // this selection session is committed.
                UndoRecord record = new UndoRecord();
                record.recordType = COLOR_KILL_PATH;
                record.colorKillStep = colorKillId;
                undoStack.add(record);

                buildDrawCache();
                invalidate();

                if (cb != null)
                    cb.onRecordPushed();
                if (cb != null)
                    cb.onSkyPixelStarted();
            }

            @Override
            public void onMaskCleared() {
                if (cb != null)
                    cb.onMaskCleared();
            }
        });

		overlayManager = new StrokeController(this);

        gestureHandler = new ScaleDragController(context);
        // The drag and scale listeners are wired to methods with identical bodies, so either
        // gesture simply post-multiplies its transform into drawMatrix.
        gestureHandler.dragListener = transform -> applyZoomMatrix(transform);

        gestureHandler.scaleListener = transform -> applyPanMatrix(transform);

    }

    /**
     * postConcat applies the gesture transform in view space after the existing fit; re-inverting
     * keeps touch mapping in step with what is drawn.
     */
    private void applyZoomMatrix(Matrix translator) {
        drawMatrix.postConcat(translator);
        drawMatrix.invert(invertedDrawMatrix);
        invalidate();
    }

    private void applyPanMatrix(Matrix translator) {
        drawMatrix.postConcat(translator);
        drawMatrix.invert(invertedDrawMatrix);
        invalidate();
    }

    /**
     * Moves the current baseline snapshot onto the top record and takes a fresh one. Example:
     * savedMaskBytes holds S0 and the top record is a stroke without a snapshot; afterwards the
     * record holds S0 and savedMaskBytes holds the current buffer S1, so undoing that record
     * restores S0. An empty stack, a top record that already has a snapshot, or a top record of a
     * color-kill type leaves everything untouched.
     */
    private void saveCurrentRedBuffer() {
        SkyEraserLog.info(LOG_TAG, "saveCurrentRedBuffer");
        if (undoStack.isEmpty()) {
            return;
        }

        UndoRecord newState = undoStack.get(undoStack.size() - 1);
        if (newState.savedMask != null) {
            return;
        }

        if (newState.recordType == COLOR_KILL_PATH || newState.recordType == COLOR_KILL_COMMITTED) {
            return;
        }

        newState.savedMask = savedMaskBytes;
        savedMaskBytes = BitmapUtils.bitmapToBytes(colorKillResultBuffer);
        SkyEraserLog.info(LOG_TAG, "saveCurrentRedBuffer: finished");
    }

    private void onMaskChanged() {
        updateScratchBitmap();
    }

    /**
     * With no mask yet this does nothing, and draftCanvas keeps its previous target.
     */
    private void updateScratchBitmap() {
        if (colorKillingManager.getMask() != null)
            draftCanvas.setBitmap(colorKillingManager.getMask());
    }

    /**
     * Decides what happens to a finished stroke. With no mask, a red stroke is discarded and a
     * blue stroke is recorded with its path and drawn straight into the result buffer. With a
     * mask, blue strokes are always accepted, red strokes only if they reach a mask pixel, and
     * accepted strokes are painted onto the mask and merged into editCache. A red stroke that
     * misses the mask is popped.
     */
    private void onPathDrawingFinished() {
        SkyEraserLog.info(LOG_TAG, "onPathDrawingFinished");
        if (brushType == BrushType.RED_PEN && !colorKillingManager.hasMask()) {
            pathController.reset();
            if (cb != null)
                cb.onPathSkipped();
            return;
        }

        if (brushType == BrushType.BLUE_PEN && !colorKillingManager.hasMask()) {
            PathController.PathRecord pathRecord = pathController.getLastRecord();
            pathController.reset();
            UndoRecord record = new UndoRecord();
            record.recordType = COLOR_STROKE_PATH;
            record.strokePath = pathRecord;
            undoStack.add(record);
            // Keeping the path in the record lets drawUndoPaths replay it after the buffer is
            // restored from a snapshot.
            colorKillResultCanvas.drawPath(pathRecord.path, pathRecord.paint);
            return;
        }

        if (!colorKillingManager.hasMask())
            return;

        PathController.PathRecord pathRecord = pathController.getLastRecord();
		boolean isInsideMask = true;
		if (brushType != BrushType.BLUE_PEN)
			isInsideMask = pathIntersectsMask(pathRecord.path, pathRecord.paint, paddingX, paddingY);

		if (isInsideMask) {
			UndoRecord undoRecord = new UndoRecord();
			undoRecord.recordType = COLOR_STROKE_PATH;
			undoRecord.colorKillStep = colorKillId;
            undoStack.add(undoRecord);
            pathController.drawLastRecord(draftCanvas);
            // DST_OVER puts the updated mask underneath what editCache already shows.
            editCacheCanvas.drawBitmap(colorKillingManager.getMask(), 0, 0, maskPaint);
            if (cb != null)
                cb.onPathDrawn();
            return;
        }

        if (brushType != BrushType.RED_PEN)
            return;
        SkyEraserLog.info(LOG_TAG, "onPathDrawingFinished: skipping because path does NOT intersects with mask");
        pathController.popPathRecord();
        if (cb != null)
            cb.onPathSkipped();
    }

    /**
     * Approximate hit test using the stroke's bounding box, not its exact shape. Example: path
     * bounds (10,10)-(20,20) with stroke width 8 grow to (6,6)-(24,24), and any non-zero mask
     * pixel inside that box, clipped to the mask, counts as a hit. Every call copies all mask
     * pixels into an int array.
     */
    private boolean pathIntersectsMask(Path path, Paint paint, int dx, int dy) {
		Bitmap mask = colorKillingManager.getMask();

		RectF pathBoundsF = new RectF();
		float w = paint.getStrokeWidth() / 2;
		path.computeBounds(pathBoundsF, true);
		pathBoundsF.union(pathBoundsF.left - w, pathBoundsF.top - w, pathBoundsF.right + w, pathBoundsF.bottom + w);

		int[] maskPixels = new int[mask.getWidth() * mask.getHeight()];
		mask.getPixels(maskPixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());

		// The int casts truncate, and coordinates outside the mask are skipped one by one inside
		// the loops.
		int minx = (int) pathBoundsF.left - dx;
		int miny = (int) pathBoundsF.top - dy;
		int maxx = (int) pathBoundsF.right - dx;
		int maxy = (int) pathBoundsF.bottom - dy;

		for (int x = minx; x <= maxx; ++x) {
			if (x < 0 || x >= mask.getWidth())
				continue;
			for (int y = miny; y <= maxy; ++y) {
				if (y < 0 || y >= mask.getHeight())
					continue;
				int pixelColor = maskPixels[x + y * mask.getWidth()];
				if (pixelColor != 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * Choosing the red pen here sets the pen type while state stays SIMPLE_EDIT.
	 */
	private void initPaints() {
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        setBrushType(BrushType.RED_PEN);

        photoPaint = new Paint(Paint.DITHER_FLAG);
		photoPaint.setAntiAlias(false);
        fadePaint = new Paint();
        // Alpha 180 of 255 (about 70% opacity), the same level as editCachePaint and the alpha
        // byte of getMaskColor.
        fadePaint.setAlpha(180);
        fadePaint.setAntiAlias(false);
        sourceAtopPaint = new Paint();
        sourceAtopPaint.setAlpha(180);
        sourceAtopPaint.setAntiAlias(false);
        sourceAtopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        overPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		editCachePaint = new Paint();
		editCachePaint.setAlpha(180);
		editCachePaint.setAntiAlias(false);
		drawCachePaint = new Paint();
		drawCachePaint.setAntiAlias(false);
	}

	public boolean canUndo() {
		return !undoStack.isEmpty();
	}

    /**
     * The undo work runs on the color-kill manager's handler, and onUndoComplete is posted back to
     * the view so the cache rebuild and callbacks follow it.
     */
    public void undo() {
        SkyEraserLog.info(LOG_TAG, "undo: stack %d", undoStack.size());
		if (undoStack.isEmpty()) {
			if (cb != null)
				cb.onUndoEmpty();
			return;
		}

        if (cb != null)
            cb.onUndoStarted();
        colorKillingManager.getHandler().post(new Runnable() {

			@Override
			public void run() {
				runUndoStep();
			}
		});
	}

    private void runUndoStep() {
        undoLastRecord();
	}

	/**
	 * Pops the top record and rebuilds the result buffer for its type; each branch first restores
	 * a snapshot and then replays whatever is still pending on top of it.
	 */
	private void undoLastRecord() {
		UndoRecord undoRecord = undoStack.remove(undoStack.size() - 1);
		SkyEraserLog.info(LOG_TAG, "undo: last record %s", undoRecord);

		switch (undoRecord.recordType) {
		case COLOR_KILL_PATH:
            // Rolls back one selection step in the manager, then resets the buffer to the baseline
            // snapshot and replays the trailing no-mask blue strokes.
            colorKillingManager.undoStep();
            restoreRedBuffer();
			drawUndoPaths(colorKillResultCanvas);
			break;
		case COLOR_STROKE_PATH:
			// A null strokePath means the stroke was drawn against a mask. The last path is
			// undone, the mask is rebuilt from the remaining paths, and all of those paths are
			// redrawn onto the restored buffer.
			if (undoRecord.strokePath == null) {
                pathController.undo();
                resetColorKillState();
				restoreRedBuffer();
                pathController.drawAll(colorKillResultCanvas);
            }

            else {
                if (undoRecord.savedMask != null) {
                    // A stroke record with its own snapshot becomes the new baseline before the
                    // restore.
                    savedMaskBytes = undoRecord.savedMask;
                }
				restoreRedBuffer();
				drawUndoPaths(colorKillResultCanvas);
			}
			break;
		case COLOR_KILL_COMMITTED:
            // Restores the snapshot taken before the commit; stroke paths left on top of the stack
            // are then replayed over it.
            undoColorKillRecord(undoRecord);

			if (!undoStack.isEmpty()) {
				UndoRecord lastPathRecord = undoStack.get(undoStack.size() - 1);
				if (lastPathRecord.strokePath != null) {
					drawUndoPaths(colorKillResultCanvas);
				}
			}
			break;
		}
		post(new Runnable() {
			@Override
			public void run() {
                onUndoComplete();
			}
		});
	}

	private void onUndoComplete() {
		buildDrawCache();
		if (cb != null)
			cb.onUndoFinished();
		invalidate();
	}

	/**
	 * Asks the manager to prepare its mask for a commit, retargets draftCanvas to that mask, and
	 * replays every recorded path onto it. Without a mask it does nothing.
	 */
	private void resetColorKillState() {
		if (!colorKillingManager.hasMask()) return;
        colorKillingManager.prepareCommit();
        updateScratchBitmap();
        pathController.drawAll(draftCanvas);
	}

	/**
	 * Always clears the buffer first, so with no snapshot the result is an empty layer. Otherwise
	 * the old bitmap is recycled and replaced by a fresh decode, and the canvas is retargeted so
	 * it no longer points at the recycled bitmap.
	 */
	private void restoreRedBuffer() {
		SkyEraserLog.info(LOG_TAG, "restoreRedBuffer");
		long startTime = System.currentTimeMillis();

		colorKillResultBuffer.eraseColor(0);

        if (savedMaskBytes == null)
			return;

        bitmapLock.block();
        bitmapLock.close();

        BitmapUtils.recycleBitmap(colorKillResultBuffer);
        colorKillResultBuffer = BitmapUtils.bytesToBitmap(savedMaskBytes);
        colorKillResultCanvas.setBitmap(colorKillResultBuffer);

        bitmapLock.open();

		SkyEraserLog.info(LOG_TAG, "restoreRedBuffer: finished in %d ms", System.currentTimeMillis() - startTime);
	}

	public void undoColorKillRecord(UndoRecord undoRecord) {
        SkyEraserLog.info(LOG_TAG, "undoColorKillRecord");
		long t2_ = System.currentTimeMillis();

        colorKillResultBuffer.eraseColor(0);
        if (undoRecord.savedMask != null) {
            bitmapLock.block();
            bitmapLock.close();
            BitmapUtils.recycleBitmap(colorKillResultBuffer);
            colorKillResultBuffer = BitmapUtils.bytesToBitmap(undoRecord.savedMask);
            colorKillResultCanvas.setBitmap(colorKillResultBuffer);
            bitmapLock.open();
        }
        // Assigned even when null, so a record without a snapshot leaves an empty baseline.
        savedMaskBytes = undoRecord.savedMask;

        SkyEraserLog.info(LOG_TAG, "undoRecord: finished in %d ms", System.currentTimeMillis() - t2_);
	}

	/**
	 * Setting the red pen changes state only when leaving COLOR_ERASER, so the explicit
	 * SIMPLE_EDIT is what ends a selection or paint-over mode.
	 */
	public void resetToSimpleEdit() {
		setState(State.SIMPLE_EDIT);
		setBrushType(BrushType.RED_PEN);
	}

    /**
     * Photo pixels per on-screen pixel along the photo's width. At 90 or 270 degrees that width
     * lies along the screen's vertical axis, hence the height. Example: a 4000-pixel-wide photo
     * whose mapped rectangle is 1000 wide gives 4.0. photoRect exists only after setPhoto.
     */
    public float getPhotoScale() {
        RectF dst = new RectF(photoRect);
        drawMatrix.mapRect(dst);
        return rotation / 90 % 2 != 0
                ? photoWidth / dst.height()
                : photoWidth / dst.width();
    }

    public Matrix getInvertedDrawMatrix() {
        return invertedDrawMatrix;
    }

    public int getPaddingX() {
        return paddingX;
    }

    public int getPaddingY() {
        return paddingY;
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
	}

    /**
     * The first event consumed by the zoom/pan handler cancels any edit in progress. firstTouch is
     * re-armed by the next event that handler does not consume.
     */
    private boolean handleTouch(MotionEvent event) {
        if (!photoLoaded)
            return false;
        if (!touchEnabled)
            return false;

        if (gestureHandler.onTouchEvent(event)) {
            if (firstTouch) {
                resetEditing();
                firstTouch = false;
            }

            invalidate();
            return true;
        }
        firstTouch = true;

        // Example: with drawMatrix scaling by 0.25 and translating by (100,0), a touch at (200,50)
        // maps to (400,200) in photo space.
        final float[] pxy = new float[]{event.getX(), event.getY()};
        invertedDrawMatrix.mapPoints(pxy);
        float px = pxy[0];
        float py = pxy[1];
        float dx = px - paddingX;
        float dy = py - paddingY;

        // Zoom goes to the stroke overlay so it can size itself to the current scale.
        overlayManager.setZoom(gestureHandler.getScale());
        overlayManager.onTouchEvent(event, px, py);

        if (state == State.SELECT_SKY_PIXEL) {
            // Pixel selection receives coordinates relative to the photo's padding offset.
            colorKillingManager.onTouchEvent(event, dx, dy);
            return true;
        }

		// pen type 1 is the red pen
		if (state == State.PAINT_OVER_AREA && colorKillingManager.getMask() == null && pathController.getPenType() == 1) {
            if (cb != null) {
                cb.onPathSkipped();
            }
			return false;
		}

        if (editListener != null) {
            editListener.onBeforeEdit();
		}

        // The path controller receives the raw photo-space point; a false return ends handling of
        // this event.
        if (!pathController.onTouchEvent(event, px, py))
			return false;

		if (!isPenBrush()) {
			invalidate();
			return true;
		}

		int action = event.getAction();
        // While a stroke is in progress only the incremental preview is rebuilt; up, cancel and
        // other actions take the full rebuild.
        boolean onlyDrawPath = pathController.hasPath() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
        if (onlyDrawPath) {
			if (action == MotionEvent.ACTION_DOWN) {
				killBuffer.eraseColor(0);
            }
            buildEditorCache();
        } else {
			buildDrawCache();
        }

		invalidate();
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        SkyEraserLog.info(LOG_TAG, "onSizeChanged: w=%d, h=%d", w, h);
	}

	/**
	 * save/restore keeps drawMatrix from leaking into later drawing on this canvas.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!photoLoaded)
			return;
		canvas.drawColor(backgroundColor);

		canvas.save();
		canvas.concat(drawMatrix);
        canvas.drawBitmap(drawCache, paddingX, paddingY, drawCachePaint);
        overlayManager.draw(canvas);
        canvas.restore();
	}

    public boolean isPenBrush() {
        return brushType == BrushType.BLUE_PEN || brushType == BrushType.RED_PEN;
    }

    /**
     * Without a mask the red path length always reads 0.
     */
    public int getColorKillRedPathLength() {
		if (colorKillingManager.hasMask())
            return pathController.getRedPathLength();
		else
			return 0;
	}

    /**
     * Converts dp to screen pixels and divides by the zoom, so the pen keeps a constant on-screen
     * size, with a floor of 1 pixel. Example: density 2, 50 dp and scale 0.25 give 400 photo
     * pixels. It reads context, which only setContext assigns.
     */
    private float dpToPixels(float dp) {
        float penSize = Math.max(1, context.getResources().getDisplayMetrics().density * dp / gestureHandler.getScale());
        return penSize;
    }

	public float getPenStrokeWidth() {
		return dpToPixels(50);
	}

	public int getColorKillerMode() {
		return colorKillerMode;
	}

	public void setColorKillerMode(int mode) {
		colorKillerMode = mode;
	}

	/**
	 * Drops the active path, selection and overlay stroke, then redraws from committed state.
	 */
	private void resetEditing() {
        pathController.cancel();
        colorKillingManager.reset();
        overlayManager.clearActiveStroke();
		buildDrawCache();
		strokeStarted = false;
	}

    /**
     * Incremented by each startColorKillPixel; records carrying the current id form the session
     * that commitColorKill collapses.
     */
    private int colorKillId = 0;

    /**
     * Builds a new photo-sized output in the rotated orientation. After rotating, a translate
     * brings the image back into positive coordinates. Example: at 90 degrees a 4000x3000 photo
     * maps (x,y) to (-y,x), and translating by 3000 gives a 3000x4000 result. Other rotation
     * values get no translate.
     */
    private Bitmap buildRotatedResult(Bitmap photo) {
		int dw_ = photo.getWidth();
		int dh_ = photo.getHeight();

        int dw = rotation / 90 % 2 != 0 ? dh_ : dw_;
        int dh = rotation / 90 % 2 != 0 ? dw_ : dh_;

        Bitmap result = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);

		result.eraseColor(0);

        Matrix matrix = new Matrix();
        matrix.setRotate(this.rotation);

        if (rotation == 90)
			matrix.postTranslate(photo.getHeight(), 0);
        else if (rotation == 270)
			matrix.postTranslate(0, photo.getWidth());
        else if (rotation == 180)
			matrix.postTranslate(photo.getWidth(), photo.getHeight());

		Canvas canvas = new Canvas(result);

        canvas.concat(matrix);

        Paint mask_paint = new Paint();
		mask_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(colorKillResultBuffer, 0, 0, null);

        if (colorKillingManager.getMask() != null) {
            editCache.eraseColor(0);
            pathController.drawResult(canvas, editCache, colorKillingManager.getMask());
        }

		// SRC_OUT keeps photo pixels only where nothing was drawn, so marked areas come out
		// transparent.
		canvas.drawBitmap(photo, 0, 0, mask_paint);
		return result;
	}

    private boolean firstTouch = true;

    public Bitmap getDrawCache() {
        return drawCache;
    }

    /**
     * editCache is created lazily from photoBitmap before the loaded check. The composite is built
     * in two steps: editCache gets the result buffer with the mask beneath it, and drawCache gets
     * the photo with editCache over it at alpha 180.
     */
    private void buildDrawCache() {
        SkyEraserLog.info(LOG_TAG, "buildDrawCache");
        if (editCache == null) {
            editCache = BitmapUtils.createBitmap(photoBitmap);
            editCacheCanvas = new Canvas(editCache);
        }

        if (!photoLoaded) {
            SkyEraserLog.info(LOG_TAG, "buildEditorCache: photo recycled or null!!!");
            return;
        }

        editCache.eraseColor(0);

        bitmapLock.block();
        bitmapLock.close();
        editCacheCanvas.drawBitmap(colorKillResultBuffer, 0, 0, null);

        Bitmap mask = colorKillingManager.getMask();
        if (mask != null)
            editCacheCanvas.drawBitmap(mask, 0, 0, maskPaint);

        drawCache.eraseColor(0);
        drawCacheCanvas.drawBitmap(photoBitmap, 0, 0, photoPaint);
        drawCacheCanvas.drawBitmap(editCache, 0, 0, editCachePaint);

        bitmapLock.open();
    }

    /**
     * Incremental redraw during a stroke. The blue pen draws its current path into both editCache
     * and the result buffer. With a mask, the path is previewed against it in killBuffer and laid
     * over editCache before drawCache is recomposed.
     */
    private void buildEditorCache() {
        // pen type 2 is the blue pen
        if (pathController.getPenType() == 2) {
            pathController.drawCurrentPath(editCacheCanvas);
            pathController.drawCurrentPath(colorKillResultCanvas);
            drawCacheCanvas.drawBitmap(photoBitmap, 0, 0, null);
            drawCacheCanvas.drawBitmap(editCache, 0, 0, editCachePaint);
        }

        Utils.assertTrue(pathController.getPenType() == 2 || colorKillingManager.hasMask(), "Mask null");
        if (!colorKillingManager.hasMask()) {
			return;
		}

        Utils.assertTrue(!colorKillingManager.getMask().isRecycled(), "Mask recycled");

        if (colorKillingManager.getMask().isRecycled()) {
            Bitmap mask = colorKillingManager.getMask();

            // A recycled mask is reported to the crash-reporting library with the current view
            // state, and the preview is skipped.
            Crashlytics.setBool("photoLoaded", photoLoaded);
            Crashlytics.setString("brushType", brushType.name());
            Crashlytics.setInt("penType", pathController.getPenType());
            Crashlytics.setString("state", state.name());
            Crashlytics.setString("mask", mask == null ? "null" : (mask.isRecycled() ? "recycled" : mask.toString()));
            Crashlytics.setInt("undoStackSize", undoStack.size());
            Crashlytics.logException(new IllegalStateException("Color kill Mask is NOT available"));
            return;
        }

        pathController.drawPreview(killBufferCanvas, colorKillingManager.getMask());
        editCacheCanvas.drawBitmap(killBuffer, 0, 0, null);

        drawCache.eraseColor(0);
        drawCacheCanvas.drawBitmap(photoBitmap, 0, 0, null);
        drawCacheCanvas.drawBitmap(editCache, 0, 0, editCachePaint);
    }

    /**
     * Opens a new selection session; the yellow pen switches state to SELECT_SKY_PIXEL.
     */
    public void startColorKillPixel() {
        SkyEraserLog.info(LOG_TAG, "startColorKillPixel");
        colorKillId++;
        setBrushType(BrushType.YELLOW_PEN);
        buildDrawCache();
    }

    /**
     * Only pixel selection moves on to paint-over; from any other state just the brush changes.
     */
    public void switchToPaintOver() {
        if (state == State.SELECT_SKY_PIXEL)
            setState(State.PAINT_OVER_AREA);
		setBrushType(BrushType.RED_PEN);
        buildDrawCache();
    }

    public void switchToBluePen() {
        setState(State.PAINT_OVER_AREA);
        setBrushType(BrushType.BLUE_PEN);
        buildDrawCache();
    }

    public void setTouchEnabled(boolean touchEnabled) {
        SkyEraserLog.info(LOG_TAG, "setTouchEnabled: %b", touchEnabled);
        // touch follows the argument
        this.touchEnabled = touchEnabled;
    }

    /**
     * Folds the current session into the result buffer. The baseline snapshot, or a cleared
     * killBuffer when there is none, is drawn first. The session's records are then popped,
     * trailing blue strokes are replayed, and the masked paths are drawn. The new snapshot is
     * taken afterwards, and the pushed record keeps the previous one, so undo returns to the
     * pre-commit state.
     */
    public void commitColorKill() {
        SkyEraserLog.info(LOG_TAG, "commitColorKill");
        final long startTime = System.currentTimeMillis();
        colorKillResultBuffer.eraseColor(0);
        colorKillingManager.prepareCommit();
        Bitmap oldBuffer;
        if (savedMaskBytes != null) {
            oldBuffer = BitmapUtils.bytesToBitmap(savedMaskBytes);
            colorKillResultCanvas.drawBitmap(oldBuffer, 0, 0, null);
        } else {
            oldBuffer = killBuffer;
            oldBuffer.eraseColor(0);
        }
        popColorKillUndoRecords();
        drawUndoPaths(colorKillResultCanvas);
        pathController.drawResult(colorKillResultCanvas, oldBuffer, colorKillingManager.getMask());
        if (savedMaskBytes != null) {
            // Only the decoded temporary is recycled; killBuffer stays in use.
            BitmapUtils.recycleBitmap(oldBuffer);
        }
        colorKillingManager.finishCommit();
        pathController.reset();

        byte[] newSavedMaskBytes = BitmapUtils.bitmapToBytes(colorKillResultBuffer);

        UndoRecord committed = new UndoRecord();
        committed.recordType = COLOR_KILL_COMMITTED;
        committed.savedMask = savedMaskBytes;
        committed.colorKillStep = colorKillId;

        undoStack.add(committed);
        SkyEraserLog.info(LOG_TAG, "commitColorKill: pushed to stack. Stack size %d", undoStack.size());

        savedMaskBytes = newSavedMaskBytes;
        resetToSimpleEdit();

        SkyEraserLog.info(LOG_TAG, "commitColorKill: finished in %d ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Finds the longest run of records with a stroke path at the top of the stack and replays it
     * oldest first. Example: for [KILL_PATH, strokeA, strokeB], start is 1, so A is drawn and then
     * B; if the top record has no path, nothing is drawn.
     */
    private void drawUndoPaths(Canvas canvas) {
        int start = -1;
        if (!undoStack.isEmpty()) {
            for (int i = undoStack.size() - 1; i >= 0; --i) {
                UndoRecord someRecord = undoStack.get(i);
                if (someRecord.strokePath == null) {
                    break;
                }
                start = i;
            }
        }
        if (start >= 0) {
            for (int i = start; i < undoStack.size(); ++i) {
                UndoRecord strokeRecord = undoStack.get(i);
                canvas.drawPath(strokeRecord.strokePath.path, strokeRecord.strokePath.paint);
            }
        }
    }

    /**
     * Pops from the top while records carry the current colorKillId and stops at the first that
     * differs. Example: with id 2 and a stack ending in [S(0), P(2), P(2)], two records are popped
     * and S stays. Blue no-mask stroke records keep the default step 0.
     */
    private void popColorKillUndoRecords() {
        SkyEraserLog.info(LOG_TAG, "popColorKillUndoRecords: stack size %d", undoStack.size());
        int count = 0;
        if (undoStack.isEmpty()) return;
        UndoRecord record = undoStack.get(undoStack.size() - 1);
        while (record != null && record.colorKillStep == colorKillId) {
            ++count;
            undoStack.remove(undoStack.size() - 1);
            if (undoStack.isEmpty()) {
                record = null;
                continue;
            }
            record = undoStack.get(undoStack.size() - 1);
        }
        SkyEraserLog.info(LOG_TAG, "popColorKillUndoRecords: popped %d records", count);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Leaving COLOR_ERASER for a pen returns to SIMPLE_EDIT, and the yellow pen enters
     * SELECT_SKY_PIXEL; other types leave state alone. Pen types are 1 for red and 2 for blue.
     * SMART_ERASER throws before brushType is assigned, so the old brush stays.
     */
    public void setBrushType(BrushType type) {
        SkyEraserLog.info(LOG_TAG, "setBrushType: type=%s", type);
        invalidate();
        if (state == State.COLOR_ERASER) {
            switch (type) {
                case RED_PEN:
                case BLUE_PEN:
                    setState(State.SIMPLE_EDIT);
                    break;
            }
        }
        switch (type) {
            case YELLOW_PEN:
                setState(State.SELECT_SKY_PIXEL);
                break;
            case RED_PEN:
                pathController.setPenType(1);
                break;
            case BLUE_PEN:
                pathController.setPenType(2);
                break;
            case SMART_ERASER:
                throw new Error("NOT implemented");
        }
        brushType = type;
        invalidate();
    }

    private void setState(State state) {
        SkyEraserLog.info(LOG_TAG, "setState: state=%s, prev=%s", state, this.state);
		this.state = state;
	}

	public boolean isPhotoLoaded() {
		return photoLoaded;
	}

	public Bitmap getPhoto() {
		return photoBitmap;
	}

    /**
     * Resets the view transform and gesture state, then builds the result and draw layers at photo
     * size. A start mask is drawn in and then recycled, so the caller must not use it afterwards;
     * its snapshot becomes both the saved and the original baseline. The view size is read here,
     * so layout must already have happened.
     */
    public void setPhoto(Bitmap photo, Bitmap startMask) {
        SkyEraserLog.info(LOG_TAG, "setPhoto: %s", photo);
        drawMatrix = new Matrix();
        invertedDrawMatrix = new Matrix();
        gestureHandler.reset();

        photoHeight = photo.getHeight();
        photoWidth = photo.getWidth();

        colorKillResultBuffer = BitmapUtils.createBitmap(photo);
        colorKillResultCanvas = new Canvas(colorKillResultBuffer);
        if (startMask != null) {
            colorKillResultCanvas.drawBitmap(startMask, 0, 0, null);
            startMask.recycle();
            savedMaskBytes = BitmapUtils.bitmapToBytes(colorKillResultBuffer);
            originalMaskBytes = savedMaskBytes;
        }

        drawCache = BitmapUtils.createBitmap(photo);
        drawCacheCanvas = new Canvas(drawCache);

        PreviewThumbnails.fitMatrix(drawMatrix, rotation, photoWidth, photoHeight);

        int vh_ = getHeight();
        int vw_ = getWidth();

        int dw_ = photo.getWidth();
        int dh_ = photo.getHeight();
        photoRect = new RectF(0, 0, dw_, dh_);

        int w = rotation / 90 % 2 != 0 ? dh_ : dw_;
        int h = rotation / 90 % 2 != 0 ? dw_ : dh_;

        float lbw = vw_ - (photoMargins.left + photoMargins.right);
        float lbh = vh_ - (photoMargins.top + photoMargins.bottom);
        float lbscale = PreviewThumbnails.computeFitScale(lbw, lbh, w, h);
        gestureHandler.setScale(lbscale);
        drawMatrix.postScale(lbscale, lbscale);
        // Centers the scaled photo, with integer division. Example: if the fit scale came out as
        // 0.27 for a 4000x3000 photo in a 1080x1920 view, the scaled size is 1080x810 and the
        // vertical offset is 555.
        drawMatrix.postTranslate((vw_ - (int) (w * lbscale)) / 2, (vh_ - (int) (h * lbscale)) / 2);
        drawMatrix.invert(invertedDrawMatrix);

        photoBitmap = photo;

        paddingY = 0;
        paddingX = 0;
        // The minimum zoom is computed against half the view size, so the photo can shrink below
        // the fitted size.
        gestureHandler.setMinScale(PreviewThumbnails.computeMinScale(vw_ / 2, vh_ / 2, w, h));

        colorKillingManager.init();
        overlayManager.createStroke();

        SkyEraserLog.info(LOG_TAG, "setPhoto: w=%d, h=%d, rot=%d", w, h, rotation);
        photoLoaded = true;

        // killBuffer uses the photo size, since it is drawn in photo coordinates.
        killBuffer = BitmapUtils.createBitmap(dw_, dh_);
        killBufferCanvas = new Canvas(killBuffer);
        buildDrawCache();
        requestLayout();
		invalidate();
	}

	/**
	 * Drops all selection, paths and undo history, and restores the start mask. With no start mask
	 * the buffer becomes null and its canvas is detached until setPhoto or setResultMask supplies
	 * one.
	 */
	public void resetChanges() {
        SkyEraserLog.info(LOG_TAG, "resetChanges");
        colorKillingManager.clearAll();
        pathController.clearRecords();
        undoStack.clear();
        savedMaskBytes = originalMaskBytes;
        if (originalMaskBytes != null) {
            BitmapUtils.recycleBitmap(colorKillResultBuffer);
            colorKillResultBuffer = BitmapUtils.bytesToBitmap(originalMaskBytes);
            colorKillResultCanvas.setBitmap(colorKillResultBuffer);
        } else {
            BitmapUtils.recycleBitmap(colorKillResultBuffer);
            colorKillResultBuffer = null;
            colorKillResultCanvas.setBitmap(null);
        }
    }

	/**
	 * Disables touch first, then releases the manager and recycles every working bitmap while
	 * detaching its canvas. The photo itself is left to its owner, and clearing photoLoaded stops
	 * drawing and touch handling.
	 */
	public void recycle() {
        SkyEraserLog.info(LOG_TAG, "recycle");
        touchEnabled = false;
        if (colorKillingManager != null) {
            colorKillingManager.release();
            colorKillingManager = null;
        }

        BitmapUtils.recycleBitmap(editCache);
		editCache = null;
		if (editCacheCanvas != null) {
			editCacheCanvas.setBitmap(null);
			editCacheCanvas = null;
		}
        BitmapUtils.recycleBitmap(colorKillResultBuffer);
		colorKillResultBuffer = null;
        if (colorKillResultCanvas != null) {
            colorKillResultCanvas.setBitmap(null);
            colorKillResultCanvas = null;
        }

        if (overlayManager != null) {
            overlayManager.releaseStroke();
            overlayManager = null;
        }

        if (drawCache != null) {
            drawCacheCanvas.setBitmap(null);
            BitmapUtils.recycleBitmap(drawCache);
            drawCache = null;
        }

        if (killBuffer != null) {
            BitmapUtils.recycleBitmap(killBuffer);
            killBufferCanvas.setBitmap(null);
            killBuffer = null;
        }

		photoLoaded = false;
	}

	/**
	 * Returns a newly allocated bitmap on each call.
	 */
	public Bitmap getRotatedPhoto() {
        return buildRotatedResult(photoBitmap);
	}

	/**
	 * This is the live buffer, and later undo or reset steps may replace or recycle it.
	 */
	public Bitmap getResultMask() {
		return colorKillResultBuffer;
	}

    /**
     * Only the field is replaced; a null argument also clears photoLoaded, which stops drawing and
     * touch handling.
     */
    public void setResultMask(Bitmap result) {
        colorKillResultBuffer = result;
        if (result == null)
            photoLoaded = false;
    }

	public void setColorKillerUiCallback(ColorKillerUiCallback cb) {
		this.cb = cb;
	}

    public DrawingView.State getState() {
        return state;
    }

    public void setOnEditEventListener(OnEditEventListener listener) {
		this.editListener = listener;
	}

    public boolean hasColorKillMask() {
        return colorKillingManager.getMask() != null;
    }

    public void setPhotoMargins(int left, int top, int right, int bottom) {
        photoMargins = new Margins(left, top, right, bottom);
    }

    /**
     * setPhoto reads rotation when fitting, so this must come first to affect the layout.
     */
    public void setPhotoRotation(int rotation) {
        this.rotation = rotation;
        overlayManager.setDirection(rotation);
    }

    public boolean isStrokeInProgress() {
        return pathController.isDrawing();
    }

    /**
     * Yellow with alpha byte 0xb4, which is 180, matching the overlay paints.
     */
    public int getMaskColor() {
		return 0xb4ffff00;
	}

	/**
	 * Progress events raised by undo, stroke acceptance and pixel selection in this view.
	 */
	public interface ColorKillerUiCallback {

		void onUndoStarted();

        void onUndoFinished();

		void onUndoEmpty();

		void onPathDrawn();

		void onPathSkipped();

        void onMaskCleared();

        void onRecordPushed();

        void onSkyPixelStarted();

    }
}
