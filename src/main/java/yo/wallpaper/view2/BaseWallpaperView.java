/*
 * Abstract base for the wallpaper's on-screen views. It places the YoStage in a layer whose y
 * offset can be animated, and it holds a content root for the location title, the overlay widget
 * and the clock that subclasses add. The stage field must be set before initialize(), which builds
 * these children and then calls createContent() and requests a redraw. Overlay visibility and
 * resize events, and setShifted, all call invalidate(), which leads to the subclass's doLayout.
 * Changes to the stage model refresh the dark-glass alpha.
 */
package yo.wallpaper.view2;

import rs.lib.SystemContext;
import rs.lib.animation.PropertyAnimator;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import rs.lib.gl.display.LayoutUtils;
import rs.lib.gl.control.Control;
import rs.lib.system.ScreenUtil;
import rs.lib.texture.ColorQuad;
import rs.lib.util.FloatFormat;

import yo.app.forecast.widget.LandscapePanel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.ui.WallpaperWidget;

public abstract class BaseWallpaperView extends Control {

    /**
     * Must be assigned before initialize(), which adds it to the layer and reads its landscape
     * container.
     */
    public YoStage stage;
    protected Control contentRoot;
    protected DisplayObjectContainer layer;
    // dark gradient at the top of the screen
    protected ColorQuad topCover;
    protected ColorQuad darkGlassCover;
    protected ColorQuad bottomCover;
    protected LocationTitleView titleView;
    protected LandscapePanel overlay;
    protected Wallpaper.Engine wallpaper;
    protected boolean shifted;
    protected int statusBarHeight;
    protected LandscapeMirror landscapeHolder;
    private PropertyAnimator tweener;
    private float lastOffsetY;
    /**
     * The listeners are kept in fields so that doBeforeChildrenDispose can remove the same
     * instances it added.
     */
    private EventListener visibleListener = (EventListener<Event>) e -> BaseWallpaperView.this.onVisibleChanged(e);

    private EventListener resizeListener = (EventListener<Event>) e -> BaseWallpaperView.this.onResized(e);

    /**
     * Re-applies the dark-glass alpha on each stage-model change, but only after getDarkGlassCover
     * has created the cover.
     */
    private EventListener stageModelListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (BaseWallpaperView.this.darkGlassCover != null) BaseWallpaperView.this.applyDarkGlassAlpha(BaseWallpaperView.this.darkGlassCover);
        }
    };

    public BaseWallpaperView(Wallpaper.Engine wallpaper) {
        this.lastOffsetY = 0f;
        this.wallpaper = wallpaper;

        this.bottomCover = new ColorQuad();
        this.bottomCover.name = "bottom_cover";

        this.layer = new DisplayObjectContainer();
        addChild(this.layer);

        this.bottomCover.setVertexColor24(0, 0);
        this.bottomCover.setVertexColor24(1, 0);
        this.bottomCover.setVertexColor24(2, 0xff000000);
        this.bottomCover.setVertexColor24(3, 0xff000000);
    }
    protected abstract void createContent();

    public void initialize() {
        // Read here because PortraitWallpaperView starts its clock below the status bar.
        this.statusBarHeight = ScreenUtil.getStatusBarHeight(SystemContext.getInstance().getContext());

        this.layer.addChild(this.stage);

        this.contentRoot = new Control();
        addChild(contentRoot);

        // Needs this view to be on a stage already, because the LocationTitleView constructor
        // reads owner.getStage().
        this.titleView =  new LocationTitleView(this);
        LayoutUtils.applyLayout(this.contentRoot, this.titleView, true);

        // The mirror copies part of the stage's landscape container. Subclass layouts place it
        // directly under the stage to fill the strip left by the top inset.
        this.landscapeHolder = new LandscapeMirror(this.wallpaper.getView().renderer);
        this.landscapeHolder.setSource(this.stage.getLandscapeContainer());

        this.overlay = new WallpaperWidget(this.stage);
        contentRoot.addChild(this.overlay);

        this.overlay.onVisibleChange.add(this.visibleListener);
        this.overlay.onResize.add(this.resizeListener);

        this.stage.getStageModel().onChange.add(this.stageModelListener);

        // Subclasses create their clock holder here. Their doLayout returns early until it exists.
        createContent();

        this.wallpaper.requestRedraw();
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if(this.overlay != null) {
            this.overlay.onVisibleChange.remove(this.visibleListener);
            this.overlay.onResize.remove(this.resizeListener);
        }

        YoStageModel model = this.stage.getStageModel();
        // Removal is guarded so that disposing works whether or not the listener is still
        // registered.
        if (model.onChange.contains(this.stageModelListener)) {
            model.onChange.remove(this.stageModelListener);
        }
    }

    /**
     * Invalidates only on a real change, so repeated calls with the same value trigger no
     * relayout.
     */
    public void setShifted(boolean value) {
        if (this.shifted == value) return;

        this.shifted = value;
        invalidate();
    }

    /**
     * Created lazily and then reused, so each layout pass changes the same quad.
     */
    protected ColorQuad getTopCover() {
        if (this.topCover == null) {
            this.topCover = new ColorQuad();
            this.topCover.name = "top_cover";
            this.topCover.setVertexColor24(0, Integer.MIN_VALUE);
            this.topCover.setVertexColor24(1, Integer.MIN_VALUE);
            this.topCover.setVertexColor24(2, 0);
            this.topCover.setVertexColor24(3, 0);
        }
        return this.topCover;
    }

    protected ColorQuad getDarkGlassCover() {
        if (this.darkGlassCover == null) {
            this.darkGlassCover = new ColorQuad();
            this.darkGlassCover.name = "darkGlass";
            this.darkGlassCover.setVertexColor24(0, 1610612736);
            this.darkGlassCover.setVertexColor24(1, 1610612736);
            this.darkGlassCover.setVertexColor24(2, 1610612736);
            this.darkGlassCover.setVertexColor24(3, 1610612736);
        }
        return this.darkGlassCover;
    }

    /**
     * Starts with lastOffsetY = 0, so a first call with 0 returns at once. The first call with a
     * different offset creates the animator and sets y directly, without animating. Later calls
     * cancel any running animation and animate to the new value over 250 ms. For example, -30
     * jumps straight to -30, and a following 0 slides back to 0.
     */
    protected void animateOffsetY(float offsetY) {
        if (this.lastOffsetY == offsetY) return;

        this.lastOffsetY = offsetY;
        if (this.tweener == null) {
            // The animator starts with no values. setFloatValues supplies the target before each
            // later start.
            this.tweener = PropertyAnimator.ofFloat(this.layer, "y", new float[0]);
            this.tweener.setDuration(250L);
            this.layer.setY(offsetY);
        } else {
            this.tweener.setFloatValues(new float[]{offsetY});
            if (this.tweener.isRunning()) this.tweener.cancel();
            this.tweener.start();
        }
    }


    /**
     * Maps sun elevation from the range 3..5 onto alpha 0..1. For example, an elevation of 4 gives
     * alpha 0.5.
     */
    protected void applyDarkGlassAlpha(ColorQuad cover) {
        cover.setAlpha(FloatFormat.mapRange((float) this.stage.getStageModel().getAstro().sunMoonState.sunPosition.elevation, 3f, 5f, 0f, 1f));
    }
    private void onResized(Event e) {
        invalidate();
    }

    private void onVisibleChanged(Event event) {
        invalidate();
    }

    public Wallpaper.Engine getWallpaper() { return this.wallpaper; }
}
