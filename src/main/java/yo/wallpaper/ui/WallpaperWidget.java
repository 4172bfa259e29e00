/*
 * Adds no behaviour; it passes the stage to LandscapePanel and gives that panel its own type.
 */
package yo.wallpaper.ui;

import yo.app.forecast.widget.LandscapePanel;
import yo.lib.gl.stage.YoStage;

/**
 * The landscape panel (loading status, retry) over the wallpaper's stage; skinned by WidgetSkins
 * as a LandscapePanel.
 */
public class WallpaperWidget extends LandscapePanel {
    public WallpaperWidget(YoStage stage) {
        super(stage);
    }
}
