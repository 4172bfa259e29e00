/*
 * Briefly shows the location title after the location changes. The location listener sets the
 * text, shows the label, applies the stage's colour and alpha, and restarts a 2000 ms timer. When
 * the timer fires, the label is hidden. The owner is invalidated on each change so its layout can
 * recentre the title. Both listeners are added in the constructor and removed in doDispose, which
 * also cancels the timer.
 */
package yo.wallpaper.view2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.view.StageView;
import rs.lib.texture.text.TextField;
import rs.lib.util.Utils;

import yo.lib.model.location.Location;

public class LocationTitleView extends LayoutContainer {
    public TextField titleLabel;
    private Timer timer;
    private BaseWallpaperView owner;

    public LocationTitleView(BaseWallpaperView owner) {
        super(createLayoutAlgorithm());
        this.owner = owner;

        // Requires the owner to be on a stage already, since its resource manager is read here.
        TextField label = new TextField(owner.getStage().getResourceManager().getOwner().getFirstSlot());
        this.titleLabel = label;
        label.setText("");
        addChild(label);

        this.timer = new Timer(2000L, 1);
        this.timer.getEventDispatcher().add(this.visibilityListener);

        this.owner.getWallpaper().getModel().getLocation().onChange.add(locationListener);
    }

    @Override
    protected void doDispose() {
        this.owner.getWallpaper().getModel().getLocation().onChange.remove(this.locationListener);

        this.timer.getEventDispatcher().remove(this.visibilityListener);
        this.timer.cancel();
        this.timer = null;
    }

    private static LayoutAlgorithm createLayoutAlgorithm() {
        LayoutAlgorithm layout = new LayoutAlgorithm();
        return layout;
    }

    /**
     * Colour and alpha come from the "color" and "alpha" parameters of the stage's resource
     * manager. Nothing happens while the view is off stage.
     */
    private void updateTitle() {
        if (getStage() == null) return;

        StageView resources = getStage().getResourceManager();

        int color = resources.getIntParam("color");
        float alpha = resources.getFloatParam("alpha");

        this.titleLabel.setColor(color);
        this.titleLabel.setAlpha(alpha);
    }

    private EventListener locationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Location location = LocationTitleView.this.owner.getWallpaper().getModel().getLocation();

            location.getId();
            // Changes that arrive while the renderer is paused are dropped, so the title stays as
            // it was until the next change.
            if (getStage().getOwner().isPaused()) return;

            if (location.getInfo() == null) {
                // A location without info is treated as an error and stops handling here.
                throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
            }
            String title = location.getInfo().formatTitle();
            // Only a different title restarts the display. stop() then start() gives the label a
            // full 2000 ms after the latest change.
            if (!Utils.areEqual(LocationTitleView.this.titleLabel.getText(), title)) {
                LocationTitleView.this.titleLabel.setText(title);
                LocationTitleView.this.titleLabel.setVisible(true);
                LocationTitleView.this.updateTitle();
                LocationTitleView.this.invalidate();
                LocationTitleView.this.timer.stop();
                LocationTitleView.this.timer.start();
            }
            LocationTitleView.this.owner.invalidate();
        }
    };

    private EventListener visibilityListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            LocationTitleView.this.titleLabel.setVisible(false);
        }
    };
}
