/*
 * Guide step that runs the HUD swipe tutorial: launch() posts to the app thread, which fetches the
 * HudSwipeController, passes the mode, subscribes to its finished signal and starts it. When the
 * controller finishes, the listener posts back to the task runner and finishes the guide unless it
 * was cancelled. onDispose stops the controller on the app thread. Only one instance is expected
 * at a time, tracked in ourInstance.
 */
package yo.activity.guide;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.EventListener;

import yo.app.AppCore;

public class HudSwipeTutorial extends TimedGuide {

    private HudSwipeController hudSwipe;

    private static HudSwipeTutorial ourInstance;

    private int mode = HudSwipeController.MODE_ANY;

    public HudSwipeTutorial(GuideController c) {
        super(c);
        // A second live instance is only reported; the new one replaces it in ourInstance.
        if (ourInstance != null) {
            DebugLog.reportAssertNoDetail("ourInstance is not null");
        }
        ourInstance = this;
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        // Stops the controller on the app thread, where it was started; restart() there only tears
        // down.
        getApp().getThreadController().post(new Function0() {
            @Override
            public Object invoke() {
                return runStop();
            }

            public Unit runStop() {
                if (hudSwipe != null) {
                    hudSwipe.restart();
                    hudSwipe = null;
                }
                return null;
            }
        });

        ourInstance = null;
    }

    @Override
    protected void launch() {
        AppCore app = getApp();
        app.getThreadController().post(() -> {
            startHudSwipe(app);
            return kotlin.Unit.INSTANCE;
        });
    }

    private void startHudSwipe(AppCore app) {
        // Returns without starting when isHostReady() is true.
        if (isHostReady()) {
            return;
        }
        this.hudSwipe = app.getSleepController().getTipGuide();
        // The mode must be set before start(), which reads it to pick the starting state.
        this.hudSwipe.setMode(this.mode);
        this.hudSwipe.finished.add(this.startListener);
        this.hudSwipe.start();
    }

    private EventListener startListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            // Unsubscribes on the first dispatch, because the controller dispatches finished on
            // every stop() call.
            HudSwipeTutorial.this.hudSwipe.finished.remove(this);
            SystemContext.getInstance().taskRunner.post(() -> runStart());
        }

        private Unit runStart() {
            // A cancelled guide or isHostReady() skips finish().
            if (HudSwipeTutorial.this.cancelled) {
                return null;
            }
            if (isHostReady()) {
                return null;
            }
            HudSwipeTutorial.this.finish();
            return null;
        }
    };

    public void setMode(int mode) {
        this.mode = mode;
    }

}
