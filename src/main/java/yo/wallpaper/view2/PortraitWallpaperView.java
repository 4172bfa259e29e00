/*
 * Portrait-orientation layout, run in doLayout after each invalidate. The clock spans the width
 * below the status bar, the overlay panel is centred below it, and the title is centred on screen.
 * When the stage has a size, the pass also sets the top cover, the top inset and layer offset, the
 * mirror strip and the dark-glass cover. Unlike the landscape layout, the mirror strip appears
 * only when full screen is on and the stage can draw under the status bar.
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

public class PortraitWallpaperView extends BaseWallpaperView {
    private ClockView clockView;

    public PortraitWallpaperView(Wallpaper.Engine wallpaper) {
        super(wallpaper);
    }

    @Override protected void createContent() {
        this.clockView = new ClockView(wallpaper.getModel());
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (this.clockView != null) this.clockView = null;
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        if (this.clockView == null) return;

        Stage stageView = wallpaper.getView().getStage();

        float scale = stageView.getResourceManager().getScaleFactor();

        float padding = 2.5f * scale;

        // For example, a status bar of 48 at scale 2 gives 48 + 5 + 112.5 = 165.5, which is
        // floored to 165 when set.
        float y = this.statusBarHeight + padding + scale * 56.25f;
        float x;

        boolean isClockEnabled = ClockSettings.isEnabled();
        Control clock = clockView.getClock();

        if (isClockEnabled && clock == null) {
            clock = this.clockView.createClock();
            this.contentRoot.addChild(clock);
        }
        if (clock != null)  clock.setVisible(isClockEnabled);

        if (isClockEnabled) {
            clock.validate();

            // The clock spans the width minus padding on each side. With width 720 at scale 2, x =
            // 5 and the clock width is 710.
            x = padding;
            clock.setX(x);
            clock.setY((float) Math.floor(y));
            clock.setWidth(getWidth() - padding*2);
            y = y + clock.getHeight() + padding;
        }

        boolean hasPanel = this.overlay != null;
        Control panel = this.overlay;

        if (hasPanel) {
            // The panel is not validated here, so its current width is used for centring.
            x = (int) (getWidth() / 2 - panel.getWidth() / 2);
            panel.setX(x);
            panel.setY(y);
        }

        Control title = this.titleView;

        if (title.isVisible()) {
            title.validate();

            x = (float) Math.floor(getWidth() / 2 - title.getWidth() / 2);
            float y1 = (float) Math.floor(getHeight() / 2 - title.getHeight() / 2);
            title.setX(x);
            title.setY(y1);
        }

        int stageWidth = stageView.getWidth();
        int stageHeight = stageView.getHeight();

        // Stops before stage sizing and covers when the stage has no size. The positions already
        // set above are kept.
        if ((stageWidth == 0) || (stageHeight == 0)) {
            DebugLog.logSevere("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
            return;
        }

        boolean supportsScaling = DeviceCapabilities.get().supportsScaling;

        ColorQuad topCover = getTopCover();
        LayoutUtils.applyLayout(this.layer, topCover, supportsScaling);
        if (supportsScaling) {
            topCover.setSize(stageWidth, (int) (60 * scale));
        }

        // The mirror strip needs both the full-screen setting and the ability to draw under the
        // status bar.
        boolean supportsBottomCover = (WallpaperSettings.isFullScreen() && getStage().canDrawUnderStatusBar());

        StageHolder host = this.wallpaper.getView();

        int topInset = getTopInset();
        this.stage.getStageModel().setScreenTopY(topInset);
        // The layer is offset upward by the inset unless the view is shifted.
        animateOffsetY(this.shifted ? 0 : -topInset);

        YoStage stage = host.view.stage;
        stage.setSize(stageWidth, stageHeight);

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
            applyDarkGlassAlpha(this.darkGlassCover);
        }
        LayoutUtils.applyLayout(this, getDarkGlassCover(), isDark);

        this.wallpaper.requestRedraw();
        this.wallpaper.requestRedraw();
    }


    /**
     * Returns -1 when not full screen. Otherwise it returns the stored "px" value, or the
     * DeviceProfile value truncated to an int (24.6 gives 24). That fallback becomes 0 when the
     * stage cannot draw under the status bar. Unlike the landscape version, being shifted does not
     * change the result here.
     */
    private int getTopInset() {
        int topInset = -1;
        boolean isFullScreen = WallpaperSettings.isFullScreen();
        if (isFullScreen) {
            topInset = WallpaperSettings.getShiftPx();
            if (topInset == -1) {
                float scale = DeviceProfile.getInstance().getValue();
                topInset = (int) (scale * 1);
                if (!getStage().canDrawUnderStatusBar()) topInset = 0;
            }
        }
        return topInset;
    }
}
