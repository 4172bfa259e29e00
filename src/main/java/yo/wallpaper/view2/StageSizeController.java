/*
 * Keeps the wallpaper view the same size as its stage. attach() records the stage, initializes the
 * view, subscribes to resize events and applies the size once. release() unsubscribes and disposes
 * any wait screen. release() does nothing unless attach() ran first.
 */
package yo.wallpaper.view2;

import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.controller.WaitScreenController;
import yo.wallpaper.WallpaperController;

public class StageSizeController {
    private Stage stage;
    private WallpaperController wallpaper;
    private EventListener sizeListener = (EventListener<Event>) e -> StageSizeController.this.onSizeChanged(e);
    private WaitScreenController waitScreen;

    public StageSizeController(WallpaperController wallpaper) {
        this.wallpaper = wallpaper;
    }

    public void release() {
        // A controller that was never attached has nothing to remove.
        if(this.stage == null) return;

        this.stage.getOnResizeSignal().remove(this.sizeListener);

        if(this.waitScreen != null) {
            this.waitScreen.dispose();
            this.waitScreen = null;
        }
    }

    public void attach() {
        StageHolder host = this.wallpaper.getWallpaper().getView();
        this.stage = host.getStage();

        host.view.initialize();

        this.stage.getOnResizeSignal().add(this.sizeListener);

        applySize();
    }

    private void onSizeChanged(Event event) {
        applySize();
    }

    /**
     * Copies the stage's width and height onto the view and then calls apply(), so every stage
     * resize leads to a new layout.
     */
    private void applySize() {
        BaseWallpaperView view = this.wallpaper.getWallpaper().getView().view;
        view.setSize(this.stage.getWidth(), this.stage.getHeight());
        view.apply();
    }

    /**
     * The controller takes ownership of the wait screen, which release() disposes.
     */
    public void setWaitScreen(WaitScreenController waitScreen) {
        this.waitScreen = waitScreen;
    }

    public WaitScreenController getWaitScreen() {
        return this.waitScreen;
    }
}
