/*
 * Builds the wallpaper's YoStage from the wallpaper model's moment model, the renderer and the
 * sound manager. It also keeps the landscape's horizontal pan and the stage's parallax in line
 * with the settings. The pan ratio is reapplied on stage creation, on each landscape change and on
 * invalidate. When the centred setting is on, the pan is fixed at the middle.
 */
package yo.wallpaper.view2;

import rs.lib.DeviceConfig;
import rs.lib.texture.Renderer;

import yo.host.controller.YoStageController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.settings.WallpaperSettings;

public class WallpaperStageProvider extends YoStageController {

    private Wallpaper.Engine wallpaper;

    public WallpaperStageProvider(Wallpaper.Engine wallpaper) {
        this.wallpaper = wallpaper;
    }

    @Override
    protected YoStage createStage() {
        YoStage stage;

        Renderer renderer = this.wallpaper.getView().getStage().getOwner();
        stage = new YoStage(this.wallpaper.getModel().getMomentModel(), renderer, this.wallpaper.getSoundManager());
        stage.name = "YoStage Wallpaper";
        stage.getModel().name = "YoStage Wallpaper";
        stage.getModel().clipDir = "clip";
        stage.getStageModel().appRole = 4;

        // The initial parallax depends only on the low-end device flag. applyFontStyles later
        // replaces it with the user's setting.
        stage.setParallaxEnabled(!DeviceConfig.isLowEnd);

        // setPanRatio reads this.stage, which is only assigned on the line below.
        setPanRatio(this.wallpaper.getKeyguardSetting());

        this.stage = stage;
        return stage;
    }

    @Override
    protected void onLandscapeChanged() {
        setPanRatio(this.wallpaper.getKeyguardSetting());
    }

    public void setPanRatio(float ratio) {
        if (this.stage == null) return;

        Landscape landscape = this.stage.getLandscape();
        if (landscape == null) return;

        // The centred setting overrides the keyguard value. For example, 0.2 becomes 0.5.
        if(WallpaperSettings.isCentered()) ratio = 0.5f;

        // The ratio is applied only to an initialised landscape. A redraw is still requested in
        // either case.
        if(landscape.isInitialised()) {
            landscape.getView().setXPanRatio(ratio);
        }
        this.wallpaper.requestRedraw();
    }

    /**
     * Re-reads the wallpaper settings after they change: parallax, the pan (centred) and the
     * view's layout (full screen, shift, dark glass).
     */
    public void invalidate() {
        if (this.stage == null) return;
        applyFontStyles();
        setPanRatio(this.wallpaper.getKeyguardSetting());
        this.wallpaper.getView().view.invalidate();
    }

    @Override
    protected void applyFontStyles() {
        // Overridden to set parallax from the user's setting.
        this.stage.setParallaxEnabled(WallpaperSettings.isParallaxEnabled());
    }
}
