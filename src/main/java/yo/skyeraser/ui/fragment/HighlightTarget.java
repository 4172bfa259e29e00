/*
 * Wraps a single view in two kinds of animation: an endless scale pulse kept in the pulse field,
 * and one-shot alpha fades built fresh on each call. The pulse dispatches its start signal itself,
 * just before starting. The fades dispatch start and complete from their animator listener. hide
 * resets the scale whatever state it finds, and a static helper fades any view out with no signals
 * at all.
 */
package yo.skyeraser.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * Animates one view: a pulse that draws the eye to it (show/hide), or fading it in and out
 * (animateIn/animateOut). onStartSignal and onFinishSignal frame each animation; hide() also
 * dispatches onFinishSignal.
 */
public class HighlightTarget {
    private static final long DURATION_MS = 300;

    public final Signal<Event> onStartSignal = new Signal<>();
    public final Signal<Event> onFinishSignal = new Signal<>();

    private final View view;
    private ObjectAnimator pulse;

    public HighlightTarget(View view) {
        this.view = view;
    }

    /** Pulses the view until hide(). */
    public void show() {
        // Stops a second show() from stacking another endless animator, so only one pulse is alive
        // at a time.
        if (pulse != null) return;
        pulse = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f));
        // One direction takes 600 ms (2 × 300); with REVERSE, a full grow-and-shrink cycle takes
        // 1.2 s.
        pulse.setDuration(DURATION_MS * 2);
        // INFINITE means the pulse never ends by itself; only hide() cancels it.
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        // Dispatched before start(), so listeners run before the first frame of the pulse.
        onStartSignal.dispatch(new Event("start"));
        pulse.start();
    }

    public void hide() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        // The scale is reset even when no pulse ran, because a cancelled animator leaves the view
        // at whatever scale it had reached mid-cycle.
        view.setScaleX(1f);
        view.setScaleY(1f);
        // Dispatched on every call, even without a prior show().
        onFinishSignal.dispatch(new Event("complete"));
    }

    /** Fades the view in, with its content. */
    public void animateIn(View content) {
        // Alpha is set to 0 before the view becomes visible, so it never shows for one frame at
        // full opacity.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        if (content != null) {
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(DURATION_MS).start();
        }
        fade(1f);
    }

    /** Fades the view out; it stays in place with alpha 0. */
    public void animateOut() {
        fade(0f);
    }

    private void fade(float alpha) {
        // With a single target value the animator starts from the view's current alpha, so a fade
        // that interrupts another continues from where that one stopped.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, alpha);
        animator.setDuration(DURATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                onStartSignal.dispatch(new Event("start"));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so complete fires whether the
                // fade ran out or was cut short.
                onFinishSignal.dispatch(new Event("complete"));
            }
        });
        animator.start();
    }

    /** Fades the view out and then takes it off the layout. */
    public static void fadeOut(View view) {
        // Alpha goes back to 1 once the view is GONE, so a later plain setVisibility(VISIBLE)
        // shows it opaque.
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> {
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
        }).start();
    }
}
