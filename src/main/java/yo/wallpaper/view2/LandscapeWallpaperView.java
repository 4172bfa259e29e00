/*
 * Landscape-orientation layout, run in doLayout after each invalidate. The clock goes at the top
 * right, the overlay panel is centred below it, and the location title is centred on screen. The
 * pass then sizes the stage, sets the top cover, applies the top-inset offset to the layer, places
 * the mirror strip, and shows or hides the dark-glass cover. The positioning steps run even when
 * the stage has zero size; the stage and cover steps are skipped in that case.
 */
package yo.wallpaper.view2;

import rs.lib.DebugLog;
import rs.lib.display.Stage;
import rs.lib.gl.display.LayoutUtils;
import rs.lib.gl.control.Control;
import rs.lib.texture.ColorQuad;

import yo.lib.android.DeviceCapabilities;
import yo.lib.android.DeviceProfile;
import yo.lib.gl.stage.YoStage;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.options.settings.ClockSettings;
import yo.wallpaper.settings.WallpaperSettings;

public class LandscapeWallpaperView extends BaseWallpaperView {

    private ClockView infoView;

    public LandscapeWallpaperView(Wallpaper.Engine wallpaper) {
        super(wallpaper);
    }

    @Override protected void createContent() {
        // Until this runs, infoView is null and doLayout does nothing.
        this.infoView = new ClockView(this.wallpaper.getModel());
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (this.infoView != null) this.infoView = null;
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        if (this.infoView == null) return;

        Stage stageView = wallpaper.getView().getStage();

        float scale = stageView.getResourceManager().getScaleFactor();

        // Positions are in scaled units. At scale 2, the clock top is at 180, the right margin is
        // 20 and the gap below the clock is 5.
        float y = 90f * scale;
        float x = 10f * scale;
        float px = 2.5f * scale;

        boolean isClockEnabled = ClockSettings.isEnabled();
        Control clockView = this.infoView.getClock();

        // The clock is built and added to contentRoot only the first time it is enabled. After
        // that, only its visibility is toggled.
        if (isClockEnabled && clockView == null) {
            clockView = this.infoView.createClock();
            this.contentRoot.addChild(clockView);
        }
        if (clockView != null) clockView.setVisible(isClockEnabled);

        if (isClockEnabled) {
            clockView.validate();

            // Right-aligns the clock. With width 1000, clock width 200 and scale 1, x = 1000 - 10
            // - 200 = 790.
            x = (float) Math.floor(getWidth() - x - clockView.getWidth());
            clockView.setX(x);
            clockView.setY((float) Math.floor(y));
            // Moves y below the clock plus the gap, so the panel follows the clock. With the clock
            // off, the panel stays at 90 * scale.
            y = y + clockView.getHeight() + px;
        }

        boolean hasPanel = this.overlay != null;
        Control panelView = this.overlay;

        if (hasPanel) {
            panelView.validate();
            x = (int) (getWidth() / 2 - panelView.getWidth() / 2);
            panelView.setX(x);
            panelView.setY(y);
        }

        Control title = this.titleView;

        if (title.isVisible()) {
            title.validate();

            x = (float) Math.floor(getWidth() / 2 - title.getWidth() / 2);
            float y1 = (float) Math.floor(getHeight() / 2 - title.getHeight() / 2);
            title.setX(x);
            title.setY(y1);
        }

        StageHolder host = this.wallpaper.getView();

        int stageWidth = stageView.getWidth();
        int stageHeight = stageView.getHeight();

        // Returns before the stage sizing and cover steps when the stage has no size. The clock,
        // panel and title positions set above are kept.
        if ((stageWidth == 0) || (stageHeight == 0)) {
            DebugLog.logSevere("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
            return;
        }

        boolean supportsScaling = DeviceCapabilities.get().supportsScaling;

        ColorQuad topCover = getTopCover();
        LayoutUtils.applyLayout(this, topCover, supportsScaling);
        if (supportsScaling) {
            topCover.setSize(stageWidth, (int) (60 * scale));
        }

        boolean supportsBottomCover = (WallpaperSettings.isFullScreen() && getStage().canDrawUnderStatusBar());

        // The inset is shared with the stage model. The layer is lifted by the inset unless the
        // view is shifted.
        int topInset = getTopInset();
        this.stage.getStageModel().setScreenTopY(topInset);
        animateOffsetY(this.shifted ? 0 : -topInset);

        YoStage stage = host.view.stage;

        stage.setSize(stageWidth, stageHeight);

        supportsBottomCover = WallpaperSettings.isFullScreen();
        // Puts the mirror just below the stage, topInset tall, copying rows that start topInset
        // above the stage bottom. For example, with stage height 1000 and inset 30, the mirror
        // sits at y=1000 and copies from row 970.
        LayoutUtils.applyLayout(this.layer, this.landscapeHolder, supportsBottomCover);
        if (supportsBottomCover) {
            this.landscapeHolder.setX(0); this.landscapeHolder.setY(stage.getHeight());
            this.landscapeHolder.setSize(getWidth(), topInset);
            this.landscapeHolder.setSourceY(stage.getHeight() - topInset);
        }
        boolean isDark = WallpaperSettings.isDarkGlass() && !this.shifted;
        if (isDark) {
            ColorQuad cover = getDarkGlassCover();
            cover.setSize(stageWidth, stageHeight);
            applyDarkGlassAlpha(cover);
        }
        LayoutUtils.applyLayout(this.layer, getDarkGlassCover(), isDark);

        this.wallpaper.requestRedraw();
        this.wallpaper.requestRedraw();
    }


    /**
     * Returns -1 when not full screen. In full screen it returns the stored "px" value, or 0.75 of
     * the DeviceProfile value truncated to an int (40 gives 30). A shifted view always gets 0.
     */
    private int getTopInset() {
        int topInset = -1;
        boolean isFullScreen = WallpaperSettings.isFullScreen();
        if(isFullScreen) {
            topInset = WallpaperSettings.getShiftPx();
            if(topInset == -1) {
                topInset = (int) (DeviceProfile.getInstance().getValue() * 0.75f);
            }
        }
        if(this.shifted) topInset = 0;
        return topInset;
    }
}
