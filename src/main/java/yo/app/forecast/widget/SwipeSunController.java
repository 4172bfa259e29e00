/*
 * Moves a sun indicator along with a vertical pull gesture and starts a weather reload when the
 * pull is long enough. Move events offset the sun's y by the downward drag. They also fade, tint
 * and rotate it in proportion to the pull, measured in pixels divided by display density. On
 * release the offset returns to zero and the sun moves back; a pull of more than 60 at release
 * posts a weather load and an analytics event. getView creates the sun view, so it must run before
 * setSwipe or any gesture reaches this controller.
 */
package yo.app.forecast.widget;

import android.os.Bundle;
import android.util.DisplayMetrics;

import kotlin.Unit;
import rs.lib.AnalyticsEvents;
import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.animation.Animation2;
import rs.lib.animation.AnimationListener;
import rs.lib.animation.PropertyAnimator;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.texture.RsMotionEvent;
import rs.lib.util.FloatFormat;
import app.gesture.GestureController;

public class SwipeSunController {
    private AbstractHudScreen owner;
    private PropertyAnimator animator;
    private SunView sunView;
    /**
     * currentY holds the last applied x and targetY the last applied y. Both start at NaN, so the
     * first applyPosition always proceeds.
     */
    private float targetY = Float.NaN;
    private float currentY = Float.NaN;
    /**
     * Rest position of the sun, set through setSwipe.
     */
    private float swipeX = Float.NaN;
    private float swipeY = Float.NaN;
    /**
     * Downward drag offset in pixels, reset to 0 on release.
     */
    private float swipeOffset = Float.NaN;
    /**
     * Last pull in density-divided units, compared against 60 at release.
     */
    private float pullDistance = Float.NaN;
    /**
     * Detaches the per-frame listener once the return slide ends.
     */
    private Animation2.AnimationListener animEndListener = new AnimationListener() {
        @Override
        public void onAnimationEnd(Animation2 animation) {
            SwipeSunController.this.owner.getHost().getView().getStage().getOnFrameSignal().remove(scrollListener);
        }
    };
    private EventListener scrollListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onScroll((Event)o);
        }

        // Runs each frame during a slide. It recomputes the pull from how far the sun sits below
        // its rest y, divided by display density, so the fade and rotation follow the animation;
        // 90 px below the rest y at density 3 gives 30.
        public void onScroll(Event e) {
            float pull = Math.max(0.0f, sunView.getY() - swipeY) / owner.getHost().getContext().getResources().getDisplayMetrics().density;
            setPullAlpha(pull);
        }
    };
    /**
     * Only logs when the gesture starts.
     */
    private EventListener offsetListener = (EventListener<Event>) e -> SwipeSunController.onSwipeStart(e);
    private EventListener swipeEndListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onSwipeEnd((Event)o);
        }

        // Sets the offset to 0 and repositions, which slides the sun back when it is visible.
        // pullDistance still holds the last move's value, so a release beyond 60 triggers the
        // reload.
        public void onSwipeEnd(Event e) {
            DebugLog.logDebug("onVerticalSwipeEnd()");
            swipeOffset = 0.0f;
            applyPosition();
            if (pullDistance > 60.0f) {
                triggerRefresh();
            }
        }
    };
    private EventListener swipeMoveListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onSwipeMove((Event)o);
        }

        // The pull is the downward distance from the gesture's pending start point, clamped at 0
        // for upward moves. For example, 180 px at density 3 gives 60, which reaches the top of
        // the alpha range but not the reload threshold.
        public void onSwipeMove(Event e) {
            RsMotionEvent ev = (RsMotionEvent)e;
            Point2 swipeStart = SwipeSunController.this.getForecastPart().getPendingPoint();
            float value = Math.max(0.0f, ev.getY() - swipeStart.getY());
            DisplayMetrics metrics = owner.getHost().getContext().getResources().getDisplayMetrics();
            pullDistance = value / metrics.density;
            setPullAlpha(pullDistance);
            swipeOffset = value;
            applyPosition();
        }
    };

    public SwipeSunController(AbstractHudScreen owner) {
        this.owner = owner;
        GestureController g = this.getForecastPart();
        g.zoomStarted.add(this.offsetListener);
        g.touchMoved.add(this.swipeMoveListener);
        g.zoomEnded.add(this.swipeEndListener);
    }

    public void detach() {
        GestureController g = this.getForecastPart();
        g.zoomStarted.remove(this.offsetListener);
        g.touchMoved.remove(this.swipeMoveListener);
        g.zoomEnded.remove(this.swipeEndListener);
    }

    public void setSwipe(float x, float y) {
        if (this.swipeX == x && this.swipeY == y) {
            return;
        }
        this.swipeX = x;
        this.swipeY = y;
        this.applyPosition();
    }

    /**
     * Returns early if neither coordinate changed. While a touch move is pending, or while the sun
     * is fully transparent, the position is set directly. Otherwise y slides over 400 ms and the
     * per-frame listener is attached to keep the pull styling in step.
     */
    private void applyPosition() {
        float x = this.swipeX;
        float y = this.swipeY + this.swipeOffset;
        if (this.currentY == x && this.targetY == y) {
            return;
        }
        this.currentY = x;
        this.targetY = y;
        if (this.getForecastPart().isPendingTouchMove() || this.sunView.getAlpha() == 0.0f) {
            this.sunView.setX(this.currentY);
            this.sunView.setY(this.targetY);
            return;
        }
        if (this.animator == null) {
            PropertyAnimator spriteAnimator = PropertyAnimator.ofFloat(this.sunView, "y", new float[0]);
            spriteAnimator.setDuration(400L);
            this.animator = spriteAnimator;
            this.animator.addListener(this.animEndListener);
        }
        this.animator.setFloatValues(new float[]{y});
        if (this.animator.isRunning()) {
            this.animator.cancel();
        }
        this.animator.start();
        this.owner.getHost().getView().getStage().getOnFrameSignal().add(this.scrollListener);
    }

    /**
     * The pull is mapped from the 5..60 range to 0..1 for the view's alpha and to 0..0.7 for the
     * sun image. The image value becomes 1 past 60 and is then multiplied by the stage's "alpha"
     * parameter. Rotation is pull·π/60, so a pull of 30 gives π/2.
     */
    protected void setPullAlpha(float pull) {
        float alpha = FloatFormat.mapRange(pull, 5.0f, 60.0f, 0.0f, 1.0f);
        this.sunView.setAlpha(alpha);
        float a = FloatFormat.mapRange(pull, 5.0f, 60.0f, 0.0f, 0.7f);
        if (pull > 60.0f) {
            a = 1.0f;
        }
        float za = this.sunView.getStage().getResourceManager().getFloatParam("alpha");
        this.sunView.sunImage.setAlpha(a *= za);
        double rotation = (double)pull * Math.PI / 60.0;
        this.sunView.setRotation((float)rotation);
    }

    /**
     * Creates and initializes the sun view on the first call; later calls return the same view.
     */
    public Control getView() {
        if (this.sunView == null) {
            this.sunView = new SunView();
            this.sunView.init();
        }
        return this.sunView;
    }

    /**
     * Both the constructor and detach look up the gesture controller here, so both must reach the
     * same HUD.
     */
    private GestureController getForecastPart() {
        return this.owner.getHost().getView().hud.getGestureController();
    }

    private static void onSwipeStart(Event e) {
        DebugLog.logDebug("onVerticalSwipeStart()");
    }

    /**
     * Posted to the task runner; refreshWeather does nothing if the host is disposing by the time
     * it runs.
     */
    private void triggerRefresh() {
        SystemContext.getInstance().taskRunner.post(() -> this.refreshWeather());
    }

    private Unit refreshWeather() {
        if (owner.getHost().isDisposing()) {
            return null;
        }
        // Logs a custom analytics event named pull_update_weather before loading the weather.
        Bundle params = new Bundle();
        params.putString("name", "pull_update_weather");
        SystemContext.getInstance().firebaseAnalytics.logEvent(AnalyticsEvents.CUSTOM_EVENT, params);
        this.owner.getHost().loadWeather();
        return null;
    }

}
