/*
 * Wraps the EGL10 calls of one GL thread, in a fixed order. start gets the display, chooses a
 * config and makes a context. createSurface makes a window surface for a holder, binds it and
 * returns the GL to draw with. swap presents each frame. destroySurface frees the surface, and
 * finish frees the context and the display. The surface can be rebuilt for a new holder without
 * losing the context.
 */
package rs.lib.gl;

import android.opengl.GLDebugHelper;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL display, context and window surface of one GLThread. start() makes the context,
 * createSurface() the window surface for the holder, swap() shows a frame, finish() ends it all.
 */
class EglHelper {
    private final GLSurfaceView.EGLConfigChooser configChooser;
    private final GLSurfaceView.GLWrapper glWrapper;
    private final GLSurfaceView.EGLContextFactory contextFactory;
    private final GLSurfaceView.EGLWindowSurfaceFactory windowSurfaceFactory;
    private final int debugFlags;
    private EGL10 egl;
    private EGLDisplay display;
    private EGLSurface surface;
    private EGLContext context;
    /**
     * Kept by finish, so a later start reuses the same config.
     */
    EGLConfig eglConfig;

    EglHelper(GLSurfaceView.EGLConfigChooser configChooser, GLSurfaceView.GLWrapper glWrapper, GLSurfaceView.EGLContextFactory contextFactory, GLSurfaceView.EGLWindowSurfaceFactory windowSurfaceFactory, int debugFlags) {
        this.configChooser = configChooser;
        this.glWrapper = glWrapper;
        this.contextFactory = contextFactory;
        this.windowSurfaceFactory = windowSurfaceFactory;
        this.debugFlags = debugFlags;
    }

    /**
     * Each step runs only when its object is missing, so calling start again rebuilds only what is
     * gone.
     */
    void start() {
        if (this.egl == null) {
            this.egl = (EGL10) EGLContext.getEGL();
        }
        if (this.display == null) {
            this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (this.display == EGL10.EGL_NO_DISPLAY) throw new RuntimeException("eglGetDisplay failed");
            // The int[2] receives the EGL version numbers.
            if (!this.egl.eglInitialize(this.display, new int[2])) throw new RuntimeException("eglInitialize failed");
        }
        if (this.eglConfig == null) {
            this.eglConfig = this.configChooser.chooseConfig(this.egl, this.display);
        }
        if (this.context == null) {
            this.context = this.contextFactory.createContext(this.egl, this.display, this.eglConfig);
            if (this.context == null || this.context == EGL10.EGL_NO_CONTEXT) {
                // Cleared so that the next start tries again rather than keeping EGL_NO_CONTEXT.
                this.context = null;
                throw new RuntimeException("createContext failed, error=" + this.egl.eglGetError());
            }
        }
        // start leaves no surface, so createSurface must run before drawing.
        this.surface = null;
    }

    GL createSurface(SurfaceHolder holder) {
        // Any earlier surface, from the old holder, is released first.
        destroySurface();
        this.surface = this.windowSurfaceFactory.createWindowSurface(this.egl, this.display, this.eglConfig, holder);
        if (this.surface == null || this.surface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("createWindowSurface failed, error=" + this.egl.eglGetError());
        }
        if (!this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context)) {
            throw new RuntimeException("eglMakeCurrent failed, error=" + this.egl.eglGetError());
        }
        GL gl = this.context.getGL();
        if (this.glWrapper != null) {
            gl = this.glWrapper.wrap(gl);
        }
        if (this.debugFlags != 0) {
            // The debug wrapper is applied last, so it is the outermost layer around any custom
            // wrapper.
            gl = GLDebugHelper.wrap(gl, this.debugFlags, null);
        }
        return gl;
    }

    /**
     * A lost context is not an error here: the thread makes a new one on its next pass.
     */
    boolean swap() {
        this.egl.eglSwapBuffers(this.display, this.surface);
        // Any other error after the swap is ignored and returns true.
        return this.egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
    }

    void destroySurface() {
        if (this.surface != null && this.surface != EGL10.EGL_NO_SURFACE) {
            // The surface is unbound from the context before it is destroyed.
            this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.windowSurfaceFactory.destroySurface(this.egl, this.display, this.surface);
            this.surface = null;
        }
    }

    void finish() {
        if (this.context != null) {
            // The context is destroyed before the display is terminated, because destroying it
            // needs the display.
            this.contextFactory.destroyContext(this.egl, this.display, this.context);
            this.context = null;
        }
        if (this.display != null) {
            this.egl.eglTerminate(this.display);
            this.display = null;
        }
    }
}
