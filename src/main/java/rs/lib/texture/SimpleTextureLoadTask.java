/*
 * Fills a Texture with pixels as an asynchronous task whose work must run on the thread of its
 * thread controller. doStart finishes at once when the texture already holds a pixel buffer.
 * Otherwise it tries the BitmapManager cache by path or by Android resource id, and on a miss
 * starts a BitmapRequestLoadTask whose finish signal reaches loadListener. The listener checks in
 * turn the renderer, cancellation, error, a missing bitmap and a texture that was disposed or
 * filled meanwhile, and only then applies the bitmap. doCancel detaches the listener and cancels a
 * pending load, and Factory builds a new task around a fixed texture.
 */
package rs.lib.texture;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapRequestLoadTask;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;

public class SimpleTextureLoadTask extends TextureHolder {
	/**
	 * Non-null only while a bitmap request is in flight; doCancel and the listener both clear it.
	 */
	private BitmapRequestLoadTask loadTask;
	private Renderer renderer;

	/**
	 * Path-based texture with modulate defaulting to true.
	 */
	public SimpleTextureLoadTask(Renderer r, String path) {
        this(r, path, true);
	}

    public SimpleTextureLoadTask(Renderer r, String path, boolean modulate) {
        super(r.createTexture(path, modulate));
        this.setName(path);
        this.renderer = r;
        // Building a task this way is allowed only on the controller's thread; any other thread
        // throws right after the texture has been created.
        if (!getThreadController().isCurrentThread()) throw new RuntimeException("main thread, path=" + path);
    }

	public SimpleTextureLoadTask(Renderer r, Context context, int resId, int options) {
		super(r.createTexture(context, resId, options));
        this.setName("resource:" + resId);
        this.renderer = r;
        if (!getThreadController().isCurrentThread()) throw new RuntimeException("main thread, resourceId=" + resId);
	}

    /**
     * Wraps a texture that already exists and takes the renderer from its texture manager; unlike
     * the other constructors it makes no thread check.
     */
    public SimpleTextureLoadTask(Texture t) {
        super(t);
        this.setName(t.getPath());
        this.renderer = t.getTextureManager().getRenderer();
	}
	
	@Override
	protected void doFinish(AsyncTask2 kid) {
	}

	@Override
	protected void doStart() {
        if (!this.getThreadController().isCurrentThread()) {
			throw new RuntimeException("main thread, expecting GL thread");
		}

        if (DebugLog.debugLogEnabled) {
			DebugLog.logDebug("SimpleTextureLoadTask.doStart(), path=" + this.myBaseTexture.getPath() + ", resourceId=" + this.myBaseTexture.getResourceId());
		}
		
		// see is already ready
		if (this.myBaseTexture.getPixelBuffer()!= null) {
			this.done();
			return;
		}

		String path = this.myBaseTexture.getPath();
		// A non-null path wins over a resource id; a resource is used only when a context is
		// present and the id is not -1.
		boolean assetsPath = myBaseTexture.isAssetsPath();
		Context context = myBaseTexture.getContext();
		int resourceId = myBaseTexture.getResourceId();
		if (path != null) {
			PixelBuffer pixelBuffer = BitmapManager.getInstance().getBitmap(path, assetsPath);
			if (pixelBuffer != null) {
				// A cache hit records a request of its own here, which the texture then takes over
				// through applyBitmap.
				BitmapManager.getInstance().requestBitmap(path, assetsPath);
				applyBitmap(pixelBuffer);
				done();
				return;
			}
			// The bitmap request is made on the renderer's thread, so its finish signal is
			// expected back on that thread.
			this.loadTask = new BitmapRequestLoadTask(path, assetsPath, getName());	
		}
		else if (context != null && resourceId != -1) {
			PixelBuffer pixelBuffer = BitmapManager.getInstance().getBitmap(context, resourceId);
			if (pixelBuffer != null) {
				// Same cache-hit handling as for a path, keyed by context and resource id.
				BitmapManager.getInstance().requestBitmap(context, resourceId);
				applyBitmap(pixelBuffer);
				done();
				return;
			}
			this.loadTask = new BitmapRequestLoadTask(context, resourceId, getName());
		}
		else throw new IllegalStateException("Unexpected input, path=" + path + ", resourceId=" + resourceId);

		// The listener is attached before start so that a finish signalled during start is still
		// received.
		loadTask.onFinishSignal.add(loadListener);
		loadTask.start();
	}

	@Override
	protected void doCancel() {
		// With no pending load, for example after a cache hit or after the listener has run, there
		// is nothing to detach or cancel.
		if (loadTask != null) {
			loadTask.onFinishSignal.remove(loadListener);
			loadTask.cancel();
			loadTask  = null;
		}
	}

	private final EventListener loadListener = new EventListener() {
		
		@Override
		public void onEvent(Object event) {
			onBitmapLoadFinish((Event)event);
		}

		public void onBitmapLoadFinish(Event event) {
            // Cleared first so a later doCancel, such as one following the cancel below, has
            // nothing left to detach.
            loadTask = null;


			// A cancelled task is only logged here; the checks below still run.
			if (isCancelled()) {
				DebugLog.logSevere("onBitmapLoadFinish, this task cancelled");
			}

            BitmapRequestLoadTask bitmapTask = (BitmapRequestLoadTask)((AsyncTask2)event).getTargetTask();
			bitmapTask.onFinishSignal.remove(this);

			Renderer renderer = myBaseTexture.getTextureManager().getRenderer();
			// Without a live renderer, diagnostic keys go to Crashlytics and the task ends in
			// error with the texture left without pixels.
			if (renderer == null) {
                Crashlytics.setString("key", "name=" + getName());
				Crashlytics.setBool("myIsCancelled", isCancelled());
				Crashlytics.setBool("myIsDisposed", getMyIsDisposed());
				Crashlytics.logException(new IllegalStateException("PixiRenderer is null, skipped"));
                SimpleTextureLoadTask.this.errorFinish(new LibException("error", "renderer is null"));
				return;
			} else if (renderer.isDisposed()) {
                Crashlytics.setString("key", "name=" + getName());
                Crashlytics.setBool("myIsCancelled", isCancelled());
                Crashlytics.setBool("myIsDisposed", getMyIsDisposed());
                Crashlytics.logException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
                SimpleTextureLoadTask.this.errorFinish(new LibException("error", "renderer is null"));
				return;
			}

			// A cancelled bitmap load cancels this task as well.
			if (bitmapTask.isCancelled()) {
				SimpleTextureLoadTask.this.cancel();
				return;
			}

			if (bitmapTask.getError() != null) {
                SimpleTextureLoadTask.this.errorFinish(bitmapTask.getError());
                return;
            }

			PixelBuffer pixelBuffer = bitmapTask.getBitmap();
			if (pixelBuffer == null) {
                String message = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null"
                        + ", path=" + myBaseTexture.getPath()
                        + ", error=" + bitmapTask.getError()
                        + ", cancelled=" + bitmapTask.isCancelled()
                        + ", finished=" + bitmapTask.isFinished();
				DebugLog.logSevere(message);
                // The texture will not take over this request, so it is handed back before the
                // task fails.
                bitmapTask.release();
                SimpleTextureLoadTask.this.errorFinish(new LibException("error", message));
				return;
			}
			
			// If the texture was disposed or received pixels meanwhile, for example from another
			// holder, the new bitmap is released and the task still finishes normally.
			if (myBaseTexture.isDisposed() || (myBaseTexture.getPixelBuffer() != null)) {
                bitmapTask.release();
                SimpleTextureLoadTask.this.done();
				return;
			}

			// A missing thread controller is reported with the task's name and label before
			// throwing.
			if (SimpleTextureLoadTask.this.getThreadController() == null) {
				Crashlytics.setString("name", SimpleTextureLoadTask.this.getName());
				Crashlytics.setString("label", SimpleTextureLoadTask.this.getMyLabel());
				throw new IllegalStateException("glThreadController is null");
			}
			
			applyBitmap(pixelBuffer);
            SimpleTextureLoadTask.this.done();
		}
	};

	/**
	 * The texture takes over one BitmapManager request for the bitmap: the loaded path's own
	 * request, or the one made on the cache path. Texture.releasePixelBuffer gives it back.
	 */
	private void applyBitmap(PixelBuffer pixelBuffer) {
		myBaseTexture.setPixelBuffer(pixelBuffer);
	}

	/**
	 * Each create call returns a new load task for the same texture.
	 */
	public static class Factory extends TextureHolder.TextureFactory {
		private final Texture baseTexture;
		
		public Factory(Texture baseTexture) {
			this.baseTexture = baseTexture;
		}
		
		@Override
		public TextureHolder create() {
			return new SimpleTextureLoadTask(this.baseTexture);
		}
	}
	
}
