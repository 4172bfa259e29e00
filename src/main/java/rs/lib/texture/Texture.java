/*
 * Holds a texture's pixel buffer together with its size, filtering, memory policy, OpenGL name and
 * mipmap state, and keeps it registered with its TextureManager. The buffer comes either from
 * BitmapManager, looked up by file path or by Android resource, or is supplied directly as a
 * PixelBuffer or Bitmap. Every route goes through setPixelBuffer, which records the dimensions,
 * pads the height up to extraHeight, registers the texture the first time and fires onReload.
 * path, context and resourceId record where the buffer came from, and releasePixelBuffer uses them
 * to decide whether to free the buffer itself or return it to BitmapManager; dispose calls it and
 * unregisters the texture.
 */
package rs.lib.texture;

import android.content.Context;
import android.graphics.Bitmap;

import rs.lib.DebugLog;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapPixelBuffer;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Event;
import rs.lib.gl.TextureUtil;
import rs.lib.signal.Signal;

/**
 * Texture wraps a PixelBuffer
 * 
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal", "UnusedReturnValue", "unused"})
public class Texture {
    private PixelBuffer myPixelBuffer;
    private int filtering;
    private int memoryPolicy;
    private boolean isDisposed;
    private boolean repeatMode;
    private String name;
    private String path;

    private final TextureManager textureManager;
    // -1 means the buffer did not come from an Android resource.
    private int resourceId = -1;
    private Context context;
    private int pixelFormat = 6408;
    private boolean isAssetsPath;

    public static final int MEMORY_POLICY_DEFAULT = 0;

    public static final int MEMORY_POLICY_KEEP = 1;

    public static final int MEMORY_POLICY_FREE = 2;

    private boolean myMipMapGenerated;

    /**
     * dispatched when a pixel buffer is set
     */
    private Signal<Event> onReload = new Signal<Event>();

    public final boolean isDisposed() {
        return isDisposed;
    }

    public Texture(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public final TextureManager getTextureManager() {
        return this.textureManager;
    }

    // Creates the TextureHolder used to load this texture; the path and resource constructors set
    // it and dispose clears it.
    private TextureHolder.TextureFactory loadTaskBuilder = null;

    /**
     * OpenGL texture name, -1 when not created
     */
    private int glTextureName = -1;

    public final int getGlTextureName() {
        return this.glTextureName;
    }

    public final void setGlTextureName(int value) {
        this.glTextureName = value;
    }

    private int dpiId = -1;

    public final int getDpiId() {
        return this.dpiId;
    }

    public final void setDpiId(int value) {
        this.dpiId = value;
    }

    public final int getFiltering() {
        return filtering;
    }

    public final void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    public final int getMemoryPolicy() {
        return this.memoryPolicy;
    }

    public final void setMemoryPolicy(int value) {
        this.memoryPolicy = value;
    }

    private float hackScale = 1;

    public final float getHackScale() {
        return this.hackScale;
    }

    public final void setHackScale(float value) {
        this.hackScale = value;
    }

    private int sampleSize = 1;

    public final int getSampleSize() {
        return this.sampleSize;
    }

    public final void setSampleSize(int value) {
        this.sampleSize = value;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String value) {
        this.name = value;
    }

    // Set only when extraHeight enlarges the height; otherwise it keeps its previous value, -1 by
    // default.
    private int originalHeight = -1;

    public final int getOriginalHeight() {
        return this.originalHeight;
    }

    public final void setOriginalHeight(int value) {
        this.originalHeight = value;
    }

    // Minimum reported height; a smaller buffer has its height raised to this value in
    // setPixelBuffer.
    private int extraHeight = -1;

    public final int getExtraHeight() {
        return this.extraHeight;
    }

    public final void setExtraHeight(int value) {
        this.extraHeight = value;
    }

    // When BitmapManager already holds the bitmap it is marked as taken and used at once;
    // otherwise the texture has no buffer, width and height stay -1, and it is not registered
    // until a buffer is set.
    public Texture(TextureManager manager, String path, boolean isAssetsPath) {
        this(manager);

        this.path = path;
        this.isAssetsPath = isAssetsPath;
        PixelBuffer bitmap = BitmapManager.getInstance().getBitmap(path, isAssetsPath);
        if (bitmap != null) {
            //tell BitmapManager that we have taken this bitmap, it is released in releasePixelBuffer()
            BitmapManager.getInstance().requestBitmap(path, isAssetsPath);
            setPixelBuffer(bitmap);
        }
        this.loadTaskBuilder = new SimpleTextureLoadTask.Factory(this);
    }

    public Texture(TextureManager manager, Context context, int mResourceId, int extraHeight) {
        this(manager);
        this.context = context;
        this.resourceId = mResourceId;
        this.extraHeight = extraHeight;

        PixelBuffer bitmap = BitmapManager.getInstance().getBitmap(context, mResourceId);
        if (bitmap != null) {
            //tell BitmapManager that we have taken this bitmap, it is released in releasePixelBuffer()
            BitmapManager.getInstance().requestBitmap(context, mResourceId);
            setPixelBuffer(bitmap);
        }
        this.loadTaskBuilder = new SimpleTextureLoadTask.Factory(this);
    }

    // path stays null, so releasePixelBuffer frees this buffer directly.
    public Texture(TextureManager manager, PixelBuffer pixelBuffer) {
        this(manager);
        this.path = null;
        setPixelBuffer(pixelBuffer);
    }

    public Texture(TextureManager textureManager, Bitmap bitmap) {
        this(textureManager);
        // The Bitmap is converted by TextureUtil using the current name, which is still null here.
        selectBitmap(bitmap);
    }

    // A second call is logged and ignored. doDispose runs first so subclasses still see the
    // buffer, and the buffer is released before the texture is unregistered.
    public final void dispose() {
        if (this.isDisposed) {
            DebugLog.logSevere("texture is already disposed, skipped, path=" + this.path);
            return;
        }

        this.doDispose();
        this.isDisposed = true;
        this.releasePixelBuffer();
        this.textureManager.unregisterTexture(this);
        this.loadTaskBuilder = null;
    }

    protected void doDispose() {
        // subclasses release their own resources here
    }

    private boolean myIsRegistered;

    public final PixelBuffer getPixelBuffer() {
        return this.myPixelBuffer;
    }

    public final Signal<Event> getOnReload() {
        return this.onReload;
    }

    public final void setOnReload(Signal<Event> value) {
        this.onReload = value;
    }

    public final TextureHolder.TextureFactory getLoadTaskBuilder() {
        return this.loadTaskBuilder;
    }

    public final void setLoadTaskBuilder(TextureHolder.TextureFactory value) {
        this.loadTaskBuilder = value;
    }

    protected final boolean getMyIsRegistered() {
    	return this.myIsRegistered;
    }

    protected final void setMyIsRegistered(boolean isRegistered) {
    	this.myIsRegistered = isRegistered;
    }

    public final String getPath() {
        return path;
    }

    public final boolean isAssetsPath() {
        return isAssetsPath;
    }

    public final Context getContext() {
        return context;
    }

    public final int getResourceId() {
        return resourceId;
    }

    private int width = -1;

    public final int getWidth() {
        return this.width;
    }

    protected final void setWidth(int value) {
        this.width = value;
    }

    private int height = -1;

    public final int getHeight() {
        return this.height;
    }

    protected final void setHeight(int value) {
        this.height = value;
    }

    public final int getPixelFormat() {
        return this.pixelFormat;
    }

    public final void setPixelFormat(int value) {
        if (this.pixelFormat == value) return;
        this.pixelFormat = value;
    }

    public final boolean getRepeatMode() {
        return this.repeatMode;
    }

    public final void setRepeatMode(boolean value) {
        if (this.repeatMode == value) return;
        this.repeatMode = value;
    }

    // Requires a non-null path and clears the resource fields, so a later release returns the
    // buffer to BitmapManager by this path.
    public final void setPixelBuffer(PixelBuffer buffer, String path, boolean isAssetsPath) {
        if (path == null) {
            throw new IllegalStateException("path is null".toString());
        }
        this.path = path;
        this.isAssetsPath = isAssetsPath;
        this.context = null;
        this.resourceId = -1;
        this.setPixelBuffer(buffer);
    }

    /**
     * Resets path, context and resource id and sets pixel buffer
     */
    public final void setPixelBufferAndResetPath(PixelBuffer buffer) {
        this.path = null;
        this.context = null;
        this.resourceId = -1;
        this.setPixelBuffer(buffer);
    }

    /**
     * Sets pixel buffer and registers the texture in the texture manager
     */
    public final void setPixelBuffer(PixelBuffer value) {
		this.myPixelBuffer = value;
        if (value == null) throw new NullPointerException();
        this.width = value.getWidth();
        this.height = myPixelBuffer.getHeight();
        // Example: a buffer 100 high with extraHeight 128 gives height 128 and originalHeight 100;
        // with the default extraHeight of -1 the height stays 100 and originalHeight is left
        // unchanged.
        int finalHeight = this.extraHeight > this.height ? this.extraHeight : this.height;
        if (finalHeight > this.height) {
            this.originalHeight = this.height;
            this.height = finalHeight;
        }
        // Registers with the manager only once per texture, however many times the buffer is
        // replaced.
        if (!this.myIsRegistered) {
        	this.textureManager.registerTexture2(this);
            this.myIsRegistered = true;
        }

        // Fires on every buffer change, including the first one.
        onReload.dispatch(null);
    }

    // Clears the source fields so the converted buffer is freed directly rather than through
    // BitmapManager.
    public final void selectBitmap(android.graphics.Bitmap bitmap) {
        BitmapPixelBuffer pixelBuffer = TextureUtil.bitmapToPixelBuffer(bitmap, name);
        this.path = null;
        this.context = null;
        this.resourceId = -1;
        setPixelBuffer((PixelBuffer) pixelBuffer);
    }

    // A buffer with no recorded source is released directly. Otherwise the reference is dropped
    // and the bitmap is returned to BitmapManager by path, or by context and resource id; a
    // context without a resource id, or a resource id without a context, throws. With no buffer
    // set, nothing happens.
    public final void releasePixelBuffer() {
        if (path == null && context == null && resourceId == -1) {
            // it looks like this pixel buffer is not referenced in a bitmap manager. Just release it.
            if (myPixelBuffer != null) {
                myPixelBuffer.release(name);
                myPixelBuffer = null;
                return;
            }
        }

        if (myPixelBuffer != null) {
            myPixelBuffer = null;
            // the bitmap was taken from BitmapManager, release it there
            if (path != null) {
                BitmapManager.getInstance().releaseBitmap(path, isAssetsPath);
            }
            else if (context != null && resourceId != -1) {
                BitmapManager.getInstance().releaseBitmap(context, resourceId);
            }
            else {
                throw new IllegalStateException("Unexpected input, myPath=" + path + ", myResourceId=" + resourceId);
            }
        }
    }

    // Clears the mipmap flag so the mipmaps are treated as not yet generated for the current
    // pixels.
    public final void invalidateMipMapsGenerated() {
        this.myMipMapGenerated = false;
    }

    public final boolean getMyMipMapGenerated() {
    	return this.myMipMapGenerated;
    }

    public final void setMyMipMapGenerated(boolean value) {
    	this.myMipMapGenerated = value;
    }

    public static final class TextureCompanion {
        private TextureCompanion() {
        }
    }

    public static final TextureCompanion Companion = new TextureCompanion();
}
