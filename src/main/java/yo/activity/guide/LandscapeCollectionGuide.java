/*
 * Opens the landscape organizer after a tutorial step, passing it a landscape to scroll to, and
 * reports back through the opened signal and shouldAutoOpen. launch posts onCollectionReady to the
 * app thread, which builds a TutorialGuide. That guide's completion runnable posts to the task
 * runner and then either finishes or calls openOrganizer, which hands galleryCallback to the
 * organizer for its result. Callers set title, scrollToLandscapeId, scrollToMiddle, showDiscovery
 * and landscapeType before start, because startTutorial and openOrganizer read them only at that
 * point.
 */
package yo.activity.guide;

import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.intent.IntentHandler;
import rs.lib.signal.Signal;

import yo.app.forecast.widget.TutorialController;
import yo.app.forecast.widget.TutorialGuide;

public class LandscapeCollectionGuide extends TimedGuide {
    /**
     * Reacts to the tutorial's first state event only: it removes itself from stateSignal, so
     * later state changes no longer touch shouldAutoOpen.
     */
    private EventListener collectionListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onTutorialEvent((Event)event);
        }

        public void onTutorialEvent(Event e) {
            TutorialGuide.StateEvent event = (TutorialGuide.StateEvent)e;
            event.guide.stateSignal.remove(this);
            // shouldAutoOpen is overwritten here, so READY sets it true and any other state resets
            // it to false; only READY schedules the finish.
            shouldAutoOpen = event.state == TutorialGuide.STATE_READY;
            if (shouldAutoOpen) {
                scheduleFinish();
            }
        }
    };
    private IntentHandler galleryCallback = new IntentHandler() {
        @Override
        public void handleIntent(Intent data) {
            // isCanceled is true only when an intent came back and carries the discovery extra set
            // to false; a null intent or an absent extra counts as not canceled because the
            // default is true.
            boolean isCanceled = data != null && !data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true);
            // The guide finishes either way; this callback can only raise shouldAutoOpen, never
            // clear it.
            if (showDiscovery && !isCanceled) {
                shouldAutoOpen = true;
            }
            finish();
        }
    };
    public Signal<Object> opened = new Signal<>();
    public boolean shouldAutoOpen = false;
    public String title = null;
    public String scrollToLandscapeId = null;
    public boolean scrollToMiddle = false;
    public boolean showDiscovery = false;
    public int landscapeType = TutorialGuide.STATE_DEFAULT;

    public LandscapeCollectionGuide(GuideController guideController) {
        super(guideController);
        title = rs.lib.calendar.Strings.get("Landscape collection");
    }

    @Override
    protected void launch() {
        getApp().getThreadController().post(() -> onCollectionReady());
    }

    private Unit onCollectionReady() {
        // The post runs later, so the guide may already have finished in between; then no tutorial
        // is started.
        if (isFinished()) {
            return null;
        }

        startTutorial();
        return null;
    }

    private void startTutorial() {
        TutorialController tutorialController = getApp().getView().hud.getMenu().getRComponent();
        TutorialGuide tutorialGuide = new TutorialGuide(tutorialController, new Runnable() {
            @Override
            public void run() {
                SystemContext.getInstance().taskRunner.post(() -> onFinished());
            }

            // Both a finished guide and a stopped app end the guide; only a running, unfinished
            // guide reaches the organizer.
            private Unit onFinished() {
                if (isFinished()) {
                    finish();
                } else if (getApp().isStopped()) {
                    finish();
                } else {
                    openOrganizer();
                }
                return null;
            }
        });
        tutorialGuide.setTitle(title);
        tutorialGuide.landscapeType = landscapeType;
        tutorialGuide.stateSignal.add(collectionListener);
        tutorialGuide.start();
    }

    private void openOrganizer() {
        Bundle args = new Bundle();
        args.putString("extra_scroll_to_landscape", scrollToLandscapeId);
        args.putBoolean("extra_scroll_to_middle", scrollToMiddle);
        // The discovery extra is added only when requested, so otherwise the organizer sees it
        // absent rather than false; galleryCallback reads the same key back.
        if (showDiscovery) {
            args.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
        }

        // Listeners of opened are notified before the organizer is asked to open.
        opened.dispatchEmpty();
        getMainController().openLandscapeOrganizer(args, galleryCallback);
    }
}
