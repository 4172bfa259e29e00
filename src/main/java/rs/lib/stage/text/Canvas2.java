/*
 * Only tracks a disposed flag; a subclass that overrides dispose must call super for isDisposed to
 * report true.
 */
package rs.lib.stage.text;

/**
 * Text drawing context of a stage. This base draws nothing; a stage that shows text makes a
 * canvas that builds glyphs.
 */
public class Canvas2 {
    private boolean disposed;

    public void dispose() {
        this.disposed = true;
    }

    public final boolean isDisposed() {
        return this.disposed;
    }
}
