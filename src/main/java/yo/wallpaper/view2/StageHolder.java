/*
 * Holds the objects one wallpaper engine draws with: the fixed renderer and its stage, plus the
 * stage host, view and wait screen, which are public fields assigned from outside.
 */
package yo.wallpaper.view2;

import rs.lib.display.Stage;
import rs.lib.texture.Renderer;
import yo.lib.gl.ui.screen.wait.WaitScreen;

/**
 * What a wallpaper engine draws: the renderer's stage, the controller of the YoStage on it, the
 * wallpaper view (portrait or landscape) and the wait screen that fades out once the landscape is
 * ready.
 */
public class StageHolder {
    public final Renderer renderer;
    public WallpaperStageProvider stageHost;
    public BaseWallpaperView view;
    public WaitScreen fadeOutHost;
    /**
     * Starts paused, and only setPaused changes it.
     */
    private boolean paused = true;

    public StageHolder(Renderer renderer) {
        this.renderer = renderer;
    }

    public Stage getStage() {
        return renderer.stage;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
