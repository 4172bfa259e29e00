/*
 * Runs an OpenGL render loop on its own thread, driven by lifecycle calls made from other threads.
 * Those calls change flags under the ThreadManager monitor and notify it. renderLoop waits on that
 * monitor until a frame can be drawn or events are pending. It then creates the EGL surface as
 * needed, calls the renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame, and swaps.
 * Queued Runnables wait in eventQueue under the thread's own monitor and run on this thread. Exit
 * goes through the finished flag, after which the EGL surface is released.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

//CHECKSTYLE:OFF
public class GLThread extends Thread {

    /**
     * Set by requestExitAndWait and by threadExited. renderLoop returns once it sees this flag
     * under the lock, and surfaceDestroyed stops waiting.
     */
    public boolean finished;
    /**
     * Assigned in surfaceCreated before the lock is taken, and read by renderLoop when it builds
     * the window surface.
     */
    public SurfaceHolder surfaceHolder;
    private boolean paused;
    private boolean hasSurface;
    private boolean surfaceDestroyed;
    private boolean hasEglSurface;
    private boolean hasPendingEvents;
    private GLSurfaceView.Renderer renderer;
    private GLSurfaceView.EGLConfigChooser configChooser;
    private GLSurfaceView.GLWrapper eglConfigChooser;
    private GLSurfaceView.EGLContextFactory eglContextFactory;
    private GLSurfaceView.EGLWindowSurfaceFactory eglWindowSurfaceFactory;
    private int debugFlags;

    GLThread(GLSurfaceView.Renderer renderer, GLSurfaceView.EGLConfigChooser configChooser, GLSurfaceView.GLWrapper eglConfigChooser, GLSurfaceView.EGLContextFactory eglContextFactory, GLSurfaceView.EGLWindowSurfaceFactory eglWindowSurfaceFactory, int debugFlags) {
        this.finished = false;
        this.width = 0;
        this.height = 0;
        // The thread starts with a frame requested and in render mode 1, which keeps drawing
        // without any requestRender.
        this.renderRequested = true;
        this.renderMode = 1;
        this.renderer = renderer;
        this.configChooser = configChooser;
        this.eglConfigChooser = eglConfigChooser;
        this.eglContextFactory = eglContextFactory;
        this.eglWindowSurfaceFactory = eglWindowSurfaceFactory;
        this.debugFlags = debugFlags;
    }

    @Override
    public void run() {
        this.setName("GLThread " + this.getId());

        try {
            renderLoop();
        } catch (InterruptedException e) {
            // interruption simply ends the thread
        } finally {
            // However renderLoop ended, threadExited marks the thread finished, drops its renderer
            // ownership and wakes any caller blocked in surfaceDestroyed.
            lock.threadExited(this);
        }

        renderer = null;
    }

    /**
     * Acts only while an EGL surface exists, so repeat calls from the wait loop and from the
     * finally block do nothing more. Releasing ownership lets acquireRenderer succeed for the next
     * surface.
     */
    private void releaseEgl() {
        if (hasEglSurface) {
            hasEglSurface = false;
            eglHelper.destroySurface();
            lock.releaseRenderer(this);
        }

    }

    private void renderLoop() throws InterruptedException {
        // The helper is built on this thread from the factories and debug flags given to the
        // constructor.
        this.eglHelper = new EglHelper(this.configChooser, this.eglConfigChooser, this.eglContextFactory, this.eglWindowSurfaceFactory, this.debugFlags);
        GL10 gl = null;
        // Both flags start true, so the first drawn frame calls onSurfaceCreated and
        // onSurfaceChanged.
        boolean createRenderer = true;
        boolean sizeChanged = true;

        try {
            mainLoop:
            while (!shouldExit()) {
                boolean createEglSurface;
                boolean createSurface;
                boolean hasEvents;
                int w;
                int h;
                synchronized (lock) {
                    createEglSurface = false;
                    while (true) {
                        boolean pausing = this.paused;
                        if (!this.hasSurface) {
                            // The EGL surface is released once per lost surface. surfaceDestroyed
                            // is then set and announced so that a caller blocked in
                            // surfaceDestroyed() can return.
                            if (!this.surfaceDestroyed) {
                                this.releaseEgl();
                                this.surfaceDestroyed = true;
                                this.lock.notifyAll();
                            }
                        } else if (!this.hasEglSurface && this.lock.acquireRenderer(this)) {
                            this.hasEglSurface = true;
                            this.eglHelper.start();
                            this.renderRequested = true;
                            createEglSurface = true;
                        }

                        if (this.finished) {
                            // Returning here still runs renderLoop's finally block, which releases
                            // EGL under the lock.
                            return;
                        }

                        // Pending events win over every wait condition, so queued Runnables run
                        // even while paused or without a surface. w and h are zeroed because no
                        // frame is drawn.
                        if (this.hasPendingEvents) {
                            this.hasPendingEvents = false;
                            hasEvents = true;
                            createSurface = false;
                            w = 0;
                            h = 0;
                            break;
                        }

                        // wait until a frame can and should be drawn (render mode 1 draws continuously)
                        if (this.paused || !this.hasSurface || !this.hasEglSurface || this.width <= 0 || this.height <= 0 || !this.renderRequested && this.renderMode != 1) {
                            // Every lifecycle method notifies the lock, and an interrupt here ends
                            // renderLoop and is caught in run. Example: in mode 0 after a frame,
                            // renderRequested is false, so the loop sleeps until requestRender or
                            // onResume sets it.
                            this.lock.wait();
                            continue;
                        }

                        // The size is copied while the lock is held so that drawing uses one
                        // consistent width and height. Clearing sizeDirty and renderRequested
                        // marks this request as served.
                        createSurface = this.sizeDirty;
                        w = this.width;
                        h = this.height;
                        this.sizeDirty = false;
                        this.renderRequested = false;
                        hasEvents = false;
                        // A surface that returned after being destroyed needs a new window
                        // surface. Clearing the flag re-arms the release at the top of the loop.
                        if (this.hasSurface && this.surfaceDestroyed) {
                            this.surfaceDestroyed = false;
                            this.lock.notifyAll();
                            createSurface = true;
                        }
                        break;
                    }
                }

                if (hasEvents) {
                    // drain the queued events, then go back to waiting
                    do {
                        // Events are taken one at a time outside the lock, in FIFO order. An empty
                        // queue sends control back to the wait loop, while finished being set ends
                        // the loop through the finally block.
                        Runnable r = this.takeEvent();
                        if (r == null) {
                            continue mainLoop;
                        }

                        r.run();
                    } while (!this.shouldExit());
                    return;
                }

                // A fresh EGL surface means the renderer must be recreated and a window surface
                // built on it.
                if (createEglSurface) {
                    createRenderer = true;
                    createSurface = true;
                }

                if (createSurface) {
                    // The GL interface comes from the window surface on surfaceHolder. sizeChanged
                    // makes onSurfaceChanged follow with the size captured under the lock.
                    gl = (GL10) this.eglHelper.createSurface(this.surfaceHolder);
                    sizeChanged = true;
                }

                // Each callback is skipped while renderer is null, and its flag stays set until a
                // renderer is present.
                if (createRenderer && this.renderer != null) {
                    this.renderer.onSurfaceCreated(gl, this.eglHelper.eglConfig);
                    createRenderer = false;
                }

                if (sizeChanged && this.renderer != null) {
                    this.renderer.onSurfaceChanged(gl, w, h);
                    sizeChanged = false;
                }

                if (w > 0 && h > 0) {
                    if (this.renderer != null) {
                        this.renderer.onDrawFrame(gl);
                    }

                    this.eglHelper.swap();
                    // Sleeping 10 ms after each swap holds continuous mode below 100 frames per
                    // second.
                    Thread.sleep(10L);
                }
            }
        } finally {
            // Runs on every exit path, interrupts included. The surface is released and the helper
            // finished while the lock is held, so lifecycle calls see consistent flags.
            synchronized (lock) {
                this.releaseEgl();
                this.eglHelper.finish();
            }
        }
    }

    private boolean shouldExit() {
        synchronized (lock) {
            return this.finished;
        }
    }

    public void setRenderMode(int renderMode) {
        // Only 0 (draw on request) and 1 (continuous) are accepted. Only switching to 1 notifies,
        // because that can end a wait, while 0 can only add waiting.
        if (!(0 <= renderMode && renderMode <= 1)) {
            throw new IllegalArgumentException("renderMode");
        } else {
            synchronized (lock) {
                this.renderMode = renderMode;
                if (renderMode == 1) {
                    this.lock.notifyAll();
                }
            }
        }
    }

    public int getRenderMode() {
        synchronized (lock) {
            return this.renderMode;
        }
    }

    public void requestRender() {
        synchronized (lock) {
            this.renderRequested = true;
            this.lock.notifyAll();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        synchronized (lock) {
            this.hasSurface = true;
            this.lock.notifyAll();
        }
    }

    /**
     * Blocks the caller until renderLoop has released the EGL surface and set surfaceDestroyed, or
     * until the thread is dead or finished. An interrupt is re-flagged instead of ending the wait.
     */
    public void surfaceDestroyed() {
        synchronized (lock) {
            this.hasSurface = false;
            this.lock.notifyAll();

            while (!this.surfaceDestroyed && this.isAlive() && !this.finished) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    currentThread().interrupt();
                }
            }
        }
    }

    public void onPause() {
        synchronized (lock) {
            this.paused = true;
            this.lock.notifyAll();
        }
    }

    /**
     * Resuming requests a frame, so the view is redrawn even in mode 0.
     */
    public void onResume() {
        synchronized (lock) {
            this.paused = false;
            this.renderRequested = true;
            this.lock.notifyAll();
        }
    }

    /**
     * sizeDirty makes the next frame rebuild the window surface and call onSurfaceChanged. A width
     * or height of 0 or less keeps the loop waiting.
     */
    public void onWindowResize(int w, int h) {
        synchronized (lock) {
            this.width = w;
            this.height = h;
            this.sizeDirty = true;
            this.lock.notifyAll();
        }
    }

    /**
     * join blocks until run returns, so this must be called from another thread. An interrupt
     * while joining is re-flagged, and the method returns early.
     */
    public void requestExitAndWait() {
        synchronized (lock) {
            this.finished = true;
            this.lock.notifyAll();
        }

        try {
            this.join();
        } catch (InterruptedException e) {
            currentThread().interrupt();
        }

    }

    public void queueEvent(Runnable r) {
        boolean pause = false;
        // The queue is guarded by this object's monitor and the flag by lock, taken in that order.
        // takeEvent uses only this monitor, so the render thread never holds both.
        synchronized (this) {
            pause = this.paused;
            this.eventQueue.add(r);
            synchronized (lock) {
                this.hasPendingEvents = true;
                this.lock.notifyAll();
            }
        }
    }

    private Runnable takeEvent() {
        Runnable event;
        synchronized (this) {
            if (this.eventQueue.size() > 0) {
                event = this.eventQueue.remove(0);
            } else {
                event = null;
            }
        }
        return event;
    }

    /**
     * Each GLThread has its own ThreadManager. Every state flag is read and written under it, and
     * all wait and notify calls use it.
     */
    private final GLThread.ThreadManager lock = new GLThread.ThreadManager();
    private GLThread ownerThread;
    private EglHelper eglHelper;
    private boolean sizeDirty = true;
    /**
     * Guarded by the GLThread's own monitor, not by lock.
     */
    private ArrayList<Runnable> eventQueue = new ArrayList<>();
    private int width;
    private int height;
    private boolean renderRequested;
    private int renderMode;

    /**
     * Records in ownerThread which GLThread holds the renderer. Its synchronized methods share the
     * monitor that the lock field waits on.
     */
    private class ThreadManager {
        public synchronized void threadExited(GLThread thread) {
            thread.finished = true;
            if (ownerThread == thread) {
                ownerThread = null;
            }

            this.notifyAll();
        }

        public synchronized boolean acquireRenderer(GLThread thread) {
            boolean acquired = false;
            // A request is refused only when another thread owns the renderer; a repeat request by
            // the owner succeeds.
            if (ownerThread != thread && ownerThread != null) {
                ;
            } else {
                ownerThread = thread;
                notifyAll();
                acquired = true;
            }
            return acquired;
        }

        public synchronized void releaseRenderer(GLThread thread) {
            if (ownerThread == thread) {
                ownerThread = null;
            }

            notifyAll();
        }
    }
}
