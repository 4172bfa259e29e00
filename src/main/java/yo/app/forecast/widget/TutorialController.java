/*
 * Controls the HUD's landscape button. It styles the button and its icon, and on a tap it records
 * the tap and runs showCallback, which opens the landscape organizer by default. It also switches
 * the icon colour according to a visibility state computed from the tap history. That state is
 * recomputed on init, when options change, and on resume or pause; resume forces it on. init must
 * run before the options listener exists, and dispose removes it again and releases any attached
 * guide.
 */
package yo.app.forecast.widget;

import android.os.Bundle;

import rs.lib.SystemContext;
import rs.lib.intent.IntentHandler;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.TexturedShape;
import rs.lib.gl.control.HighlightSkin;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;

import yo.activity.MainFragment;
import yo.host.options.GeneralOptions;
import yo.lib.gl.GlobalAssets;
import yo.lib.model.repository.Options;

public class TutorialController {
    /**
     * The organizer opens on the task runner, and the task does nothing if the app was disposed by
     * the time it runs.
     */
    public Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            SystemContext.getInstance().taskRunner.post(()->runShow());
        }

        private kotlin.Unit runShow() {
            if (host.getApp().isDisposed()) return null;
            MainFragment fragment = (MainFragment) host.getApp().getFragmentActivity();
            fragment.openLandscapeOrganizer((Bundle) null, (IntentHandler) null);

            return null;
        }
    };
    /**
     * This defaults to showRunnable; because it is public, callers can replace what a tap
     * triggers.
     */
    public Runnable showCallback = showRunnable;
    private HudComponents host;
    private TutorialGuide myGuide;
    private boolean shownFlag;
    private EventListener optionsListener = new EventListener() {

        @Override
        public void onEvent(Object evt) {
            handleOptions((Event)evt);
        }

        // The refresh is deferred to the HUD thread's deferrer and skipped if the controller has
        // been disposed.
        public void handleOptions(Event event) {
            host.getHudRoot().getThreadController().getDeferrer().postLater(()->runOnThread());
        }

        private kotlin.Unit runOnThread() {
            if (disposed) return null;
            refresh();
            return null;
        }

    };
    private EventListener tutorialListener = new EventListener() {
      @Override
      public void onEvent(Object evt) {
            this.handleTutorial((Event)evt);
      }

        // The tap-recording task is posted before showCallback runs. The tap is recorded only when
        // the app is not paused, and it is persisted through Options.getWrite().apply().
        public void handleTutorial(Event event) {
            SystemContext.getInstance().taskRunner.post(() -> runTutorial());
            showCallback.run();
        }

        private kotlin.Unit runTutorial() {
            if (host.getApp().isPaused()) return null;
            GeneralOptions.markLandscapeButtonTapped();
            Options.getWrite().apply();
            return null;
        }
    };

    private boolean disposed = false;

    private boolean visible = false;

    public TutorialController(HudComponents host) {
        this.host = host;
    }

    /**
     * Role 2 hides the button. Padding is sideLength scaled by density. The icon is the
     * "landscape" sprite tinted white. The first refresh runs before the options listener is
     * added.
     */
    public void init() {
        float density = this.host.getApp().getView().hud.getStage().getResourceManager().getScaleFactor();
        SpriteTree fragment = GlobalAssets.getInstance().spriteTree;
        rs.lib.gl.control.SkinnedButton buttons = this.host.getHudRoot().landscapeButton;
        if (host.getApp().getRole() == 2) buttons.setVisible(false);
        buttons.setPaddingLeft(host.sideLength * density);
        buttons.setPaddingRight(host.sideLength * density);
        buttons.setWidth(this.host.getHudRoot().buttonWidth);
        TexturedShape shape = new TexturedShape(fragment.getTexture("landscape"));
        shape.setColor(0xffffff);
        buttons.setIcon(shape);
        buttons.setTextAlphaKey("alpha");
        buttons.pressDispatcher.add(tutorialListener);
        refresh();
        Options.getRead().onChange.add(optionsListener);
    }

    public void dispose() {
        disposed = true;
        if (myGuide != null) {
            myGuide.dispose();
            myGuide = null;
        }


        // Removal happens only when the listener is present, so dispose also works when init never
        // ran.
        Signal<Event> signal = Options.getRead().onChange;
        if (signal.contains(optionsListener)) {
            signal.remove(optionsListener);
        }
    }

    public SkinnedButton getContainer() {
        return host.getHudRoot().landscapeButton;
    }

    public AbstractHudScreen getPanel() {
        return host.getApp().getView().hud;
    }

    /**
     * Resume highlights the button and sets shownFlag, which makes refresh report visible whatever
     * the tap history; pause reverses both.
     */
    public void onResume() {
        ((HighlightSkin)host.getHudRoot().landscapeButton.getUpSkin()).highlight();
        shownFlag = true;
        refresh();
    }

    public void onPause() {
        ((HighlightSkin)host.getHudRoot().landscapeButton.getUpSkin()).unhighlight();
        shownFlag = false;
        refresh();
    }

    private void refresh() {
        // shown when forced, when the button was never tapped, or when the last tap is unknown or older than 30 days
        long now = DateUtil.currentTime();
        long tapTime = GeneralOptions.getLandscapeButtonTapTime();
        boolean status = DateUtil.isInvalid(tapTime) || now > tapTime + 2592000000L;
        // Example: a tap recorded 10 days ago, with shownFlag off, gives false, so the icon turns
        // white.
        boolean visible = shownFlag || status || !GeneralOptions.wasLandscapeButtonTapped();
        this.setGuideVisible(visible);
    }

    /**
     * Unchanged values return early, so the icon is recoloured only on a real change.
     */
    private void setGuideVisible(boolean value) {
        if (this.visible == value) return;
        this.visible = value;
        this.applyColor();
    }

    private void applyColor() {
        TexturedShape shape = host.getHudRoot().landscapeButton.getIcon();
        if (visible) {
            // When visible, the icon gets the all-zero colour and its colour transform is cleared;
            // otherwise it goes back to white.
            shape.setColor(0x00000000);
            shape.setColorTransform(null);
        } else {
            shape.setColor(0xffffff);
        }
    }

    /**
     * A non-null guide can be set only when none is held; null can always be passed to clear it.
     */
    public void setGuideController(TutorialGuide value) {
        if (value != null && myGuide != null) throw new RuntimeException("myGuideController is already set");
        myGuide = value;
    }

    public TutorialGuide getGuideController() {
        return myGuide;
    }
}
