/*
 * Keeps one FontMetrics for each font name and size, created on first request; each FontMetrics
 * owns its glyph textures. It listens to the texture manager's changedSignal: any change disposes
 * every cached FontMetrics and dispatches controller, so that fields request metrics again and the
 * glyphs are rebuilt. dispose() detaches that listener before clearing the cache.
 */
package rs.lib.texture.text;

import java.util.HashMap;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.stage.text.Canvas2;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.Renderer;
import rs.lib.texture.TextureManager;

/**
 * Text drawing for the stage of a renderer: font metrics per text format, with glyph textures in
 * the renderer's texture manager. When the GL context is lost the glyphs are dropped and the
 * controller signal tells the text fields to lay out again.
 */
public class TextRenderer extends Canvas2 {
    private final Renderer renderer;
    private final HashMap<String, FontMetrics> metrics = new HashMap<>();
    private final Signal<Event> controller = new Signal<>();
    /**
     * Kept in a field so that the same listener object can be removed in dispose().
     */
    private final EventListener<Object> texturesListener = event -> onTexturesInvalidated();

    public TextRenderer(Renderer renderer) {
        this.renderer = renderer;
        renderer.getTextureManager().changedSignal.add(this.texturesListener);
    }

    /**
     * Dispatched when glyphs were rebuilt, so text using them must be laid out again.
     */
    public final Signal<Event> getController() {
        return this.controller;
    }

    public final TextureManager getTextureManager() {
        return this.renderer.getTextureManager();
    }

    public FontMetrics getMetrics(TextFormat format) {
        if (format == null) return null;
        // The key joins only the font name and size with '/', so formats that differ in anything
        // else share one FontMetrics.
        String key = format.getFontName() + "/" + format.getSize();
        FontMetrics m = this.metrics.get(key);
        if (m == null) {
            m = new FontMetrics(this.renderer.getTextureManager(), format);
            this.metrics.put(key, m);
        }
        return m;
    }

    private void onTexturesInvalidated() {
        clearMetrics();
        this.controller.dispatch(null);
    }

    private void clearMetrics() {
        for (FontMetrics m : this.metrics.values()) {
            m.dispose();
        }
        this.metrics.clear();
    }

    @Override
    public void dispose() {
        // Guards against a renderer whose texture manager was never built, as before init().
        if (this.renderer.getTextureManager() != null) {
            this.renderer.getTextureManager().changedSignal.remove(this.texturesListener);
        }
        clearMetrics();
        super.dispose();
    }
}
