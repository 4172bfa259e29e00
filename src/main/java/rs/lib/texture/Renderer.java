/*
 * Owns one stage and its texture manager and drives them one frame at a time. init() must run
 * first, on the renderer's thread: it sets the thread controller that renderFrame() and dispose()
 * rely on, builds the texture manager before the stage, and then fires onCreated. Other threads
 * hand in work only through runQueue or dispose(); everything else, including draw() and the
 * counters it fills, runs on that one thread. dispose() marks the renderer at once and releases
 * the stage and textures on its thread.
 */
package rs.lib.texture;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.core.deferred.Controller;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.l.task.TaskMonitor;
import rs.lib.signal.Signal;
import rs.lib.thread.TimedDispatcher;

/**
 * Renders one stage on the renderer's own thread (the GL thread). Everything that makes the stage
 * live is here: renderFrame() runs one frame of the loop - the run queue, the due callbacks of the
 * thread controller, the deferred work, control validation, the transform update, freeing of
 * deleted textures, drawing, and onFrame.
 *
 * Stand-in: the drawing itself does not go through OpenGL ES, which does not run under
 * Robolectric. draw() walks the visible display tree in drawing order and counts what a GL
 * renderer would draw: the quads, and a draw call whenever the texture changes.
 */
public abstract class Renderer {
    public String name;
    public boolean debug;
    /**
     * Keep the pixel buffers of uploaded textures, so they can be uploaded again after the GL
     * context is lost.
     */
    public boolean keepPixelBuffers;
    /**
     * Work handed to the renderer's thread from any thread, run at the start of the next frame.
     */
    public final ConcurrentLinkedQueue<Runnable> runQueue = new ConcurrentLinkedQueue<>();
    public final Signal<Event> onFrame = new Signal<>();
    public final Signal<Event> onCreated = new Signal<>();
    /**
     * Dispatched when the GL context was lost and made again; textures are reloaded then.
     */
    public final Signal<Event> glContextEvent = new Signal<>();
    public TimedDispatcher threadController;
    public Stage stage;
    protected TextureManager textureManager;
    private boolean disposed;
    private int drawCount;
    private int quadCount;
    /**
     * Frames per second from the last two frames only, with no averaging: 20 ms between
     * renderFrame calls gives 1000 / 20 = 50.
     */
    private float fps;
    /**
     * -1 until the first frame, so that frame computes no fps.
     */
    private long lastFrameMs = -1;
    /**
     * Reused scratch list for draw(), emptied before and after each use, so it holds no display
     * objects between frames.
     */
    private final ArrayList<DisplayObject> drawList = new ArrayList<>();
    private final TaskMonitor taskMonitor = new TaskMonitor();
    private boolean paused;

    public Renderer(String name) {
        this.name = name;
    }

    /**
     * Builds the texture manager and the stage. Called once, on the renderer's thread, with the
     * controller that runs that thread's work.
     */
    protected void init(TimedDispatcher threadController) {
        this.threadController = threadController;
        this.textureManager = new TextureManager(this);
        this.stage = this.createStage();
        this.onCreated.dispatch(null);
    }

    protected abstract Stage createStage();

    public final TimedDispatcher getThreadController() {
        return this.threadController;
    }

    public final Controller getController() {
        return this.threadController;
    }

    public final TextureManager getTextureManager() {
        return this.textureManager;
    }

    /**
     * The tasks that run on this renderer's stage.
     */
    public final TaskMonitor getTaskMonitor() {
        return this.taskMonitor;
    }

    /**
     * True while the surface that shows this renderer is paused: nothing is drawn then.
     */
    public final boolean isPaused() {
        return this.paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isDisposed() {
        return this.disposed;
    }

    public Texture createTexture(String path, boolean isAssetsPath) {
        return this.textureManager.createTextureFromPath(path, isAssetsPath);
    }

    public Texture createTexture(Context context, int resourceId, int extraHeight) {
        return this.textureManager.createTextureFromResource(context, resourceId, extraHeight);
    }

    public final int getDrawCount() {
        return this.drawCount;
    }

    public final int getQuadCount() {
        return this.quadCount;
    }

    public final float getFps() {
        return this.fps;
    }

    public final double getTextureMemory() {
        return this.textureManager.memoryMb;
    }

    /**
     * The GL context was lost: every texture has to be uploaded again.
     */
    protected void contextRestored() {
        DebugLog.logDebug("Renderer.contextRestored(), name=" + this.name);
        this.textureManager.invalidateTextures();
        this.glContextEvent.dispatch(null);
    }

    public final void renderFrame() {
        if (this.disposed) return;
        this.threadController.checkThread();
        long now = System.currentTimeMillis();
        // If the clock did not move forward (the same millisecond, or set back), fps keeps its
        // previous value instead of dividing by zero or going negative.
        if (this.lastFrameMs != -1 && now > this.lastFrameMs) {
            this.fps = 1000.0F / (now - this.lastFrameMs);
        }
        this.lastFrameMs = now;

        // work queued from other threads, in order; work queued while this runs waits a frame
        int n = this.runQueue.size();
        for (int i = 0; i < n; i++) {
            Runnable r = this.runQueue.poll();
            if (r == null) break;
            r.run();
        }
        this.threadController.runDueCallbacks();
        this.threadController.getDeferrer().flush();
        // Queued work, callbacks or deferred work may have called dispose() on this thread, which
        // releases the stage at once, so the frame stops before touching it.
        if (this.disposed) return;
        // Controls are validated before transforms are updated, so this frame's layout is in place
        // before world values are computed, and both are settled before draw() runs.
        this.stage.getResourceManager().validate();
        this.stage.updateTransform();
        this.textureManager.flushDeletedTextures();
        this.draw();
        this.onFrame.dispatch(null);
    }

    /**
     * Stand-in for the GL drawing, see the class comment.
     */
    protected void draw() {
        this.drawList.clear();
        collect(this.stage);
        int quads = 0;
        int calls = 0;
        Texture lastTexture = null;
        // A draw call is counted for the first shape and again at each change of base texture, so
        // shapes sharing one base texture batch into one call: textures A, A, B, A give 4 quads
        // and 3 calls. Shapes with no texture count as a null texture and batch with each other.
        for (int i = 0; i < this.drawList.size(); i++) {
            // The cast holds because collect() adds only TexturedShape instances.
            TexturedShape shape = (TexturedShape) this.drawList.get(i);
            Texture texture = shape.getTexture() == null ? null : shape.getTexture().getBaseTexture();
            if (i == 0 || texture != lastTexture) calls++;
            lastTexture = texture;
            quads++;
        }
        this.drawList.clear();
        this.quadCount = quads;
        this.drawCount = calls;
    }

    private void collect(DisplayObjectContainer container) {
        ArrayList<DisplayObject> children = container.getChildren();
        for (int i = 0; i < children.size(); i++) {
            DisplayObject child = children.get(i);
            // An object that is hidden or fully transparent in the world is skipped together with
            // its whole subtree.
            if (!child.isWorldVisible() || child.getWorldAlpha() <= 0.0F) continue;
            if (child instanceof TexturedShape) this.drawList.add(child);
            // A textured shape that is also a container is listed before its children, which gives
            // parent-then-children drawing order.
            if (child instanceof DisplayObjectContainer) collect((DisplayObjectContainer) child);
        }
    }

    /**
     * The stage and the textures are released on the renderer's thread, then its controller stops.
     */
    public void dispose() {
        if (this.disposed) return;
        // Set at once, on the calling thread, so later renderFrame calls return without drawing.
        this.disposed = true;
        TimedDispatcher controller = this.threadController;
        // Without init() there is no controller, and the stage and texture manager were never
        // built, so there is nothing to release.
        if (controller == null) return;
        if (controller.isCurrentThread()) {
            release();
        } else {
            // The stage and textures belong to the renderer's thread, so release is queued there;
            // the lambda returns Unit because the queue takes a Kotlin function.
            controller.queueEvent(() -> {
                release();
                return Unit.INSTANCE;
            });
        }
    }

    private void release() {
        if (this.stage != null) {
            this.stage.dispose();
            this.stage = null;
        }
        this.textureManager.dispose();
        // The controller's pending work is cleared last, unless the controller is already
        // disposed.
        if (!this.threadController.isDisposed()) this.threadController.clear();
    }
}
