/*
 * Turns touch events from the app's surface view into three kinds of action: moving the shown
 * moment in time, panning and zooming the landscape view, and redraw or stop requests.
 * touchListener feeds each event to Android's scale and gesture detectors, then hands it by action
 * to onTouchDown, onTouchMove, onTouchUp and the pointer handlers. Those handlers keep per-touch
 * state in fields such as downPoint and the two scroll flags. Work that reads or changes the
 * model, the landscape or the signals is posted as lambdas to the app's thread controller.
 * Detectors, the fling tracker and the double-tap timer exist only once attach's posted doAttach
 * has run, which is also when touch events start arriving.
 */
package app.gesture;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.gl.display.HitTester;
import rs.lib.signal.Signal;
import rs.lib.texture.Renderer;
import rs.lib.core.display.InteractionManager;
import rs.lib.texture.RsMotionEvent;
import rs.lib.touch.FlingTracker;
import rs.lib.util.Utils;

import yo.app.AppCore;
import yo.app.model.LocationHolder;
import yo.host.options.DebugOptions;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;

public class GestureController {
    private final GestureDetector.SimpleOnGestureListener simpleGestureListener;
    /**
     * Registered on the surface view in doAttach and removed in doDispose; the disposed check
     * drops events that arrive between dispose and the posted removal.
     */
    private EventListener touchListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleTouchEvent((Event) event);
        }

        public void handleTouchEvent(Event e) {
            if (disposed) return;
            RsMotionEvent touchEvent = (RsMotionEvent) e;

            MotionEvent ev = touchEvent.getMotionEvent();
            int action = -1;

            // If masking throws, the event text and exception are logged and action stays -1, so
            // the switch falls to default and no handler runs, though both detectors still see the
            // event.
            try {
                action = MotionEventCompat.getActionMasked(ev);
            } catch (IllegalArgumentException e2) {
                Crashlytics.setString("e", ev.toString());
                Crashlytics.flush();
                Crashlytics.logException(e2);
            }
            // The detectors run before the per-action handlers, so onScroll and the scale
            // callbacks can call clearTouch and set panActive or scaleActive before onTouchMove
            // reads that state for the same event.
            scaleDetector.onTouchEvent(ev);
            gestureDetector.onTouchEvent(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(ev);
                    return;
                case MotionEvent.ACTION_MOVE:
                    onTouchMove(ev);
                    return;
                case MotionEvent.ACTION_UP:
                    onTouchUp(ev);
                    return;
                case MotionEvent.ACTION_POINTER_DOWN:
                    onSecondPointerDown(ev);
                    return;
                case MotionEvent.ACTION_POINTER_UP:
                    onSecondPointerUp(ev);
                    return;
                case MotionEvent.ACTION_CANCEL:
                    onTouchCancel(ev);
                    return;
                default:
                    return;
            }
        }
    };
    private ScaleGestureDetector scaleDetector;
    /**
     * Read through getPendingPoint and isPendingTouchMove, and written only inside lambdas posted
     * to the thread controller, so it is kept on that thread.
     */
    private GestureController.GestureState state;
    private FlingTracker pointerTracker;
    private EventListener pointerListener;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private GestureDetector gestureDetector;
    private AppCore app;
    private Stage input;
    private AppSurfaceView surfaceView;
    /**
     * Cleared at every first-finger down; while true, the move, up, second-pointer and cancel
     * handlers, scrollNow and scheduleStop do nothing.
     */
    private boolean inputBlocked;
    /**
     * Restarted at every first-finger down, so a down that finds it still running is taken as the
     * second tap of a double tap.
     */
    private Timer doubleTapTimer;
    private EventListener doubleTapListener;
    private boolean attached;
    private boolean disposed;
    private boolean touchDown;
    /**
     * Position of the active pointer for the current touch; during a horizontal drag its x follows
     * the finger, so each scroll step gets only the change since the last move.
     */
    private Point2 downPoint;
    private int activePointerId;
    private boolean singleTouch;
    /**
     * Set at most one of these per touch, once the finger passes the touch slop; onTouchUp and
     * clearTouch reset both.
     */
    private boolean horizontalScroll;
    private boolean verticalScroll;
    /**
     * panActive and scaleActive are combined by notifyTransformState into transformPending, so a
     * gesture that both pans and pinches counts as one transform.
     */
    private boolean panActive;
    private boolean scaleActive;
    public boolean enabled;
    private boolean transformPending;
    /**
     * Result of the last press's hit test; while non-null, touch signals, touch-end handling and
     * stopScroll are suppressed.
     */
    private DisplayObjectContainer hitTarget;
    private boolean tapPending;
    private boolean skipNextTap;
    public Signal panStarted;
    public Signal panEnded;
    public Signal zoomStarted;
    public Signal touchMoved;
    public Signal zoomEnded;
    public Signal transformChanged;

    public GestureController(AppCore app, Stage input) {
        this.state = new GestureController.GestureState();
        this.inputBlocked = false;
        this.touchDown = false;
        this.horizontalScroll = false;
        this.verticalScroll = false;
        this.panActive = false;
        this.scaleActive = false;
        this.transformPending = false;
        this.tapPending = false;
        this.skipNextTap = false;
        // Inertia events from the fling tracker go through scheduleScroll, so a horizontal fling
        // keeps moving time after the finger lifts.
        this.pointerListener = (EventListener<Event>) (Event e) -> {
            this.onPointerEvent(e);
        };
        this.simpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // A scroll with more than one finger turns pan mode on, and panActive stays set until
            // the next up, so the pan continues with one finger. Once a one-finger drag has been
            // classified, panning is refused. Otherwise the one-finger state is cleared and the
            // pan is posted. The distances are negated because the detector reports previous minus
            // current position: a finger moving 12 px right gives distanceX -12 and a pan of +12.
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean horizontal;
                if (e2.getPointerCount() > 1 && !GestureController.this.panActive) {
                    GestureController.this.setPanActive(true);
                }

                if (!GestureController.this.panActive) {
                    horizontal = false;
                    return horizontal;
                } else if (GestureController.this.verticalScroll || GestureController.this.horizontalScroll) {
                    horizontal = false;
                    return horizontal;
                } else {
                    if (GestureController.this.downPoint != null) {
                        GestureController.this.clearTouch();
                    }

                    if (!GestureController.this.panActive) {
                        GestureController.this.setPanActive(true);
                    }

                    GestureController.this.app.getThreadController().post(() -> this.deferPan(distanceX, distanceY));
                    return true;
                }
            }

            // Returns null in place of Unit so it can serve as the posted Kotlin function body.
            private Unit deferPan(float distanceX, float distanceY) {
                GestureController.this.applyPan(-distanceX, -distanceY);
                return null;
            }
        };
        this.scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            public float scaleThreshold;

            // Every scale step is clamped before zooming, so one event changes the zoom by at most
            // ten percent either way.
            public boolean onScale(ScaleGestureDetector detector) {
                this.clampScaleFactor(detector);
                this.notifyScale(detector);
                return true;
            }

            // The first factor is applied right away, and scaleActive marks a transform as in
            // progress.
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                float scale = this.clampScaleFactor(detector);
                this.scaleThreshold = DeviceConfig.touchSlop * 2;
                DebugLog.logDebug("gesture.onScaleBegin(), scale=" + scale);
                GestureController.this.setScaleActive(true);
                this.notifyScale(detector);
                return true;
            }

            // The last zoom is posted before scaleActive is cleared, and clearing it is what leads
            // setTransformPending to store the transform.
            public void onScaleEnd(ScaleGestureDetector detector) {
                float scale = this.clampScaleFactor(detector);
                this.notifyScale(detector);
                GestureController.this.setScaleActive(false);
                DebugLog.logDebug("gesture.onScaleEnd(), scale=" + scale);
            }

            // Pinch zoom is ignored while a one-finger time or vertical drag is classified;
            // otherwise it drops the one-finger state and zooms around the detector's focus point.
            private void notifyScale(ScaleGestureDetector detector) {
                if (!GestureController.this.verticalScroll && !GestureController.this.horizontalScroll) {
                    if (GestureController.this.downPoint != null) {
                        GestureController.this.clearTouch();
                    }

                    float scale = this.clampScaleFactor(detector);
                    float x = detector.getFocusX();
                    float y = detector.getFocusY();
                    GestureController.this.app.getThreadController().post(() -> this.deferZoom(scale, x, y));
                }

            }

            private Unit deferZoom(float scale, float x, float y) {
                GestureController.this.applyZoom(scale, x, y);
                return null;
            }

            // Clamps the detector's factor to between 0.9 and 1.1: a factor of 1.25 becomes 1.1,
            // 0.8 becomes 0.9, and 1.03 passes unchanged.
            private float clampScaleFactor(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                if (scale < 0.9F) {
                    scale = 0.9F;
                } else if (scale > 1.1F) {
                    scale = 1.1F;
                }

                return scale;
            }
        };
        // Runs when the double-tap timer fires. A set skipNextTap consumes one firing with no
        // effect; otherwise a redraw is scheduled, but only if the finger is already up.
        this.doubleTapListener = new EventListener() {
            @Override
            public void onEvent(Object event) {
                handleTapTimeout((Event) event);
            }

            public void handleTapTimeout(Event e) {
                if (GestureController.this.skipNextTap) {
                    GestureController.this.skipNextTap = false;
                } else {
                    if (!GestureController.this.touchDown) {
                        GestureController.this.scheduleRedraw();
                    }

                }
            }
        };
        this.panStarted = new Signal();
        this.panEnded = new Signal();
        this.zoomStarted = new Signal();
        this.touchMoved = new Signal();
        this.zoomEnded = new Signal();
        this.transformChanged = new Signal();
        this.enabled = true;
        this.app = app;
        this.input = input;
    }

    /**
     * The work is posted to the system task runner; doAttach does nothing if dispose already ran.
     */
    public void attach() {
        SystemContext.getInstance().taskRunner.post(() -> this.attachNow());
    }

    private Unit attachNow() {
        this.doAttach();
        return null;
    }

    private void doAttach() {
        if (!this.disposed) {
            this.attached = true;
            this.gestureDetector = new GestureDetector(this.app.getContext(), this.simpleGestureListener);
            this.scaleDetector = new ScaleGestureDetector(this.app.getContext(), this.scaleListener);
            // On API 19 and later, quick scale (double tap then drag) is turned off unless the
            // debug flag enables it, so a double tap followed by a drag does not zoom through the
            // detector.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !DebugFlags.quickScaleEnabled) {
                this.scaleDetector.setQuickScaleEnabled(false);
            }

            this.surfaceView = this.app.getView().surfaceView;
            this.surfaceView.touchEvents.add(this.touchListener);
            this.pointerTracker = new FlingTracker();
            this.pointerTracker.eventDispatcher.add(this.pointerListener);
            // One-shot timer lasting the platform's double-tap timeout.
            this.doubleTapTimer = new Timer(ViewConfiguration.getDoubleTapTimeout(), 1);
            this.doubleTapTimer.getEventDispatcher().add(this.doubleTapListener);
        }
    }

    /**
     * disposed is set first so touchListener stops at once. It throws if the app or its view is
     * missing. The detectors are dropped right away, while the rest of the teardown is posted to
     * the task runner.
     */
    public void dispose() {
        this.disposed = true;
        if (this.app == null) {
            throw new RuntimeException("myApp is null");
        } else if (this.app.getView() == null) {
            throw new RuntimeException("myApp.getView() is null");
        } else {
            this.gestureDetector = null;
            this.scaleDetector = null;
            SystemContext.getInstance().taskRunner.post(() -> this.disposeNow());
        }
    }

    private Unit disposeNow() {
        this.doDispose();
        return null;
    }

    /**
     * Teardown applies only if doAttach ran; before that the timer, tracker and surface view
     * fields are still null.
     */
    private void doDispose() {
        if (this.attached) {
            this.doubleTapTimer.stop();
            this.doubleTapTimer = null;
            this.surfaceView.touchEvents.remove(this.touchListener);
            this.pointerTracker.eventDispatcher.remove(this.pointerListener);
            this.pointerTracker.dispose();
            this.pointerTracker = null;
        }
    }

    public void reset() {
        SystemContext.getInstance().taskRunner.post(() -> this.resetNow());
    }

    private Unit resetNow() {
        this.resetTouch();
        return null;
    }

    /**
     * Stops any running fling; the tracker is null before attach and after disposal.
     */
    private void resetTouch() {
        if (this.pointerTracker != null) {
            this.pointerTracker.stopInertia();
        }
    }

    /**
     * The inertia delta is treated as a pixel distance, the same as a finger step in handleMove.
     */
    private void onPointerEvent(Event event) {
        FlingTracker.InertiaEvent e = (FlingTracker.InertiaEvent) event;
        this.scheduleScroll(e.delta);
    }

    /**
     * On ACTION_DOWN the action index is that of the only pointer, and pointer 0 becomes the
     * active one; any fling still running is stopped so the new touch takes over.
     */
    private void onTouchDown(MotionEvent e) {
        this.touchDown = true;
        this.inputBlocked = false;
        int index = MotionEventCompat.getActionIndex(e);
        float x = e.getX(index);
        float y = e.getY(index);
        this.activePointerId = e.getPointerId(0);
        this.downPoint = new Point2(x, y);
        this.pointerTracker.stopInertia();
        // A second tap while the double-tap timer is still running starts a pending tap
        if (!this.tapPending && !this.horizontalScroll && !this.verticalScroll) {
            this.tapPending = this.doubleTapTimer.isRunning();
        } else {
            // The next timer firing will be skipped, so no redraw follows this down.
            this.skipNextTap = true;
            this.tapPending = false;
        }

        this.pointerTracker.touchDown(e);
        // Both branches restart the timer; a pending second tap also stops inertia again.
        if (this.tapPending) {
            this.resetTouch();
            this.doubleTapTimer.cancel();
            this.doubleTapTimer.start();
        } else {
            this.doubleTapTimer.cancel();
            this.doubleTapTimer.start();
        }

        // The hit test needs the renderer and HUD stage, so it runs on the thread controller.
        this.app.getThreadController().post(() -> this.onPressAt(x, y));
    }

    /**
     * Sets the press point used by getPendingPoint, or clears it when the press lands on a HUD
     * control.
     */
    private Unit onPressAt(float x, float y) {
        onPanIgnored(x, y);
        this.hitTarget = ((InteractionManager) this.input.getRenderer()).hitTest(x, y);
        YoStage stage = this.app.getView().hud.stage;
        // A press on a hit target that is not a valid landscape hit (a HUD control) blocks input
        // for the rest of this touch, and the pending point is cleared. The block is set later through the task runner, so a few events may
        // arrive before it takes effect. It is also skipped when the app is disposing.
        if (this.hitTarget != null && !HitTester.instance.isValidHit(stage, this.hitTarget)) {
            this.state.point = null;
            SystemContext.getInstance().taskRunner.post(() -> this.blockInput());
        } else {
            this.state.point = new Point2(x, y);
        }

        return null;
    }

    /**
     * Does nothing while the app is disposing; otherwise it blocks input until the next
     * first-finger down.
     */
    private Unit blockInput() {
        if (this.app.isDisposing()) {
            return null;
        } else {
            this.inputBlocked = true;
            return null;
        }
    }

    /**
     * Moves are ignored while input is blocked or during a second tap, so a double tap followed by
     * a drag does not scroll time.
     */
    private void onTouchMove(MotionEvent e) {
        if (!this.inputBlocked && !this.tapPending) {
            // findPointerIndex gives -1 once the active pointer is no longer in the event.
            int index = e.findPointerIndex(this.activePointerId);
            if (index != -1) {
                if (index >= e.getPointerCount()) {
                    DebugLog.failWithMessage("unexpected pointer index, index=" + index + ", pointerCount=" + e.getPointerCount() + ", myActivePointerId=" + this.activePointerId);
                } else {
                    float x;
                    float y;
                    try {
                        x = e.getX(index);
                        y = e.getY(index);
                    } catch (Exception ex) {
                        if (DebugFlags.pointerDebug) {
                            throw new RuntimeException("2, unexpected pointer index, index=" + index + ", pointerCount=" + e.getPointerCount() + ", e2...\n" + Utils.stackTraceToString(ex));
                        }

                        return;
                    }

                    // Only a move with exactly one pointer whose id is 0 counts. If the first
                    // finger lifts while a second stays (id 1), its moves are ignored.
                    this.singleTouch = e.getPointerCount() == 1 && e.getPointerId(0) == 0;
                    if (this.singleTouch) {
                        this.handleMove(e, x, y);
                    }

                }
            }
        }
    }

    private void handleMove(MotionEvent e, float x, float y) {
        boolean notifyHorizontalShift = false;
        boolean notifyVerticalShift = false;
        if (this.downPoint != null && !this.horizontalScroll && !this.verticalScroll) {
            float dx = x - this.downPoint.getX();
            float dy = y - this.downPoint.getY();
            double pointDist = Math.sqrt(dx * dx + dy * dy);
            // Past the touch slop, a mostly downward move is vertical, anything else horizontal
            if (pointDist > DeviceConfig.touchSlop) {
                // A move counts as vertical when |dy| >= |dx| and dy >= 0. For example, dx 3 and
                // dy 20 gives vertical, dx 3 and dy -20 gives horizontal, and dx -5 and dy -30
                // also gives horizontal.
                if (!(Math.abs(dx) > Math.abs(dy)) && !(dy < 0.0F)) {
                    this.verticalScroll = true;
                } else {
                    this.horizontalScroll = true;
                }
            }

            if (this.horizontalScroll || this.verticalScroll) {
                notifyVerticalShift = this.verticalScroll;
                notifyHorizontalShift = this.horizontalScroll;
                // Once the drag is classified the timer is stopped, so the next down is not read
                // as a second tap.
                this.doubleTapTimer.stop();
            }
        }

        // Each step scrolls by the x change since the last step. A down at 100 followed by moves
        // to 130 and 125 scrolls +30 then -5, and the first step covers the whole distance from
        // the down. The tracker records the moves to get the fling velocity.
        if (this.horizontalScroll) {
            float dx = x - this.downPoint.getX();
            this.downPoint.setX(x);
            this.scheduleScroll(dx);
            this.pointerTracker.touchMove(e);
        }

        boolean notifyHorizontalScrolling = this.horizontalScroll;
        boolean notifyVerticalScrolling = this.verticalScroll;
        // The event is wrapped with its time, and the flags are copied to finals so the posted
        // lambda sees this step's values.
        RsMotionEvent touchEvent = new RsMotionEvent(e, System.currentTimeMillis());
        boolean horizontalShift = notifyHorizontalShift;
        boolean verticalShift = notifyVerticalShift;
        // The shift flags are true only on the move that classified the drag, so panStarted or
        // zoomStarted fires once per drag, while touchMoved fires on every vertical step.
        this.app.getThreadController().post(() -> this.notifyTouchSignals(horizontalShift, verticalShift, notifyVerticalScrolling, touchEvent));
    }

    /**
     * Nothing is signalled if the press hit a HUD control or left no press point. A horizontal
     * drag raises panStarted, a vertical one raises zoomStarted, and state.moved follows the
     * vertical flag.
     */
    private Unit notifyTouchSignals(boolean notifyHorizontalShift, boolean notifyVerticalShift, boolean notifyVertialScrolling, RsMotionEvent touchEvent) {
        if (this.hitTarget != null) {
            return null;
        } else if (this.state.point == null) {
            return null;
        } else {
            if (notifyHorizontalShift) {
                this.panStarted.dispatch(null);
            }

            if (notifyVerticalShift) {
                this.zoomStarted.dispatch(null);
            }

            this.state.moved = notifyVertialScrolling;
            if (notifyVertialScrolling) {
                this.touchMoved.dispatch(touchEvent);
            }

            return null;
        }
    }

    /**
     * Multiplies the current zoom by the clamped factor, anchored at the focus point; this happens
     * only when the view has a default transform.
     */
    private void applyZoom(float scale, float x, float y) {
        LandscapeView landscapeView = this.app.getView().hud.stage.getLandscape().getView();
        LandscapeTransform defaultTransform = landscapeView.getDefaultTransform();
        if (defaultTransform == null) {
        } else {
            landscapeView.setZoom(landscapeView.getZoom() * scale, x, y);
        }
    }

    /**
     * Shifts the landscape pan by the given x and y; this happens only when the view has a default
     * transform.
     */
    private void applyPan(float dx, float dx2) {
        LandscapeView landscapeView = this.app.getView().hud.stage.getLandscape().getView();
        LandscapeTransform defaultTransform = landscapeView.getDefaultTransform();
        if (defaultTransform == null) {
        } else {
            landscapeView.shiftPan(dx, dx2);
        }
    }

    private void onSecondPointerDown(MotionEvent e) {
        if (!this.inputBlocked) {
            ;
        }
    }

    private void onPanIgnored(float x, float y) {
    }

    private void onSecondPointerUp(MotionEvent e) {
        if (!this.inputBlocked) {
            int pointerIndex = e.getActionIndex();
            if (this.downPoint != null) {
                int pointerId = e.getPointerId(pointerIndex);
                // The active pointer went up: continue tracking with the remaining one
                if (this.activePointerId == pointerId && e.getPointerCount() != 0) {
                    // Picks the other of the first two pointers as the new active one: if index 0
                    // lifts, index 1 takes over, and the down point jumps to it so the next step
                    // has no jump.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    this.downPoint.setX(e.getX(newPointerIndex));
                    this.downPoint.setY(e.getY(newPointerIndex));
                    this.activePointerId = e.getPointerId(newPointerIndex);
                }

            }
        }
    }

    /**
     * Ends the touch in order: the tracker gets the up, pan mode is cleared, and then the scroll
     * flags are read and reset.
     */
    private void onTouchUp(MotionEvent e) {
        if (!this.inputBlocked) {
            this.pointerTracker.touchUp(e);
            if (this.panActive) {
                this.setPanActive(false);
            }

            this.touchDown = false;
            this.downPoint = null;
            // The flags are captured before being cleared so the posted notifyTouchEnded knows
            // which drag ended. A horizontal drag starts inertia from the velocity the tracker
            // recorded.
            boolean hScroll = this.horizontalScroll;
            if (hScroll) {
                this.pointerTracker.startInertia();
                this.horizontalScroll = false;
            }

            boolean vScroll = this.verticalScroll;
            if (vScroll) {
                this.verticalScroll = false;
            }

            // A second tap released before the timeout stops the timer and schedules stopScroll,
            // so a double tap stops panning.
            if (this.tapPending) {
                if (this.doubleTapTimer.isRunning()) {
                    this.doubleTapTimer.stop();
                    this.scheduleStop();
                }

                this.tapPending = false;
            }

            this.app.getThreadController().post(() -> this.notifyTouchEnded(hScroll, vScroll));
        }
    }

    /**
     * Clears the press point and raises panEnded or zoomEnded for the drag that ended; nothing
     * happens if the press hit a HUD control.
     */
    private Unit notifyTouchEnded(boolean hScroll, boolean vScroll) {
        if (this.hitTarget != null) {
            return null;
        } else {
            this.state.point = null;
            if (hScroll) {
                this.panEnded.dispatch(null);
            }

            if (vScroll) {
                this.state.moved = false;
                this.zoomEnded.dispatch(null);
            }

            return null;
        }
    }

    /**
     * Passes the cancel only to the tracker; the scroll flags and downPoint are left as they are.
     */
    private void onTouchCancel(MotionEvent e) {
        if (!this.inputBlocked) {
            this.pointerTracker.touchCancel(e);
        }
    }

    /**
     * Only a real change notifies, so repeated calls with the same value post nothing.
     */
    private void setPanActive(boolean panActive) {
        if (this.panActive != panActive) {
            this.panActive = panActive;
            this.notifyTransformState();
        }
    }

    private void setScaleActive(boolean scaleActive) {
        if (this.scaleActive != scaleActive) {
            this.scaleActive = scaleActive;
            this.notifyTransformState();
        }
    }

    /**
     * The combined state is worked out on the touch thread and applied on the thread controller.
     */
    private void notifyTransformState() {
        boolean transforming = this.panActive || this.scaleActive;
        this.app.getThreadController().post(() -> { this.setTransformPending(transforming); return kotlin.Unit.INSTANCE; });
        DebugLog.logDebug("LandscapeTransforming change, b=" + transforming);
    }

    /**
     * transformChanged is dispatched when a transform starts and when it ends, except that an end
     * with no default transform returns before dispatching.
     */
    private void setTransformPending(boolean transformPending) {
        if (this.transformPending != transformPending) {
            this.transformPending = transformPending;
            // When the gesture ends, store the current transform for the current orientation
            if (!this.transformPending) {
                // The orientation code is 1 for portrait and 2 otherwise; it picks which
                // orientation's stored transform is updated.
                int orientation = this.input.getPortrait().booleanValue() ? 1 : 2;
                Landscape landscape = this.app.getView().hud.stage.getLandscape();
                LandscapeView landscapeView = landscape.getView();
                LandscapeTransform defaultTransform = landscapeView.getDefaultTransform();
                if (defaultTransform == null) {
                    return;
                }

                LandscapeInfo landscapeInfo = landscape.info;
                LandscapeViewInfo.OrientationInfo orientationInfo = landscapeInfo.getOrientationInfo(orientation);
                // A missing stored transform is created, then the view's current transform is
                // copied into it.
                if (orientationInfo.transform == null) {
                    orientationInfo.transform = new LandscapeTransform();
                }

                LandscapeTransform transform = landscapeView.getTransform();
                if (transform != null) {
                    orientationInfo.transform.assign(transform);
                }

                // Invalidating and applying the landscape info, then the collection, is posted to
                // the task runner.
                SystemContext.getInstance().taskRunner.post(() -> applyLandscapeInfo(landscapeInfo));
            }

            this.transformChanged.dispatch(null);
        }

    }

    private static Unit applyLandscapeInfo(LandscapeInfo landscapeInfo) {
        landscapeInfo.invalidateAll();
        landscapeInfo.apply();
        LandscapeInfoCollection.geti().apply();
        return null;
    }

    public boolean isTransformPending() {
        return this.transformPending;
    }

    /**
     * Nothing is posted while enabled is false; otherwise the sleep controller's idle task runs on
     * the thread controller.
     */
    private void scheduleRedraw() {
        if (this.enabled) {
            this.app.getThreadController().post(() -> this.redrawNow());
        }
    }

    private Unit redrawNow() {
        this.app.getSleepController().idleTask.run();
        return null;
    }

    /**
     * checkThread asserts that the caller is on the thread controller's thread, where state is
     * written.
     */
    public Point2 getPendingPoint() {
        this.app.getThreadController().checkThread();
        return this.state.point;
    }

    public boolean isPendingTouchMove() {
        this.app.getThreadController().checkThread();
        return this.state.moved;
    }

    /**
     * Drops the one-finger state so a pinch or multi-finger pan does not also scroll time; the
     * next up or down starts fresh.
     */
    private void clearTouch() {
        this.downPoint = null;
        this.touchDown = false;
        this.verticalScroll = false;
        this.horizontalScroll = false;
    }

    private void scheduleScroll(float dx) {
        // Every scroll step, from a finger or from inertia, is applied on the thread controller.
        this.app.getThreadController().post(() -> { this.scrollNow(dx); return kotlin.Unit.INSTANCE; });
    }

    private void scrollNow(float dx) {
        // Checked at run time, so a block set after the step was posted still drops it.
        if (this.inputBlocked) return;
        this.scrollBy(dx);
    }

    /**
     * Right-to-left layouts flip the direction. Flushing the deferrer applies the change at once.
     */
    private void scrollBy(float dx) {
        if (Strings.rtl) {
            dx = -dx;
        }

        shiftMomentBy(dx);
        ControllerRegistry.getCurrent().getDeferrer().flush();
    }

    /**
     * Converts pixels to time: dx divided by originalDpi gives inches, and each inch moves
     * deltaHour hours (5 unless the virtual-reality debug option sets timeSkipHours). For example,
     * dx 160 at 160 dpi is 1 inch, which is 18,000,000 ms, or five hours later.
     */
    private void shiftMomentBy(float dx) {
        LocationHolder locationHolder = this.app.getModel();
        float deltaHour = DebugOptions.isVirtualReality() && !Float.isNaN(DebugLog.timeSkipHours) ? DebugLog.timeSkipHours : 5L;
        long deltaSpan = (long) (deltaHour * 3600000.0F);
        long deltaMillis = (long) (dx / DeviceConfig.originalDpi * deltaSpan);
        long nextMillis = locationHolder.getMomentModel().moment.getLocalTimeMs() + deltaMillis;
        this.app.getAppViewController().scrollToMoment(nextMillis);
    }

    /**
     * Does nothing while input is blocked or the controller is disabled.
     */
    private void scheduleStop() {
        if (!this.inputBlocked) {
            if (this.enabled) {
                this.app.getThreadController().post(() -> { this.stopScroll(); return kotlin.Unit.INSTANCE; });
            }
        }
    }

    /**
     * A double tap that began on a HUD control does not stop panning.
     */
    private void stopScroll() {
        if (this.hitTarget != null) {
            return;
        }
        this.app.getAppViewController().stopPanning();
    }

    /**
     * Press point and vertical-move flag shared between the posted lambdas and the getters.
     */
    private static class GestureState {
        public Point2 point;
        public boolean moved;
    }
}
