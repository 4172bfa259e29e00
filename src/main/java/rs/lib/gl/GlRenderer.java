/*
 * Connects GLSurfaceView's callbacks to the Renderer base class. Surface creation either
 * initializes the renderer or reports a restored context, the surface size goes to the stage, and
 * each frame is rendered and then reported to statsCallback. Once disposed, the surface callbacks
 * return early, and requestRender does nothing because the view reference has been dropped.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.display.Stage;
import rs.lib.texture.Platform;
import rs.lib.texture.Renderer;

/**
 * The renderer of a GLSurfaceView. Its GL thread becomes the renderer's thread when the surface is
 * first created; a later onSurfaceCreated means the GL context was lost and made again.
 */
public class GlRenderer extends Renderer implements GLSurfaceView.Renderer {
    private GLSurfaceView view;

    public GlRenderer(GLSurfaceView view, String name) {
        super(name);
        this.view = view;
    }

    @Override
    protected Stage createStage() {
        return new Platform(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A callback that arrives after dispose must not initialize the renderer again.
        if (this.isDisposed()) return;
        if (this.threadController == null) {
            this.init(new GLSurfaceViewThreadController(this.view));
        } else {
            this.contextRestored();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (this.isDisposed()) return;
        this.stage.setSize(width, height);
    }

    /**
     * Run after each frame, when set: the stats overlay reads the frame's figures there.
     */
    public Runnable statsCallback;

    @Override
    public void onDrawFrame(GL10 gl) {
        this.renderFrame();
        // Read once into a local, so another thread clearing the field between the check and the
        // call cannot cause a call on null.
        Runnable callback = this.statsCallback;
        if (callback != null) callback.run();
    }

    public void requestRender() {
        if (this.view != null) this.view.requestRender();
    }

    @Override
    public void dispose() {
        super.dispose();
        this.view = null;
    }
}
