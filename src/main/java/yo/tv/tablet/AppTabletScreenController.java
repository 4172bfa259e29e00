/*
 * Builds and lays out a heads-up screen over the landscape stage. buildContent creates the
 * draggable main view, the forecast panel, the time bar, a vertical column of icon buttons and a
 * spacer marker. doLayout stacks the visible widgets top-down on each pass using a running y
 * cursor, and creates the inspector folder, location bar, logo button and toolbar on its first
 * pass. Button presses and model changes are reposted to the task runner or thread controller
 * rather than handled inline. doBeforeChildrenDispose tears down the collaborators and unregisters
 * the options listener, and updateTransition slides the button column using x limits that doLayout
 * computes.
 */
package yo.tv.tablet;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.layout.LayoutConfig;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.texture.TexturedShape;

import yo.activity.DebugMenuDialog;
import yo.app.AppCore;
import app.gesture.InspectorController;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.forecast.widget.DraggablePanel;
import yo.app.forecast.widget.InfoFlowController;
import yo.app.forecast.widget.LiveButton;
import yo.app.forecast.widget.LocationBar;
import yo.app.forecast.widget.PrecipitationChanceView;
import yo.app.forecast.widget.TimeBarController;
import yo.app.forecast.widget.TimeIndicatorPanel;
import yo.app.forecast.widget.ForecastPanelController;
import yo.app.model.LocationHolder;
import app.worldcup.WorldCupContainer;
import yo.host.YoHost;
import yo.host.settings.HostModel;
import yo.host.options.FeatureFlags;
import yo.lib.gl.GlobalAssets;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.model.repository.Options;
import yo.tv.TvFragment;
import yo.tv.TvRootFragment;

public class AppTabletScreenController extends AbstractHudScreen {
    private DebugMenuDialog menuDialog = null;
    /**
     * Kept in a field so the same instance can be added to Options onChange and later removed from
     * it; a new lambda at removal time would be a different object.
     */
    private EventListener<Event> optionsListener = (EventListener<Event>) event -> onOptionsChange(event);

    private EventListener<Event> reloadListener = (EventListener<Event>) event -> onReloadClick(event);

    private EventListener<Event> settingsListener = (EventListener<Event>) event -> onSettingsClick(event);

    private EventListener<Event> menuListener = (EventListener<Event>) event -> onMenuClick(event);

    private EventListener<Event> locationsListener = (EventListener<Event>) event -> onLocationsClick(event);

    private EventListener<Event> currentLocationListener = (EventListener<Event>) event -> onCurrentLocationClick(event);

    /**
     * Raw listener attached to the location bar's tweens when the bar is created in doLayout, and
     * detached in doBeforeChildrenDispose before the bar is disposed.
     */
    private EventListener homeIdListener =
            o -> onHomeLocationChange(o);

    /**
     * Created in buildContent as a LayoutContainer and cast back to that type in doLayout so it
     * can be validated before its width is measured.
     */
    private DisplayObjectContainer buttonBar;
    /**
     * Empty container used only as an index marker: the inspector folder is inserted at its index,
     * so the folder draws beneath everything added after the spacer.
     */
    private DisplayObjectContainer spacer;
    private LocationBar content;
    /**
     * Set in buildContent to 2.5% of the display width and height.
     */
    private Point2 padding = new Point2(0f, 0f);
    // the button bar slides between startX (hidden) and endX (shown)
    private float endX = 0;
    /**
     * Set to minus the measured width of the button bar, so at startX the bar sits entirely left
     * of x = 0.
     */
    private float startX = 0;
    private float tabMargin;
    private float tabGap;
    /**
     * The larger of the gap and the padding. For example, with scale 2 on a 1920x1080 display, the
     * gap is 16 and the padding is 48 by 27, giving leftInset 48 and topInset 27.
     */
    private int leftInset;
    private int topInset;

    public AppTabletScreenController(AppCore app) {
        super(app);
    }

    @Override
    protected void buildContent() {
        YoStage stage = this.stage;
        // Added before mainView, so the stage draws beneath the hud.
        addChild(stage);
        stage.setVisible(true);
        DraggablePanel myMainView = new DraggablePanel(this);
        mainView = myMainView;
        myMainView.name = "hud";
        mainView.setShown(true);
        addChild(mainView);
        float scale = getStage().getResourceManager().getScaleFactor();

        padding.setX(DeviceConfig.getDisplayWidth()*0.025f);
        padding.setY(DeviceConfig.getDisplayHeight() * 0.025f);

        // One scaled gap serves as both tabMargin and tabGap, and as the spacing of the button
        // column.
        float gap = 8 * scale;
        this.tabMargin = gap;
        this.tabGap = gap;
        leftInset = (int)Math.max(tabMargin, padding.getX());
        topInset = (int)Math.max(tabGap, padding.getY());
        header = new TimeBarController(app);
        tabBar = new TimeIndicatorPanel(this);
        panelController = new InspectorController(this);
        sideBar = new InfoFlowController(this);
        topBar = new LiveButton(this);
        footer = new PrecipitationChanceView(this);

        // The spacer is added before the time bar and forecast panel, so a folder inserted at its
        // index ends up below them.
        spacer = new DisplayObjectContainer();
        mainView.addChild(spacer);
        mainView.addChild(header.ensureTimeBar());
        sideMenu = new ForecastPanelController(app);

        mainView.addChild(sideMenu.getPanel());
        // The forecast panel shares the header's time bar instance.
        ForecastPanel panel = sideMenu.getPanelOrNull();
        panel.setTimeBar( header.getTimeBar());
        panel.isFixedWidth = true;
        panel.topMargin = (int)(10 * scale);
        panel.sideMargin = 0;
        panel.showSideFields = false;

        LayoutConfig verticalLayout = new LayoutConfig();
        verticalLayout.setGap(gap);
        buttonBar = new LayoutContainer(verticalLayout);
        mainView.addChild(buttonBar);
        TextureAtlas atlas = GlobalAssets.getInstance().atlas;

        // Each button follows the same steps: init before setting the icon, then attach the scroll
        // host, add it to the column and register its press listener. When getRole() returns 2 the
        // button is hidden, but it is still added and still wired.
        SkinnedButton b = new SkinnedButton();
        b.name = "tv-button";
        b.init();
        TexturedShape icon = new TexturedShape(atlas.getTexture("landscape"));
        icon.setColor(0xffffff);
        b.setIcon(icon);
        b.setScrollHost(getHudContainer());
        buttonBar.addChild(b);
        if (app.getRole() == 2) {
            b.setVisible(false);
        }
        b.pressDispatcher.add(this.currentLocationListener);

        b = new SkinnedButton();
        b.name = "tv-button";
        b.init();
        b.setIcon(new TexturedShape(atlas.getTexture("reload")));
        b.setScrollHost(getHudContainer());
        buttonBar.addChild(b);
        if (app.getRole() == 2) {
            b.setVisible(false);
        }
        b.pressDispatcher.add(this.reloadListener);

        b = new SkinnedButton();
        b.name = "tv-button";
        b.init();
        b.setIcon(new TexturedShape(atlas.getTexture("tv-settings")));
        b.setScrollHost(getHudContainer());
        buttonBar.addChild(b);
        if (app.getRole() == 2) {
            b.setVisible(false);
        }
        b.pressDispatcher.add(this.settingsListener);

        // The fourth button, which opens the debug menu, exists only when DebugFlags.enabled is
        // set.
        if (DebugFlags.enabled) {
            b = new SkinnedButton();
            b.name = "tv-button";
            b.init();
            b.setIcon(new TexturedShape(atlas.getTexture("ic_more_vert_white_24dp")));
            b.setScrollHost(getHudContainer());
            buttonBar.addChild(b);
            if (app.getRole() == 2) {
                b.setVisible(false);
            }
            b.pressDispatcher.add(this.menuListener);
        }

        mainView.addChild(tabBar.getTimeIndicator());

        // The slider mode is 1 when HostModel.isStable is false, and 0 otherwise.
        mainView.getSlider().setMode(!HostModel.isStable ? 1 : 0);

        // Registration is deferred through the task runner. removeOptionsListener undoes it the
        // same way during disposal.
        SystemContext.getInstance().taskRunner.post(() -> addOptionsListener());
    }

    private kotlin.Unit addOptionsListener(){
        Options.getRead().onChange.add(this.optionsListener);
        return null;
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // When header is null, none of the buildContent widgets are torn down; only the superclass
        // step runs.
        if (this.header == null) {
            super.doBeforeChildrenDispose();
            return;
        }

        // The location bar is created lazily in doLayout, so it can still be null here. Its tween
        // listener is removed before the bar is disposed.
        if (content != null) {
            this.content.tweens.remove(this.homeIdListener);
            this.content.dispose();
            content = null;
        }

        this.sideMenu.dispose();
        this.sideMenu = null;

        this.header.detach();
        this.header = null;

        this.tabBar.dispose();
        this.tabBar = null;

        this.panelController.dispose();
        this.sideBar = null;

        this.topBar.dispose();
        this.topBar = null;

        this.footer.detach();
        this.footer = null;


        // Removal is posted rather than run inline, mirroring how the listener was added.
        SystemContext.getInstance().taskRunner.post(() -> removeOptionsListener());
        super.doBeforeChildrenDispose();
    }

    private kotlin.Unit removeOptionsListener(){
        Options.getRead().onChange.remove(this.optionsListener);
        return null;
    }

    /**
     * Any options change simply invalidates the screen, so the next doLayout pass re-reads the
     * feature flags and recomputes every position.
     */
    private void onOptionsChange(Event e) {
        getThreadController().post(() -> invalidateScreen());
    }

    private kotlin.Unit invalidateScreen(){
        invalidate();
        return null;
    }

    @Override
    protected void doLayout() {
        boolean rtl = Strings.rtl;
        float scale = getStage().getResourceManager().getScaleFactor();
        LocationHolder locationHolder = this.app.getModel();
        boolean isStable = HostModel.isStable;
        YoStage stage = this.stage;
        // Without a stage, or at zero size, layout stops after a debug log and nothing is
        // positioned.
        if (stage == null) {
        	DebugLog.logDebug("View, yostage missing");
            return;
        }
        float w = getWidth();
        float h = getHeight();
        if (w == 0 || h == 0) {
        	DebugLog.logDebug("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);
            return;
        }
        // dh is a running y cursor that starts at topInset and grows by the height of each visible
        // top band. For example, topInset 27 plus a panel of floor(80*2) = 160 gives 187.
        float dh = (float)this.topInset;
        ForecastPanel panel = this.sideMenu.getPanel();
        // The forecast panel is shown only when the "forecastPanel" flag is enabled; when hidden
        // it adds no height to dh.
        boolean isVisible = FeatureFlags.isEnabled("forecastPanel");
        panel.setVisible(isVisible);
        if (isVisible) {
            panel.setRoundTop(false);
            panel.setHeight((int)Math.floor(80 * scale));
            panel.setWidth(w - leftInset * 2);
            // With scale 2 this is floor(228 + 20) = 248.
            panel.minCellWidth = (float)Math.floor(114.0f * scale + 10.0f * scale);
            panel.validate();
            panel.setX((float)leftInset);
            panel.setY((float)Math.floor(dh));
            dh += panel.getHeight();
        }
        Control timeBar = this.header.getTimeBar();
        boolean isTimeBarVisible = FeatureFlags.isEnabled("timeBar");
        timeBar.setVisible(isTimeBarVisible);
        float timeBarMargin = 20 * scale;
        // The side margin is assigned even when the time bar is hidden, so it is already correct
        // if the flag is turned on later.
        this.header.getTimeBar().sideMargin = leftInset + timeBarMargin;
        if (isTimeBarVisible) {
            timeBar.setWidth(w - leftInset * 2);
            timeBar.validate();
            timeBar.setX(leftInset);
            timeBar.setY((float)Math.floor(dh));
            dh += timeBar.getHeight();
        }
        this.mainView.setOffset(dh);
        float mainViewOffsetY = 0;
        // When not stable, the view is shifted up by dh plus half a scaled pixel, and by a further
        // 400*scale when debug logging is enabled. For example, dh 227 at scale 2 gives
        // floor(-228) = -228, then -1028.
        if (!isStable) {
            mainViewOffsetY = (float)Math.floor(-dh - 0.5f * scale);
            if (DebugLog.debugLogEnabled) {
                mainViewOffsetY -= 400f * scale;
            }
        }
        animateY(mainViewOffsetY);
        InspectorFolder folder = this.panelController.getFolder();
        // The inspector folder is built once, from a ClassicInspector and a TemperatureIndicator
        // over the same moment model, and inserted at the spacer's index.
        if (folder == null) {
            ClassicInspector view = new ClassicInspector(locationHolder.getMomentModel());
            view.allowClip = HostModel.isStable;
            view.setInteractive(true);

            TemperatureIndicator temperatureIndicator = new TemperatureIndicator(locationHolder.getMomentModel());
            folder = panelController.createFolder(view, temperatureIndicator);
            int spacerIndex = mainView.getChildren().indexOf(spacer);
            mainView.addChildAt(folder, spacerIndex);
        }
        if (folder != null) {
            folder.setVisible(true);
        }
        float x = leftInset;
        // The temperature indicator is expandable only when stable and when expansion is not
        // disabled by feature flag.
        boolean expandable = isStable && !FeatureFlags.isExpandDisabled();
        panelController.getTemperatureIndicator().setExpandable(expandable);
        folder.setWidth(w);
        folder.setStageHorizontalMargin(leftInset);
        folder.validate();
        folder.setX(0.0f);
        folder.setY(this.tabGap + dh);
        // mainViewY is the folder's bottom edge, forced to 0 when not stable. Later it is compared
        // with the tab bar's bottom.
        float mainViewY = folder.getY() + folder.getHeight();
        folder.getView().getX();
        if (!isStable) {
            mainViewY = 0;
        }
        float contentX = leftInset;
        // The location bar goes one tabGap below dh, the same y the folder receives.
        float contentY = (float)Math.floor(this.tabGap + dh);

        LocationBar locationBar = this.content;
        // The location bar is created once, with a height of 53*scale and a minimum width of
        // 225*scale. Later passes only reposition it.
        if (locationBar == null) {
            locationBar = new LocationBar(this.app);
            this.content = locationBar;
            this.content.setHeight(53.0f * scale);
            this.content.setMinWidth(225.0f * scale);
            this.content.tweens.add(this.homeIdListener);
            this.mainView.addChild(this.content);
        }
        Control contentView = this.content;
        contentView.setVisible(true);
        contentView.validate();
        contentView.setX((float)Math.floor(contentX));
        // x is set immediately, while y is animated to its target.
        this.content.animateToY(contentY);
        // The tab row starts one gap below the location bar. For example, contentY 243 with a bar
        // height of 106 and a gap of 16 gives tabY 365.
        float tabY = contentY + (contentView.getHeight() + this.tabGap);
        float tabX = leftInset;
        Control tabBarContainer = this.tabBar.getTimeIndicator();
        if (tabBarContainer != null) {
            tabBarContainer.setVisible(true);
        }
        tabBarContainer.validate();
        tabBarContainer.setX((float)Math.floor(tabX));
        tabBarContainer.setY(tabY);
        float tabBottom = tabY + tabBarContainer.getHeight();
        boolean threeRowsFit = tabBottom > mainViewY;
        // The bar must be validated before its width is read; otherwise startX would come from a
        // stale size.
        this.endX = (float)this.leftInset;
        ((LayoutContainer)this.buttonBar).validate();
        this.startX = -DisplayUtil.INSTANCE.getWidth(this.buttonBar);
        // When not stable, the column starts hidden at startX and updateTransition later moves it
        // toward endX.
        float buttonBarX = !isStable ? startX : endX;

        float buttonBarY = (float)Math.floor(this.tabGap + tabBottom);

        this.buttonBar.setX((int)buttonBarX);
        this.buttonBar.setY((int)buttonBarY);
        float buttonBarBottom = buttonBarY + DisplayUtil.INSTANCE.getHeight(this.buttonBar);
        // The logo button is placed one gap below the bottom of the button column.
        int locationButtonNextY = (int)(buttonBarBottom + this.tabGap);
        float sideX = leftInset;
        float weatherText1Y = (float)Math.floor(tabBottom + this.tabGap);

        Control logoControl = this.topBar.getButton();
        if (logoControl == null) {
            logoControl = this.topBar.createButton();
            this.mainView.addChild(logoControl);
        }
        logoControl.validate();

        // In right-to-left layouts the logo is mirrored: visible flush to the right margin, hidden
        // just past the right edge instead of left of zero.
        this.topBar.setVisibleX(rtl ? (int)(getWidth() - logoControl.getWidth() - this.tabMargin) : (int)sideX);
        this.topBar.setHiddenX(rtl ? (int)getWidth() : -(int)logoControl.getWidth());

        this.topBar.refresh();
        float logoY = locationButtonNextY;
        logoControl.setY(logoY);

        float logoBottom = (int)(logoY + (logoControl.getHeight() + this.tabGap));
        // weatherText1Bottom becomes the largest of three values: the tab-bottom plus gap,
        // logoBottom, and buttonBarBottom.
        float weatherText1Bottom = Math.max(weatherText1Y, logoBottom);
        if (!(weatherText1Bottom > buttonBarBottom)) {
            weatherText1Bottom = buttonBarBottom;
        }
        float weatherText2Bottom;
        Control weatherText2Control = this.footer.getContainer();
        // The footer is laid out only when it is visible. It is attached lazily, placed under the
        // logo, and its bottom never rises above weatherText1Bottom.
        if (weatherText2Control.isVisible()) {
            if (weatherText2Control.parent == null) {
                this.mainView.addChild(weatherText2Control);
            }
            weatherText2Control.validate();
            weatherText2Control.setX(rtl ? (int)(getWidth() - weatherText2Control.getWidth() - this.tabMargin) : (int)sideX);
            weatherText2Control.setY(logoBottom);
            weatherText2Bottom = (int)(logoBottom + weatherText2Control.getHeight() + this.tabGap);
            if (!(weatherText2Bottom > weatherText1Bottom)) {
                weatherText2Bottom = weatherText1Bottom;
            }
        } else {
            weatherText2Bottom = weatherText1Bottom;
        }

        // The side bar and the overlay share a y of dh plus the scaled time bar margin.
        float sideBarPanelY = dh + timeBarMargin;

        Control folderView = this.sideBar.infoFlowPanel;
        if (folderView != null) {
            if (folderView.parent == null) {
                this.mainView.addChild(folderView);
            }
            this.sideBar.layout(sideBarPanelY);
        }

        Control overlayView = this.overlayController.getPanel();
        if (overlayView != null && overlayView.isVisible()) {
            overlayView.setX(0.0f);
            overlayView.setY(sideBarPanelY);
            overlayView.getHeight();
        }
        // mainView's height is the lowest bottom edge computed above, so the draggable view covers
        // every stacked widget.
        this.mainView.setSize(w, weatherText2Bottom);

        // The toolbar is created once and added to the screen itself rather than to mainView. It
        // is pinned to the bottom, its height plus padding.y above the screen's lower edge.
        WorldCupContainer worldCupContainer = this.toolbar;
        if (worldCupContainer == null) {
            this.toolbar = worldCupContainer = new WorldCupContainer(this.app);
            worldCupContainer.updateItems();
            this.addChild(worldCupContainer);
        }
        if (worldCupContainer != null) {
            worldCupContainer.setVisible(true);
        }
        worldCupContainer.validate();
        worldCupContainer.setX((float)this.leftInset);
        worldCupContainer.setY(this.getHeight() + 0.0f - (float)0 - worldCupContainer.getHeight() - padding.getY());
        this.stage.getStageModel().setScreenTopY(100 * scale);
        // The stage gets the full width, but a height one less than the screen.
        int stageHeight = (int)(this.getHeight() - 1);
        stage.setBounds(0,0,w, stageHeight);
    }

    @Override
    public void updateTransition(float f) {
        super.updateTransition(f);
        this.buttonBar.setX(this.startX + (this.endX - this.startX)*f);
    }

    /**
     * Returns the location bar, which is null until the first doLayout pass has run.
     */
    public LocationBar updateHudOffset() {
        return this.content;
    }

    private void onReloadClick(Event e) {
        SystemContext.getInstance().taskRunner.post(() -> reloadLocation());
    }

    private kotlin.Unit reloadLocation(){
        app.loadWeather();
        return null;
    }

    private void onSettingsClick(Event e) {
        SystemContext.getInstance().taskRunner.post(() -> openSettings());
    }

    private kotlin.Unit openSettings(){
        ((TvFragment) app.getFragmentActivity()).getRootFragment().openSettings();
        return null;
    }


    private void onMenuClick(Event e) {
        SystemContext.getInstance().taskRunner.post(() -> showMenuDialog());
    }

    /**
     * The dialog wrapper is created once and reused; a fresh dialog is built from it on each
     * press.
     */
    private kotlin.Unit showMenuDialog(){
        if (menuDialog == null) {
            menuDialog = new DebugMenuDialog(app);
        }
        menuDialog.createDebugDialog().show();
        return null;
    }

    private void onLocationsClick(Event event) {
        SystemContext.getInstance().taskRunner.post(() -> openLocations());
    }

    private kotlin.Unit openLocations(){
        ((TvFragment) app.getFragmentActivity()).getRootFragment().showLocationSelector();
        return null;
    }

    /**
     * The location id is read at press time, before posting, so the posted task uses the location
     * that was current when the button was pressed.
     */
    private void onCurrentLocationClick(Event event) {
        String ui_tag = app.getModel().getLocation().getId();
        SystemContext.getInstance().taskRunner.post(() -> showLocation(ui_tag));
    }

    private kotlin.Unit showLocation(String ui_tag){
        // Maps the location id to a landscape id and starts landscape selection with it.
        String id = YoHost.getInstance().getRandomLandscapeSettings().findLandscapeIdForLocation(ui_tag);
        ((TvFragment)app.getFragmentActivity()).startLandscapeSelection(id);
        return null;
    }

    private void onHomeLocationChange(Object msg) {
        SystemContext.getInstance().taskRunner.post(() -> updateHomeButton());
    }

    /**
     * Returns quietly when either fragment is missing. Otherwise it opens search when
     * getFixedHomeId() is null, and the location selector when it is not.
     */
    private kotlin.Unit updateHomeButton(){
        TvFragment fragment = (TvFragment)app.getFragmentActivity();
        if (fragment == null) {
            return null;
        }
        TvRootFragment workerFragment = fragment.getRootFragment();
        if (workerFragment == null) {
            return null;
        }
        boolean isFixed = YoHost.getInstance().getModel().getLocationManager().getFixedHomeId() == null;
        if (isFixed) {
            workerFragment.openSearch();
        } else {
            workerFragment.showLocationSelector();
        }
        return null;
    }


}
