/*
 * Sets up a continuously rendering OpenGL ES 2.0 surface driven by a GlRenderer, and relays the
 * renderer's created event as its own onSurfaceCreated signal. dispose undoes that wiring and must
 * come last, since it leaves renderer null.
 */
package yo.skyeraser;

import android.content.Context;
import android.opengl.GLSurfaceView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GlRenderer;
import rs.lib.signal.Signal;

/**
 * The GL surface of the sky eraser's preview, on which the landscape is rendered with the edited
 * photo. onSurfaceCreated is dispatched once the renderer has its GL surface.
 */
public class PreviewGlView extends GLSurfaceView {
    public GlRenderer renderer;
    public final Signal<Event> onSurfaceCreated = new Signal<>();

    /**
     * Kept in a field so that dispose can remove this exact listener from the renderer.
     */
    private final EventListener<Event> createdListener = e -> onSurfaceCreated.dispatch(null);

    public PreviewGlView(Context context) {
        super(context);
        // The client version has to be set before setRenderer, and the config chooser likewise;
        // calling either later is rejected by GLSurfaceView.
        setEGLContextClientVersion(2);
        renderer = new GlRenderer(this, "skyEraserPreview");
        renderer.onCreated.add(createdListener);
        // Asks for 8 bits per RGBA channel, no depth buffer and a one-bit stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 1);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public void dispose() {
        renderer.onCreated.remove(createdListener);
        renderer.dispose();
        renderer = null;
        // Clearing the signal drops all outside subscribers, so no one is held or called after
        // disposal.
        onSurfaceCreated.clear();
    }
}
