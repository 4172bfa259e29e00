/*
 * Shows a "Restore view" undo button over the landscape and slides it in and out as the landscape
 * transform changes. updateVisibility decides whether it shows from three inputs: a pending
 * transform on the owner's landscape window, a running hide timer, or the button being held down.
 * Even then it shows only in layout mode 0. When a transform settles while the button is shown, a
 * 10000 ms timer is restarted so the button lingers, and a stage landscape change ends that linger
 * early. Pressing the button resets the landscape to its default transform and clears the stored
 * transform for the current orientation.
 */
package yo.app.forecast.widget;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.animation.Animation2;
import rs.lib.animation.PropertyAnimator;
import rs.lib.calendar.Strings;
import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.texture.TexturedShape;
import yo.lib.gl.GlobalAssets;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;

import kotlin.Unit;

public class LandscapeUndoController {
    /**
     * Last result of updateVisibility. It is compared with each new result so the listener swaps
     * and slides happen only on a change, and it is read when a slide ends to set the final
     * visible state.
     */
    private boolean wasVisible;
    private SkinnedButton landscapeView;
    private AbstractHudScreen owner;
    /**
     * Created lazily by the first slideTo call, which places the button without animating.
     */
    private PropertyAnimator slideAnimator;
    /**
     * Created on the first transform that settles while the button is shown; while it runs,
     * updateVisibility keeps the button visible.
     */
    private Timer hideTimer;
    /**
     * Set by onPause so the next visibility change is applied at once, with no slide.
     */
    private boolean forceVisible;
    private final EventListener landscapeTransformListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onLandscapeTransformingChange((Event)o);
        }

        // wasVisible is read before updateVisibility runs, so the linger timer starts only when a
        // transform has just ended while the button was on screen. Stopping and then starting
        // restarts the 10000 ms count if it was already running.
        public void onLandscapeTransformingChange(Event e) {
            boolean need = LandscapeUndoController.this.owner.getLandscapeWindow().isTransformPending();
            if (!need && wasVisible) {
                if (hideTimer == null) {
                    hideTimer = new Timer(10000L, 1);
                    // The timer reports through landscapeChangeListener, which re-runs
                    // updateVisibility when the timer fires.
                    hideTimer.getEventDispatcher().add(landscapeChangeListener);
                }
                hideTimer.stop();
                hideTimer.start();
            }
            DebugLog.logDebug("onLandscapeTransformingChange, b=" + need);
            updateVisibility();
        }
    };
    /**
     * Assigned in the constructor and bound only to the hide timer's dispatcher.
     */
    private EventListener landscapeChangeListener;
    private final EventListener landscapeAnimListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onLandscapeAnim((Event)o);
        }

        // Fired on a locale change; restoreView is posted to the owner's thread controller, which
        // rewrites the label with the new locale's text.
        public void onLandscapeAnim(Event event) {
            LandscapeUndoController.this.owner.getThreadController().post(() -> this.runRestore());
        }

        private Unit runRestore() {
            restoreView();
            return null;
        }
    };
    private final EventListener tapListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onTap((Event)o);
        }

        // Holding the button down keeps it visible, so a return to the up state needs a fresh
        // visibility check.
        public void onTap(Event e) {
            if (LandscapeUndoController.this.landscapeView.getState() == SkinnedButton.STATE_UP) {
                LandscapeUndoController.this.updateVisibility();
            }
        }
    };
    private final EventListener resetListener = new EventListener() {

        // Animates the landscape view to its default transform, and does nothing at all if there
        // is none. It then clears the saved transform for the current orientation (1 for portrait,
        // 2 otherwise) and posts a task that invalidates and reapplies the landscape info. Last,
        // it stops the linger timer so updateVisibility can hide the button.
        public void onReset(Event e) {
            DebugLog.logDebug("action");
            Landscape landscape = LandscapeUndoController.this.owner.getHost().getView().hud.stage.getLandscape();
            LandscapeView view = landscape.getView();
            LandscapeTransform t = view.getDefaultTransform();
            if (view.getDefaultTransform() == null) {
                return;
            }
            view.animateTransform(t, 0.001f);
            int orientation = landscape.getStage().getPortrait().booleanValue() ? 1 : 2;
            LandscapeInfo info = landscape.info;
            info.getOrientationInfo(orientation).transform = null;
            SystemContext.getInstance().taskRunner.post(() -> reapplyInfo(info));
            if (LandscapeUndoController.this.hideTimer != null) {
                LandscapeUndoController.this.hideTimer.stop();
            }
            LandscapeUndoController.this.updateVisibility();
        }

        // Returns null because the posted lambda must yield Unit.
        private static Unit reapplyInfo(LandscapeInfo info) {
            info.invalidateAll();
            info.apply();
            return null;
        }

        @Override
        public void onEvent(Object o) {
            onReset((Event)o);
        }
    };
    /**
     * Attached to the stage's landscape-change signal only while the button is visible. On that
     * signal it stops the linger timer and re-checks visibility, so switching landscapes hides the
     * button before the timeout.
     */
    private EventListener landscapeListener;
    /**
     * Button x positions for the shown and hidden states. Both start at 0 and are set through
     * setShownX and setHiddenX.
     */
    private int shownX = 0;
    private int hiddenX = 0;
    /**
     * NaN until the first slide so that any first target differs, because NaN never equals a
     * float. It is reset to NaN on a forced update so the next slideTo is not skipped.
     */
    private float slideTarget = Float.NaN;

    public LandscapeUndoController(AbstractHudScreen owner) {
        this.landscapeChangeListener = (EventListener<Event>) e -> this.onLandscapeChange(e);
        this.landscapeListener = new EventListener() {
            @Override
            public void onEvent(Object o) {
                onHideTimeout((Event)o);
            }

            public void onHideTimeout(Event e) {
                if (LandscapeUndoController.this.hideTimer == null) {
                    return;
                }
                LandscapeUndoController.this.hideTimer.stop();
                LandscapeUndoController.this.updateVisibility();
            }
        };
        this.owner = owner;
        // Locale changes relabel the button, and transform changes on the landscape window drive
        // its visibility.
        Strings.onLocaleChange.add(this.landscapeAnimListener);
        owner.getLandscapeWindow().transformChanged.add(this.landscapeTransformListener);
        this.landscapeView = new SkinnedButton();
        this.landscapeView.enabled = true;
        this.landscapeView.init();
        this.landscapeView.setScrollHost(owner.getHudContainer());
        TexturedShape icon = new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("undo"));
        this.landscapeView.setLabelAlign(SkinnedButton.LEFT_ALIGN);
        this.landscapeView.setIcon(icon);
        this.landscapeView.pressDispatcher.add(this.resetListener);
        this.landscapeView.stateDispatcher.add(this.tapListener);
        this.landscapeView.getOrCreateLabel().setText(Strings.get("Restore view"));
        // wasVisible starts false, so this first check changes anything only if a transform is
        // already pending.
        this.updateVisibility();
    }

    /**
     * Unhooks each listener this class attaches to the button, the locale signal, the landscape
     * window, the stage and the timer, then discards the timer. The button itself is kept.
     */
    public void detach() {
        if (this.landscapeView != null) {
            this.landscapeView.pressDispatcher.remove(this.resetListener);
            this.landscapeView.stateDispatcher.remove(this.tapListener);
        }
        Strings.onLocaleChange.remove(this.landscapeAnimListener);
        this.owner.getLandscapeWindow().transformChanged.remove(this.landscapeTransformListener);
        YoStage stage = this.owner.getHost().getView().hud.stage;
        // The stage listener is attached only while the button is visible, hence the membership
        // check.
        if (stage.onLandscapeChange.contains(this.landscapeListener)) {
            stage.onLandscapeChange.remove(this.landscapeListener);
        }
        if (this.hideTimer != null) {
            this.hideTimer.getEventDispatcher().remove(this.landscapeChangeListener);
            if (this.hideTimer.isRunning()) {
                this.hideTimer.stop();
            }
            this.hideTimer = null;
        }
    }

    /**
     * Makes the next visibility change jump straight to its final state instead of sliding.
     */
    public void onPause() {
        this.forceVisible = true;
        this.updateVisibility();
    }

    private void restoreView() {
        this.getView().getLabel().setText(Strings.get("Restore view"));
        this.getView().invalidate();
    }

    /**
     * Example: no pending transform, a stopped timer and the button not down give false. A pending
     * transform in any layout mode other than 0 also gives false.
     */
    public void updateVisibility() {
        boolean visible;
        if (this.landscapeView == null) {
            return;
        }
        boolean landscapeTransforming = this.owner.getLandscapeWindow().isTransformPending();
        if (!landscapeTransforming && (this.hideTimer == null || !this.hideTimer.isRunning()) && this.landscapeView.getState() != SkinnedButton.STATE_DOWN) {
            visible = false;
        } else {
            visible = this.owner.getLayoutMode() == 0;
        }
        // Nothing below runs unless visibility flipped, so the owner invalidation, the stage
        // listener swap and the slide each happen once per change.
        if (this.wasVisible == visible) {
            return;
        }
        this.wasVisible = visible;
        this.owner.invalidate();
        YoStage stage = this.owner.getHost().getView().hud.stage;
        if (visible) {
            stage.onLandscapeChange.add(this.landscapeListener);
        } else {
            stage.onLandscapeChange.remove(this.landscapeListener);
        }
        // Forced path: sets visibility directly, clears the flag, and forgets the slide target so
        // a later slideTo to the same x still runs.
        if (this.forceVisible) {
            this.forceVisible = false;
            this.slideTarget = Float.NaN;
            this.landscapeView.setVisible(visible);
            return;
        }
        if (visible) {
            if (this.landscapeView.parent != null) {
                // Slides in only once parented.
                this.slideTo((float)this.shownX);
            }
        } else {
            // Hiding slides whether or not the button is parented; since wasVisible is now false,
            // the animation-end listener then makes the button invisible.
            this.slideTo((float)this.hiddenX);
        }
    }

    public boolean isVisibleNow() {
        return this.wasVisible;
    }

    /**
     * A repeated target is ignored. The first call only creates the 500 ms animator on "x" and
     * jumps the button to the target. Later calls retarget the animator, cancelling a running
     * slide before starting toward the new target.
     */
    private void slideTo(float target) {
        if (this.slideTarget == target) {
            return;
        }
        this.slideTarget = target;
        if (this.slideAnimator == null) {
            PropertyAnimator spriteAnimation = PropertyAnimator.ofFloat(this.landscapeView, "x", new float[0]);
            spriteAnimation.setDuration(500L);
            this.slideAnimator = spriteAnimation;
            this.landscapeView.setX(target);
            this.slideAnimator.addListener(new Animation2.AnimationListener() {

                @Override
                public void onAnimationStart(Animation2 animation) {
                    // Showing the button at the start makes a slide-out visible, and at the end
                    // visibility follows wasVisible, so the button hides after sliding out.
                    landscapeView.setVisible(true);
                }

                @Override
                public void onAnimationEnd(Animation2 animation) {
                    landscapeView.setVisible(LandscapeUndoController.this.wasVisible);
                }

                @Override
                public void onAnimationCancel(Animation2 animation) {
                }

                @Override
                public void onAnimationRepeat(Animation2 animation) {
                }
            });
            return;
        }
        this.slideAnimator.setFloatValues(new float[]{target});
        if (this.slideAnimator.isRunning()) {
            this.slideAnimator.cancel();
        }
        this.slideAnimator.start();
    }

    public SkinnedButton getView() {
        return this.landscapeView;
    }

    public void setShownX(int value) {
        if (this.shownX == value) {
            return;
        }
        this.shownX = value;
        // A new shown x applies now only while visible; setHiddenX is the hidden-side counterpart.
        if (this.wasVisible) {
            this.slideTo((float)value);
        }
    }

    public void setHiddenX(int value) {
        if (this.hiddenX == value) {
            return;
        }
        this.hiddenX = value;
        if (!this.wasVisible) {
            this.slideTo((float)value);
        }
    }

    /**
     * Called when the hide timer fires.
     */
    private void onLandscapeChange(Event e) {
        this.updateVisibility();
    }
}
