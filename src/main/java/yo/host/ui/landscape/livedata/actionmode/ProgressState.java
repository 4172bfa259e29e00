/*
 * Immutable, so VISIBLE and HIDDEN can be shared instances. The shorter constructors chain to the
 * full one with text null and cancelable false, so e.g. new ProgressState(true, "Saving") can't be
 * cancelled.
 */
package yo.host.ui.landscape.livedata.actionmode;

/** The progress overlay: shown or hidden, its text and whether it can be cancelled. */
public class ProgressState {
    public static final ProgressState VISIBLE = new ProgressState(true);
    public static final ProgressState HIDDEN = new ProgressState(false);

    public final boolean visible;
    public final CharSequence text;
    public final boolean cancelable;

    public ProgressState(boolean visible) {
        this(visible, null, false);
    }

    public ProgressState(boolean visible, CharSequence text) {
        this(visible, text, false);
    }

    public ProgressState(boolean visible, CharSequence text, boolean cancelable) {
        this.visible = visible;
        this.text = text;
        this.cancelable = cancelable;
    }
}
