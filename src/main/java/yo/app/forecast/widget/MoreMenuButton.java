/*
 * Configures the HUD's existing more-menu button and opens the overflow menu when it is pressed.
 * The first time the button reaches the stage, it may be highlighted to point out a discount
 * offer. Pressing it removes the highlight and posts a task that opens the menu and, for free
 * users, marks the current sale as seen. layout must run before dispose, since dispose reads the
 * button that layout took from the HUD root. dispose also sets a flag that makes an already posted
 * press task do nothing.
 */
package yo.app.forecast.widget;

import kotlin.Unit;
import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.HighlightSkin;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.texture.TexturedShape;
import rs.lib.util.Utils;
import yo.activity.MainFragment;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferPrefs;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.HostModel;
import yo.lib.gl.GlobalAssets;

public class MoreMenuButton {
    private SkinnedButton button;
    private HudComponents host;
    private boolean disposed;
    private EventListener addedToStageListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onAddedToStage((Event)o);
        }

        // Runs once, because the listener removes itself first. The highlight needs all of these:
        // widgets locked, tutorial complete, the landscape button tapped before, an active
        // discount, and its sale id not yet seen. Without a discount the seen check is skipped and
        // isOfferSeen stays false.
        public void onAddedToStage(Event e) {
            button.getOnAddedToStage().remove(addedToStageListener);
            RemoteConfigController remote = YoHost.getInstance().getRemoteConfigController();
            boolean isOfferSeen = remote.hasDiscount() ? OfferPrefs.isFeatureSeen(remote.getDiscountSaleId()) : false;
            boolean highlightExtra = YoHost.getInstance().getModel().getWidgets().isLocked() && GeneralOptions.isTutorialComplete() && GeneralOptions.wasLandscapeButtonTapped() && remote.hasDiscount() && !isOfferSeen;
            if (highlightExtra) {
                // The up skin is cast to HighlightSkin here, in onClick and in dispose.
                HighlightSkin skin = (HighlightSkin)button.getUpSkin();
                skin.highlight();
            }
        }
    };
    private EventListener clickListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onClick((Event)o);
        }

        // The highlight is removed right away; opening the menu and recording the sale as seen are
        // posted to the task runner.
        public void onClick(Event e) {
            HighlightSkin skin = (HighlightSkin)button.getUpSkin();
            if (skin.isHighlighting()) {
                skin.unhighlight();
            }
            SystemContext.getInstance().taskRunner.post(() -> this.markSeen());
        }

        private Unit markSeen() {
            // The button may have been disposed between the press and this posted task.
            if (disposed) {
                return null;
            }
            MainFragment fragment = (MainFragment)host.getApp().getFragmentActivity();
            // A null activity throws, and the message reports whether the app is disposing.
            if (fragment == null) {
                throw new IllegalStateException("fragment is null, app.isDisposing()=" + host.getApp().isDisposing());
            }
            fragment.getOverflowMenu().showMenu();
            RemoteConfigController remote = YoHost.getInstance().getRemoteConfigController();
            String saleId = remote.getDiscountSaleId();
            YoHost.getInstance().getModel();
            // Marks the sale seen only for free users with an active, unseen discount, which stops
            // the stage-attach highlight from returning.
            if (HostModel.isFree() && remote.hasDiscount() && !OfferPrefs.isFeatureSeen(saleId)) {
                OfferPrefs.setFeatureSeen(saleId);
            }
            return null;
        }
    };

    public MoreMenuButton(HudComponents host) {
        this.host = host;
    }

    /**
     * Takes the button from the HUD root rather than creating one; for role 2 it is hidden but
     * still wired. Side padding is sideLength scaled by the stage's scale factor: a sideLength of
     * 8 at factor 2.0 gives 16.
     */
    public void layout() {
        float density = this.host.getApp().getView().hud.getStage().getResourceManager().getScaleFactor();
        TextureAtlas atlas = GlobalAssets.getInstance().atlas;
        this.button = this.host.getHudRoot().moreButton;
        if (this.host.getApp().getRole() == 2) {
            this.button.setVisible(false);
        }
        this.button.setPaddingLeft(this.host.sideLength * density);
        this.button.setPaddingRight(this.host.sideLength * density);
        this.button.setWidth(this.host.getHudRoot().buttonWidth);
        TexturedShape icon = new TexturedShape(atlas.getTexture("ic_more_vert_white_24dp"));
        this.button.setIcon(icon);
        this.button.setTextAlphaKey("alpha");
        this.button.pressDispatcher.add(this.clickListener);
        // The highlight decision waits until the button reaches the stage.
        this.button.getOnAddedToStage().add(this.addedToStageListener);
    }

    /**
     * Removes the highlight only while the button is on a stage. A failure there throws in debug
     * mode and is logged otherwise. Dropping the button reference means layout must run again
     * before further use.
     */
    public void dispose() {
        this.disposed = true;
        if (this.button.getStage() != null) {
            HighlightSkin skin = (HighlightSkin)this.button.getUpSkin();
            if (skin.isHighlighting()) {
                try {
                    skin.unhighlight();
                } catch (Exception e) {
                    String reason = "Unexpected crash, cause...\n" + Utils.stackTraceToString(e);
                    if (DebugFlags.debugMode) {
                        throw new RuntimeException(reason);
                    }
                    DebugLog.logSevere(reason);
                }
            }
        }
        this.button = null;
    }
}
