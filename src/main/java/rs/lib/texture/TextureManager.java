/*
 * Keeps the registry of textures for one renderer and uploads them to GL lazily. registerTexture2
 * puts a texture into both textures and pendingTextures on the controller thread. On the GL
 * thread, bindTexture's first call for a texture generates a GL name, uploads its pixels, drops it
 * from pending and applies wrap and filter settings; later calls only bind and reapply those
 * settings. unregisterTexture only queues GL names in freeTextureNames, and flushDeletedTextures
 * deletes them later in one pass. invalidateTextures resets every GL name to -1, makes all
 * textures pending again and starts a composite reload task; one shared framebuffer is created on
 * demand.
 */
package rs.lib.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Vector;

import rs.lib.DebugLog;
import rs.lib.bitmap.BitmapManager;
import rs.lib.util3.DebugFlags;
import rs.lib.core.deferred.Controller;
import rs.lib.l.task.CompositeTask;
import rs.lib.signal.Signal;

public class TextureManager {
	/**
	 * Static, so it is shared by every manager; flushDeletedTextures uses it to log the bitmap
	 * list on every 200th call while memory logging is on.
	 */
	private static int logCounter;
	/**
	 * Limits the glTexSubImage2D error report to one per manager.
	 */
	private boolean crashReported = false;
	public final Signal changedSignal = new Signal();
	/**
	 * Rough GL memory estimate at 4 bytes per pixel: raised on first upload, lowered on unregister
	 * and reset to 0 by invalidateTextures.
	 */
	public double memoryMb = 0;
	
	/**
	 * GL names of unregistered textures that still wait for glDeleteTextures in
	 * flushDeletedTextures.
	 */
	private Vector<Integer> freeTextureNames = new Vector();

	/**
	 * List of registered textures
	 */
	private ArrayList<Texture> textures = new ArrayList();

	/**
	 * Registered textures that have not been uploaded to GL yet. bindTexture removes a texture from this list once it is uploaded
	 */
	private ArrayList<Texture> pendingTextures = new ArrayList();

	/**
	 * Stays null until the first invalidateTextures call.
	 */
	private CompositeTask reloadTask = null;
    /**
     * -1 means no framebuffer has been generated yet.
     */
    private int framebuffer = -1;
	private Renderer renderer;
	public TextureManager (Renderer renderer) {
		this.renderer = renderer;
	}
	
	/**
	 * After dispose the collections and renderer are null, so most methods would throw;
	 * unregisterTexture returns early because it checks renderer first.
	 */
	public void dispose () {
		DebugLog.logDebug("TextureManager.dispose(), name=" + renderer.name);
        if(framebuffer != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = -1;
        }

        freeTextureNames.clear();
		freeTextureNames = null;
		textures.clear();
		textures = null;
		pendingTextures.clear();
		pendingTextures = null;
		renderer = null;
		reloadTask = null;
	}
    
    public CompositeTask getReloadTask() {
        return reloadTask;
    }

    /**
     * Throws if the texture is not registered; otherwise the upload is queued on
     * renderer.runQueue, so the bitmap is read when the queue runs, not during this call.
     */
    public void texSubImage2D(final Texture texture, final int x, final int y, final Bitmap bitmap) {
        if(!textures.contains(texture)) throw new RuntimeException("TextureManager.texSubImage2D(), texture is missing in myTextures, path=" + texture.getPath());

        renderer.runQueue.add( () ->
            doTexSubImage2D(texture, x, y, bitmap)
        );
    }

    private void doTexSubImage2D(Texture texture, int x, int y, Bitmap bitmap) {
        // Returns without uploading when the texture has no GL name and no pixel buffer to create
        // one from.
        if(!bindTexture(texture, texture.getFiltering())) return;

        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
        if(DebugFlags.enabled) {
            DebugLog.checkGlError("glTexSubImage2D" +
                    ", x=" + x +
                    ", y=" + y +
                    ", bitmap.width=" + bitmap.getWidth() +
                    ", bitmap.height=" + bitmap.getHeight() +
                    ", baseTexture.width=" + texture.getWidth() +
                    ", baseTexture.height=" + texture.getHeight());

            // Reads the GL error state once more after checkGlError; a nonzero code is sent to the
            // crash reporter only the first time.
            int error = GLES20.glGetError();
            if(error != 0 && !crashReported) {
                com.crashlytics.android.Crashlytics.logException(new IllegalStateException("glTexSubImage2D, GLES20 error=" + error));
                crashReported = true;
            }
        }
    }

	protected Texture createTexture() {
		return new Texture(this);
	}

	protected Texture createTextureFromPath(String path, boolean isAlphaPreMultiplied) {
		return new Texture(this, path, isAlphaPreMultiplied);
	}

	protected Texture createTextureFromResource(Context context, int resourceId, int isAlphaPreMultiplied) {
		return new Texture(this, context, resourceId, isAlphaPreMultiplied);
	}

	/**
	 * Binds the texture. A texture without a GL name is created and uploaded from its pixel buffer first.
	 * @param baseTexture texture to bind
	 * @param filtering filtering mode
	 * @return false if the texture has no GL name and no pixel buffer to upload
	 */
	protected boolean bindTexture(Texture baseTexture, int filtering) {
		// GL calls are only valid on the GL thread, not on the main thread.
		if(!this.renderer.getController().isCurrentThread()) {
			DebugLog.failWithMessage("TextureManager.bindTexture() is not expected to be called in main thread=" + Thread.currentThread());
		}

		// First-bind path: -1 means no GL name, so storage must be created and filled before
		// binding.
		if (baseTexture.getGlTextureName() == -1) { //not bind
            int width = baseTexture.getWidth();
            int height = baseTexture.getHeight();

            // Framebuffer textures get empty RGBA storage of width by height (null data) and share
            // this manager's single framebuffer.
            if(baseTexture instanceof FramebufferTexture) {
                FramebufferTexture framebufferTexture = (FramebufferTexture)baseTexture;
                int names[] = new int[1];
                framebufferTexture.framebufferName = getOrCreateFramebuffer();
                GLES20.glGenTextures(1, names, 0);
                framebufferTexture.setGlTextureName(names[0]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferTexture.getGlTextureName());
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, framebufferTexture.getWidth(), framebufferTexture.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
            else {
                // Returning before glGenTextures leaves the texture without a name and still
                // pending, so a later bind can try again.
                if (baseTexture.getPixelBuffer() == null)
                    return false;

                if (DebugLog.verboseMode)
                    DebugLog.logDebug("bindBaseTexture(), path=" + baseTexture.getPath() +
                            ", texture.repeatMode=" + baseTexture.getRepeatMode() + ", filtering=" + filtering + ", name=" + renderer.name);

                int[] names = new int[]{0};
                GLES20.glGenTextures(1, names, 0);
                baseTexture.setGlTextureName(names[0]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTexture.getGlTextureName()); //bind new texture

                if (DebugFlags.enabled)
                    DebugLog.checkGlError("glBindTexture(), texture " + "width=" + baseTexture.getWidth() + ", height=" + baseTexture.getHeight());

                // extraHeight -1 uploads exactly width by height; otherwise storage is width by
                // extraHeight and only originalHeight rows are copied in, e.g. originalHeight 100
                // and extraHeight 128 allocate 128 rows and fill rows 0 to 99.
                if (baseTexture.getExtraHeight() == -1) {
                    int pixelFormat = baseTexture.getPixelFormat();
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, baseTexture.getPixelBuffer().getBuffer());
                }
                else {
                    int extraHeight = baseTexture.getExtraHeight();
                    int originalHeight = baseTexture.getOriginalHeight();
                    if (originalHeight != baseTexture.getPixelBuffer().getHeight()) {
                        DebugLog.logSevere("height != originalHeight");
                    }
                    // A smaller extraHeight is reported and raised to originalHeight so the
                    // sub-image upload fits inside the allocated storage.
                    if (extraHeight < originalHeight) {
                        com.crashlytics.android.Crashlytics.setInt("height", height);
                        com.crashlytics.android.Crashlytics.setInt("extraHeight", extraHeight);
                        com.crashlytics.android.Crashlytics.logException(new IllegalStateException("extraHeight < height"));
                        extraHeight = originalHeight;
                    }

                    int pixelFormat = baseTexture.getPixelFormat();
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, extraHeight, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, null);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, originalHeight, pixelFormat, GLES20.GL_UNSIGNED_BYTE, baseTexture.getPixelBuffer().getBuffer());
                }
                if (DebugFlags.enabled)
                    DebugLog.checkGlError("glTexImage2D(), texture width=" + baseTexture.getWidth() + ", height=" + baseTexture.getHeight());
                // Fresh storage has no mipmaps, so filtering mode 2 in applyFiltering generates
                // them again.
                baseTexture.setMyMipMapGenerated(false);

                applyRepeatMode(baseTexture);
                applyFiltering(baseTexture, filtering);
                boolean isDebugLoggingEnabled = DebugLog.verboseMode;
                // Policy 2 always frees the CPU-side pixels after upload, policy 0 frees them
                // unless renderer.keepPixelBuffers is set, and other values keep them.
                switch (baseTexture.getMemoryPolicy()) {
                    case 2: // unload
                        baseTexture.releasePixelBuffer();
                        break;

                    case 0: // autodetect
                        if (!renderer.keepPixelBuffers)
                            baseTexture.releasePixelBuffer();
                        break;
                }
            }

			// A texture leaves the pending list only once it has a GL name.
			int i = pendingTextures.indexOf(baseTexture);
			if(i != -1)
				pendingTextures.remove(i);

            // Integer division truncates: a 1024x1024 texture gives 4194304 bytes, /1024 is 4096,
            // /1024 is 4 MB.
            double mb = ((width * height * 4) / 1024) / 1024;
            memoryMb += mb;
		}

		// Wrap and filter are reapplied on every bind because the filtering argument can differ
		// between calls for the same texture.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTexture.getGlTextureName()); //bind texture
		boolean isDebugLoggingEnabled = DebugFlags.enabled;

		applyRepeatMode(baseTexture);
		applyFiltering(baseTexture, filtering);
		
		return true;
	}

	/**
	 * Skips with a crash report when the renderer is already disposed, and throws on a duplicate;
	 * a new texture goes into both the registry and the pending list.
	 */
	public void registerTexture2 (Texture texture) {
		if(renderer.isDisposed()) {
			com.crashlytics.android.Crashlytics.logException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
			return;
		}
        // The texture lists are changed on the controller's thread only.
        renderer.getController().checkThread();

		if(DebugLog.verboseMode) {
            String path = texture.getPath();
            if(path == null) path = texture.getName();
			DebugLog.logDebug("registerTexture(), name=" + path + ", renderer.name=" + renderer.name);
		}
		if(textures.contains(texture)) {
			throw new RuntimeException("Texture is already registered");
		}
		textures.add(texture);
		pendingTextures.add(texture);
	}

	/**
	 * Unregisters the texture and queues its GL texture name for deletion
	 * @param texture to unregister
	 */
	protected void unregisterTexture (Texture texture) {
		// Returns silently once the manager is disposed or the controller is gone.
		if(renderer == null) return;
		Controller controller = renderer.getController();
		if(controller == null) {
			return;
		}
		controller.checkThread();
		int textureName = texture.getGlTextureName();
		if(textureName != -1) {
			// The GL name is only queued here; the GL object lives until flushDeletedTextures
			// runs. The estimate divides by 1000, so 1024x1024 gives 4194304/1000 = 4194, then
			// /1000 = 4.
			freeTextureNames.add(textureName);
            double mb = ((texture.getWidth() * texture.getHeight() * 4) / 1000) / 1000;
            memoryMb -= mb;
            if(DebugLog.verboseMode) {
                String path = texture.getPath();
                if(path == null) path = texture.getName();
				DebugLog.logDebug("Unregister texture, " + texture.getWidth() + "x" + texture.getHeight() + ", mb=" + mb + ", name=" + path + ", renderer.name=" + renderer.name);
			} 
		} else {
			if(DebugLog.verboseMode) {
				DebugLog.logDebug("Unregister texture, texture was not bind, path=" + texture.getPath() + ", skipped, name=" + renderer.name);
			}
		}

		// Removal from both lists happens whether or not the texture was ever uploaded.
		textures.remove(texture);
		if(pendingTextures.indexOf(texture) != -1)
			pendingTextures.remove(texture);
	}

	/**
	 * Does the TextureManager contains the baseTexture.
	 * @param texture baseTexture to test
	 * @return true if it does, false otherwise
	 */
	public boolean hasTexture(Texture texture) {
		return textures.contains(texture);
	}

	/**
	 * Actually deletes textures
	 */
	protected void flushDeletedTextures() {
        // The counter advances only while these flags hold, so the every-200th-call logging counts
        // only those calls.
        if(DebugFlags.enabled && DebugLog.memoryLogging && BitmapManager.getInstance() != null) {
			if((logCounter % 200) == 0) {
				DebugLog.logDebug("BitmapManager...\n"+ BitmapManager.getInstance().describeItems());
			}
			logCounter++;
		}
		// Each queued name is deleted one call at a time, then the queue is emptied.
		if(freeTextureNames.isEmpty()) return;

        int len = freeTextureNames.size();
		for (int i = 0; i < len; i++) {
			int textureName = freeTextureNames.get(i);
			GLES20.glDeleteTextures(1, new int[]{textureName}, 0);
		}
		freeTextureNames.clear();
	}
	
	/**
	 * Drops every GL name without calling glDeleteTextures and marks all textures pending, so each
	 * one uploads again on its next bind. Textures with a load task builder add a reload task;
	 * changedSignal fires before reloadTask starts.
	 */
	protected void invalidateTextures() {
		if(DebugLog.verboseMode) {
			 DebugLog.logDebug("RELOAD TEXTURES, TextureManager.invalidateTextures(), myTextures.size()=" + textures.size() + ", name=" + renderer.name);
		}
        memoryMb = 0;
        reloadTask = new CompositeTask();
        reloadTask.setName("TextureManager.ReloadTask");
        pendingTextures.clear();
        int count = textures.size();
        for (int i = 0; i < count; i++) {
            Texture baseTexture = textures.get(i);
            // -1 sends the next bindTexture down the upload path.
            baseTexture.setGlTextureName(-1);

            pendingTextures.add(baseTexture);
            TextureHolder.TextureFactory factory = baseTexture.getLoadTaskBuilder();
            if(factory != null) {
                TextureHolder task = factory.create();
                reloadTask.add(task, true);
            }
        }

        // Queued names are discarded here without glDeleteTextures.
        freeTextureNames.clear();
        if(framebuffer != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = -1;
        }

		changedSignal.dispatch(null);
        reloadTask.start();
	}

	/**
	 * Acts on the texture currently bound to GL_TEXTURE_2D. Modes are 0 nearest, 1 linear and 2
	 * trilinear; other values leave the parameters unchanged.
	 */
	private void applyFiltering(Texture texture, int filtering) {
		switch (filtering) {
		case 1: // linear
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			break;
		case 0: // nearest
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			break;
		case 2: // mipmap
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// Mipmaps are generated once per upload; bindTexture clears the flag whenever new
			// storage is created.
			if(texture.getMyMipMapGenerated() == false) {
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
                texture.setMyMipMapGenerated(true);
			}
			break;
		}
	}

	/**
	 * Acts on the currently bound texture; repeat mode tiles in both directions, otherwise edges
	 * are clamped.
	 */
	private void applyRepeatMode(Texture texture) {
		if(texture.getRepeatMode() == true) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		}
		else {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

    /**
     * Generates the framebuffer on first use and returns the same name until dispose or
     * invalidateTextures clears it.
     */
    public int getOrCreateFramebuffer() {
        if(framebuffer == -1) {
            int buffer[] = new int[1];
            GLES20.glGenFramebuffers(1, buffer, 0);
            framebuffer = buffer[0];
        }

        return framebuffer;
    }

	/**
	 * Returns the live list, so callers see and can change the manager's own state.
	 */
	public ArrayList<Texture> getTextures() {
		return textures;
	}

	public ArrayList<Texture> getPendingTextures() {
		return pendingTextures;
	}

	public Renderer getRenderer() {
		return renderer;
	}
}
