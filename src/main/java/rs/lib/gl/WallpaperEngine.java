/*
 * Hosts the GLThread for a live wallpaper engine. setRenderer creates and starts the thread with
 * factories for an ES 2 context, a window surface and a fixed config. The engine's surface and
 * visibility callbacks are forwarded to the thread before the base class sees them. setRenderer
 * must be called once before any of those callbacks or any other method here, since they use
 * glThread without a null check; onDestroy stops the thread and waits for it to exit.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Live wallpaper engine that draws with OpenGL ES 2 on its own GLThread, the way GLSurfaceView
 * does for a view: the surface callbacks and visibility are passed on to the thread.
 */
public abstract class WallpaperEngine extends WallpaperService.Engine {
    private GLThread glThread;

    public WallpaperEngine(WallpaperService service) {
        // Engine is an inner class of WallpaperService, so its constructor needs the enclosing
        // service instance, which this qualified super call supplies.
        service.super();
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        // Only one GLThread per engine: a second call fails rather than replacing the running
        // thread.
        if (this.glThread != null) throw new IllegalStateException("setRenderer has already been called");
        this.glThread = new GLThread(renderer, new ConfigChooser(), null, new ContextFactory(), new WindowSurfaceFactory(), 0);
        this.glThread.start();
    }

    public void setRenderMode(int renderMode) {
        this.glThread.setRenderMode(renderMode);
    }

    public void requestRender() {
        this.glThread.requestRender();
    }

    public void queueEvent(Runnable r) {
        this.glThread.queueEvent(r);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // Visible maps to onResume and hidden maps to onPause, the same calls a GLSurfaceView
            // gets from its activity.
            this.glThread.onResume();
        } else {
            this.glThread.onPause();
        }
        super.onVisibilityChanged(visible);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        this.glThread.surfaceCreated(holder);
        super.onSurfaceCreated(holder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.glThread.onWindowResize(width, height);
        super.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        this.glThread.surfaceDestroyed();
        super.onSurfaceDestroyed(holder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.glThread != null) {
            // Blocks until the GL thread has exited. The field is then cleared, so a second
            // onDestroy does nothing.
            this.glThread.requestExitAndWait();
            this.glThread = null;
        }
    }

    /**
     * RGBA 8888 with no depth buffer and a 1-bit stencil, for OpenGL ES 2.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        private static final int EGL_OPENGL_ES2_BIT = 4;

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Key and value pairs ended by EGL_NONE. EGL treats these sizes as minimums, so a
            // returned config can have larger ones, and EGL_RENDERABLE_TYPE limits the match to
            // configs usable with ES 2.
            int[] attributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 1, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only the first matching config is requested. A failed call or zero matches throws
            // instead of handing null to GLThread.
            if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
                throw new IllegalArgumentException("No EGL config matches");
            }
            return configs[0];
        }
    }

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // The attribute list requests a client version 2 context, and EGL_NO_CONTEXT means it
            // shares objects with no other context.
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    private static class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            // A null attribute list creates the surface with EGL's defaults.
            return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }
    }
}
