/*
 * Lays out the tablet HUD screen over the stage. buildContent adds the stage and a draggable main
 * view, creates the screen's controllers and places their views into the main view. It then posts
 * a task that syncs HUD visibility with tutorial completion and starts listening for option
 * changes. Each option change repeats that sync and posts an invalidate. doLayout stacks views
 * top-down, carrying a running y (mainViewTop) through the header, forecast panel and time bar,
 * and a running bottom limit that becomes the main view's height.
 */
package yo.app.tablet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import yo.app.AppCore;
import app.gesture.InspectorController;
import yo.app.social.SocialLinkWidget;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.forecast.widget.AlarmPrompt;
import yo.app.forecast.widget.DraggablePanel;
import yo.app.forecast.widget.ForecastPanelController;
import yo.app.forecast.widget.HudComponents;
import yo.app.forecast.widget.InfoFlowController;
import yo.app.forecast.widget.LandscapeUndoController;
import yo.app.forecast.widget.LiveButton;
import yo.app.forecast.widget.PrecipitationChanceView;
import yo.app.forecast.widget.SwipeSunController;
import yo.app.forecast.widget.TimeBarController;
import yo.app.forecast.widget.TimeIndicatorPanel;
import app.worldcup.WorldCupContainer;
import yo.app.model.LocationHolder;
import yo.host.settings.HostModel;
import yo.host.options.DebugOptions;
import yo.host.options.FeatureFlags;
import yo.host.options.GeneralOptions;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.model.repository.Options;

public class TabletScreen extends AbstractHudScreen {
    
    /**
     * Kept in a field so that the exact instance added in reapplyOptions can be removed during
     * disposal.
     */
    private EventListener optionsListener;
    /**
     * An empty container added first to the main view; doLayout inserts the inspector folder at
     * its index, so the folder sits just ahead of it in child order.
     */
    private DisplayObjectContainer hudLayer;

    public TabletScreen(AppCore app) {
        super(app);
        optionsListener = (EventListener<Event>) event -> TabletScreen.this.addGameBox(event);
    }

    @Override
    protected void buildContent() {
        YoStage yoStage = stage;
        // The stage is added to this screen before mainView, so it comes earlier in child order
        // than the whole HUD.
        addChild(yoStage);
        yoStage.setVisible(true);
        this.mainView = new DraggablePanel(this);
        mainView.name = "hud";
        addChild(mainView);

        menu = new HudComponents(app);
        sideMenu = new ForecastPanelController(app);
        header = new TimeBarController(app);
        tabBar = new TimeIndicatorPanel(this);
        panelController = new InspectorController(this);
        sideBar = new InfoFlowController(this);
        topBar = new LiveButton(this);
        footer = new PrecipitationChanceView(this);
        bottomBar = new LandscapeUndoController(this);
        infoPanel = new SwipeSunController(this);
        alarmPrompt = new AlarmPrompt(this);
        hudLayer = new DisplayObjectContainer();

        // The order of these calls fixes the child order inside the main view, with hudLayer
        // first.
        mainView.addChild(hudLayer);
        mainView.addChild(menu.getOrCreateHudRoot());
        mainView.addChild(sideMenu.getPanel());
        mainView.addChild(header.ensureTimeBar());
        mainView.addChild(tabBar.getTimeIndicator());
        // Single smart card mode selects slider mode 0; otherwise mode 1 is used.
        int sliderMode = !FeatureFlags.isSingleSmartCardMode() ? 1 : 0;
        mainView.getSlider().setMode(sliderMode);
        // The listener hookup is deferred to the task runner, and reapplyOptions checks isDisposed
        // because the screen may be gone by the time the task runs.
        SystemContext.getInstance().taskRunner.post(() -> reapplyOptions());
    }
    

    private Unit reapplyOptions() {
        if(isDisposed()) return null;
        updateHudOffset();
        Options.getRead().onChange.add(optionsListener);
        return null;
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // The header acts as the marker that teardown has not yet run; because it is nulled below,
        // a repeated call skips the whole block.
        if(header != null){
            menu.disposeComponents();
            menu = null;
            sideMenu.dispose();
            sideMenu = null;
            header.detach();
            header = null;
            tabBar.dispose();
            tabBar = null;
            panelController.dispose();
            panelController = null;
            sideBar.dispose();
            sideBar = null;
            topBar.dispose();
            topBar = null;
            footer.detach();
            footer = null;
            bottomBar.detach();
            bottomBar = null;
            // The listener removal goes through the same task runner that the add in
            // reapplyOptions was posted to.
            SystemContext.getInstance().taskRunner.post(new Function0() {
                @Override
                public Object invoke() {
                    return clearOptionsListener();
                }
    
                public Unit clearOptionsListener() {
                    Options.getRead().onChange.remove(optionsListener);
                    return null;
                }
            });
        }
        super.doBeforeChildrenDispose();
    }

    private void addGameBox(Event event) {
        // Option events can arrive after disposal, so nothing is touched on a disposed screen.
        if(isDisposed()) return;
        updateHudOffset();
        getThreadController().post(() -> invalidateLayout());
    }

    private Unit invalidateLayout() {
        this.invalidate();
        return null;
    }

    private void updateHudOffset() {
        // The tutorial flag is read now and captured by the lambda; the posted call applies it
        // later.
        final boolean complete = GeneralOptions.isTutorialComplete();
        getThreadController().post(() -> { setHudVisible(complete); return kotlin.Unit.INSTANCE; }); 
    }

    private void setHudVisible(boolean complete) {
        // This is checked again because the screen may have been disposed between posting and
        // running.
        if(isDisposed()) return;
        mainView.setShown(complete);
    }

    @Override
    protected void doLayout() {
        boolean RTL = Strings.rtl;
        float scale = getStage().getResourceManager().getScaleFactor();
        LocationHolder locationHolder = this.app.getModel();
        boolean singleSmartCardMode = FeatureFlags.isSingleSmartCardMode();

        // Without a stage there is nothing to lay out, so the method logs and stops before any
        // view is placed.
        if (this.stage == null) {
            DebugLog.logSevere("View, yostage missing");
            return;
        }
        float stageWidth = getWidth();
        float stageHeight = getHeight();
        // A zero width or height means the screen has not been sized yet, so layout is skipped and
        // will be done on a later pass.
        if (stageWidth == 0.0F || stageHeight == 0.0F) {
            DebugLog.logSevere("AppTabletScreenController.afterPreload(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);

            return;
        }
        // rm is the base margin of 4 scaled units used throughout; at scale 2 it is 8, and it also
        // sets minAlpha and maxAlpha.
        float rm = scale * 4.0F;
        this.minAlpha = rm;
        this.maxAlpha = rm;

        if (this.background.parent != null) {
            this.background.setWidth(getWidth());
            this.background.setHeight(getHeight());
        }
        Control hudRoot = this.menu.getOrCreateHudRoot();
        boolean headerEnabled = FeatureFlags.isEnabled("header");
        // Layout mode 2 hides the header, the forecast panel and the time bar alike.
        boolean headerVisible = (headerEnabled) && this.layoutMode != 2;
        if (hudRoot != null) {
            hudRoot.setVisible(headerVisible);
        }
        float mainViewTop = 0.0F;
        if (headerVisible) {
            hudRoot.setX(0.0F);
            hudRoot.setY((float)Math.floor(0.0F));
            // The header is 64 scaled units tall, floored, so scale 1.5 gives 96.
            hudRoot.setSize(stageWidth, (float)Math.floor(64.0F * scale));
            mainViewTop += hudRoot.getHeight();
        }
        Control panelView = this.sideMenu.getPanel();

        boolean forecastPanelVisible = (FeatureFlags.isEnabled("forecastPanel")) && this.layoutMode != 2;
        if (panelView != null) {
            panelView.setVisible(forecastPanelVisible);
        }
        if (forecastPanelVisible) {
            // The forecast panel rounds its top corners only in portrait.
            this.sideMenu.getPanelOrNull().setRoundTop(getStage().getPortrait());
            panelView.setWidth(stageWidth);
            // The panel is validated before its height is read, so mainViewTop grows by its
            // current height.
            panelView.validate();
            panelView.setX(0.0F);
            panelView.setY((float)Math.floor(mainViewTop));

            mainViewTop += panelView.getHeight();
        }
        Control timeBarView = this.header.ensureTimeBar();
        boolean timeBarEnabled = FeatureFlags.isEnabled("timeBar");
        boolean timeBarVisible = (timeBarEnabled) && this.layoutMode != 2;
        if (timeBarView != null) {
            timeBarView.setVisible(timeBarVisible);
        }
        if (timeBarVisible) {
            timeBarView.setWidth(stageWidth);
            timeBarView.validate();
            timeBarView.setX(0.0F);
            timeBarView.setY((float)Math.floor(mainViewTop));

            mainViewTop += timeBarView.getHeight();
        }
        // Only the main view offset includes the debug bar; the views below keep placing
        // themselves from mainViewTop. At scale 2, with the header and a 40-unit time bar shown,
        // mainViewTop is 168 and the offset is 308.
        float mainViewOffset = mainViewTop;
        if (DebugLog.showDebugBar) {
            mainViewOffset += 70.0F * scale;
        }
        this.mainView.setOffset(mainViewOffset);

        InspectorFolder folder = this.panelController.getFolder();
        // The inspector folder is created lazily on the first layout and inserted at hudLayer's
        // index.
        if (folder == null) {
            ClassicInspector inspector =  new ClassicInspector(locationHolder.getMomentModel());
            inspector.allowClip = HostModel.isStable;
            inspector.setInteractive(true);
            TemperatureIndicator temperatureIndicator = new TemperatureIndicator(locationHolder.getMomentModel());
            folder = this.panelController.createFolder(inspector, temperatureIndicator);
            int index = this.mainView.getChildren().indexOf(this.hudLayer);

            this.mainView.addChildAt(folder, index);
        }

        // A pending size change is reported to the folder as a rotation.
        if (myIsSizeInvalid) {
            folder.wasRotated();
        }
        if (folder != null) {
            folder.setVisible(true);
        }
        boolean temperatureIndicatorExpandable = (singleSmartCardMode) && !FeatureFlags.isExpandDisabled();
        this.panelController.getTemperatureIndicator().setExpandable(temperatureIndicatorExpandable);
        folder.setWidth(stageWidth);
        folder.setStageHorizontalMargin((int)rm);
        folder.validate();
        folder.setX(0.0F);
        folder.setY(mainViewTop + rm);

        // The running bottom limit starts at the folder's bottom in single smart card mode and at
        // 0 otherwise. Each stacked control below can only raise it.
        float navbarBottomLimit = folder.getY() + folder.getHeight();
        folder.getView().getX();
        if (!singleSmartCardMode)
        {
            navbarBottomLimit = 0.0F;
        }
        // tabY is used only as the right-to-left overlay offset.
        int tabY = (int)(mainViewOffset + rm);

        Control tabBarView = this.tabBar.getTimeIndicator();
        if (tabBarView != null) {
            tabBarView.setVisible(true);
        }
        tabBarView.validate();
        tabBarView.setX((int)rm);
        // Despite its name, this value is the tab bar's y: mainViewTop plus rm, truncated to an
        // int.
        float infoPanelOffsetX = (int)(mainViewTop + rm);

        tabBarView.setY(infoPanelOffsetX);
        float navBarBottom = tabBarView.getHeight() + infoPanelOffsetX;

        // Left-to-right overlays start rm below the tab bar, while right-to-left ones start at
        // mainViewOffset plus rm.
        int overlayControlsOffsetY = !RTL ? (int)(navBarBottom + rm) : tabY;

        if (navBarBottom > navbarBottomLimit) {
            navbarBottomLimit = navBarBottom;
        }
        Control infoPanelView = this.infoPanel.getView();
        if (infoPanelView.parent == null) {
            this.mainView.addChild(infoPanelView);
        }
        float swipeOffsetX = stageWidth / 2.0F;
        // When the folder view reaches below mainViewTop, the swipe x is the midpoint between the
        // tab bar's right edge and the folder view's x, since the two rm terms cancel. A right
        // edge of 100 and a folder x of 300 give 200; otherwise the swipe x is half the stage
        // width.
        if (mainViewTop < folder.getView().getY() + folder.getView().getHeight() + rm) {
            swipeOffsetX = (this.tabBar.getTimeIndicator().getX() + this.tabBar.getTimeIndicator().getWidth() + rm + folder.getView().getX() - rm) / 2.0F;
        }

        this.infoPanel.setSwipe((int)swipeOffsetX, (int)mainViewTop);

        float leftButtonOffsetX = (float)Math.floor(rm);
        Math.floor(navBarBottom + rm);
        Control buttonView = this.topBar.getButton();
        if (buttonView == null) {
            buttonView = this.topBar.createButton();
            this.mainView.addChild(buttonView);
        }
        buttonView.validate();
        // The button's shown x hugs the right edge minus rm in right-to-left layouts and the left
        // margin otherwise. Its hidden x lies just off-screen on the same side.
        this.topBar.setVisibleX(
                RTL ? (int)(getWidth() - buttonView.getWidth() - rm) : (int)leftButtonOffsetX);

        this.topBar.setHiddenX(RTL ? (int)getWidth() : -(int)buttonView.getWidth());
        this.topBar.refresh();

        buttonView.setY(overlayControlsOffsetY);

        // This running y carries the next free position down the left column: each control sits
        // below the previous one plus rm.
        int rightButtonOffsetY = (int)(overlayControlsOffsetY + (buttonView.getHeight() + rm));
        float precipitationChanceViewHeight = rightButtonOffsetY;
        if (precipitationChanceViewHeight > navbarBottomLimit) {
            navbarBottomLimit = precipitationChanceViewHeight;
        }
        Control precipitationChanceViewContainer = this.footer.getContainer();

        // The precipitation view is attached, placed and counted only while it is visible.
        if (precipitationChanceViewContainer.isVisible())
        {
            if (precipitationChanceViewContainer.parent == null) {
                this.mainView.addChild(precipitationChanceViewContainer);
            }
            precipitationChanceViewContainer.validate();
            precipitationChanceViewContainer.setX(RTL ? (int)(getWidth() - precipitationChanceViewContainer.getWidth() - rm) : (int)leftButtonOffsetX);
            precipitationChanceViewContainer.setY(precipitationChanceViewHeight);

            rightButtonOffsetY = (int)(precipitationChanceViewHeight + precipitationChanceViewContainer.getHeight() + rm);

            precipitationChanceViewHeight = rightButtonOffsetY;
            if (precipitationChanceViewHeight > navbarBottomLimit) {
                navbarBottomLimit = precipitationChanceViewHeight;
            }
        }
        Control bottomBarView = this.bottomBar.getView();
        float bottomBarBottom;
        // The bottom bar follows the same pattern: it is placed below the precipitation view and
        // raises the bottom limit.
        if (this.bottomBar.isVisibleNow())
        {
            if (bottomBarView.parent == null) {
                this.mainView.addChild(bottomBarView);
            }
            bottomBarView.validate();
            this.bottomBar.setShownX((int)(RTL ? getWidth() - bottomBarView.getWidth() - rm : leftButtonOffsetX));

            this.bottomBar.setHiddenX(RTL ? (int)getWidth() : -(int)bottomBarView.getWidth());
            bottomBarView.setY(precipitationChanceViewHeight);

            bottomBarBottom = (int)(precipitationChanceViewHeight + bottomBarView.getHeight() + rm);

            if (bottomBarBottom > navbarBottomLimit) {
                navbarBottomLimit = bottomBarBottom;
            }
        }

        Control infoFlowViewView = this.sideBar.infoFlowPanel;
        // The info flow column starts rm below mainViewTop. The views placed after it stack from
        // its bottom.
        float infoFlowViewOffsetY = mainViewTop + rm;
        if (infoFlowViewView != null) {
            if (infoFlowViewView.parent == null) {
                this.mainView.addChild(infoFlowViewView);
            }
            this.sideBar.layout(infoFlowViewOffsetY);

            infoFlowViewOffsetY = infoFlowViewOffsetY + this.sideBar.infoFlowPanel.getHeight();
        }

        Control viewControllerView = this.viewController.getPanel();
        if ((viewControllerView != null) && (viewControllerView.isVisible())) {
            viewControllerView.setX(0.0F);
            viewControllerView.setY(infoFlowViewOffsetY);
            viewControllerView.setWidth(this.actualWidth);
            infoFlowViewOffsetY += viewControllerView.getHeight() + rm;
        }
        Control overlayControlsView = this.overlayController.getPanel();
        if ((overlayControlsView != null) && (overlayControlsView.isVisible())) {
            // The overlay panel has a fixed x of 140 scaled units and sits 12 scaled units below
            // the running y.
            overlayControlsView.setX(140.0F * scale);
            overlayControlsView.setY(12.0F * scale + infoFlowViewOffsetY);
            infoFlowViewOffsetY += overlayControlsView.getHeight() + rm;
        }

        // The main view becomes exactly as tall as the lowest stacked control, so nothing below
        // that limit belongs to it.
        this.mainView.setSize(stageWidth, navbarBottomLimit);

        boolean socialLinkVisible =
                !GeneralOptions.isImmersiveMode() &&
                !DebugOptions.isSocialLinkDisabled() &&
                !DebugLog.isKiosk &&
                !DebugLog.isDemo;

        Control socialLinkView = this.socialLink;
        // The social link is created on first need and is never recreated; later passes only
        // toggle its visibility.
        if ((socialLinkVisible) && (socialLinkView == null)) {
            this.socialLink = new SocialLinkWidget(this);
            socialLinkView =  this.socialLink;
            socialLinkView.setHeight(32.0F * scale);
            this.socialLink.setHighlighted(true);
            addChild(socialLinkView);
        }
        if (socialLinkView != null) {
            socialLinkView.setVisible(socialLinkVisible);
        }
        float socialLinkHeight = 0.0F;
        if (socialLinkVisible) {
            socialLinkView.setWidth(stageWidth);
            socialLinkView.validate();
            socialLinkView.setX(0.0F);
            // The social link is pinned to the screen bottom, and its height is reserved below the
            // alarm prompt and the game box.
            socialLinkView.setY(getHeight() - socialLinkView.getHeight());

            socialLinkHeight = socialLinkView.getHeight() + 0.0F;
        }

        Control alarmPromptView = this.alarmPrompt.getView();

        if (alarmPromptView != null)
        {
            if (alarmPromptView.isVisible()) {
                if (alarmPromptView.parent == null) {
                    addChild(alarmPromptView);
                }
                if (alarmPromptView.isVisible()) {
                    alarmPromptView.validate();
                    float x = (int)(stageWidth / 2.0F - alarmPromptView.getWidth() / 2.0F);
                    // The prompt sits a quarter of the way down the free space between the info
                    // flow bottom and the social link. With a height of 1000, a 64-unit link, an
                    // info flow bottom at 200 and a 100-unit prompt, (1000−64−200−100)/4+200 gives
                    // 359. The clamp below keeps it at least rm under the info flow.
                    float y = (stageHeight - socialLinkHeight - infoFlowViewOffsetY - alarmPromptView.getHeight()) * 1.0F / 4.0F + infoFlowViewOffsetY;

                    float limit = rm + infoFlowViewOffsetY;
                    if (y <= limit) {
                        y = limit;
                    }
                    alarmPromptView.setX(x);
                    alarmPromptView.setY((int)y);
                    alarmPromptView.getY();
                    alarmPromptView.getHeight();
                }
            }
            else if (alarmPromptView.parent != null) {
                alarmPromptView.parent.removeChild(alarmPromptView);
            }
        }
        boolean gameBoxEnabled = GeneralOptions.isFunEnabled();
        WorldCupContainer worldCupContainer = this.toolbar;
        // The game box container is built lazily, like the social link, and afterwards only its
        // visibility follows the option.
        if ((gameBoxEnabled) && (worldCupContainer == null)) {
            worldCupContainer = new WorldCupContainer(this.app);
            this.toolbar = worldCupContainer;
            this.toolbar.updateItems();
            addChild(worldCupContainer);
        }
        if (worldCupContainer != null) {
            worldCupContainer.setVisible(gameBoxEnabled);
        }
        if (gameBoxEnabled) {
            worldCupContainer.validate();
            // The game box sits directly above the social link.
            worldCupContainer.setY(getHeight() + 0.0F - socialLinkHeight - worldCupContainer.getHeight());
        }

        YoStageModel ym = this.stage.getStageModel();

        // The HUD disclosure y is a fixed 219 scaled units, given both to the stage model and to
        // the stage.
        float hudDisclosureY = scale * 219.0F;
        ym.setScreenTopY(hudDisclosureY);
        this.stage.setHudDisclosureY((int)hudDisclosureY);

        int stageHeightNoSocialLink = (int)(getHeight() - 0.0F);
        this.stage.setBounds(0.0F, 0.0F, stageWidth, stageHeightNoSocialLink);
        if (this.gameBox != null) {
            this.gameBox.setBounds(0.0F, 0.0F, this.stage.getWidth(), this.stage.getHeight());
        }
        // The after-layout event fires only once every view has been placed.
        getOnAfterLayout().dispatch(null);
    }

}
