/*
 * Builds and lays out a heads-up overlay above a stage for portrait and landscape. buildContent
 * adds the stage and a draggable main view, creates the component controllers and posts a task
 * that subscribes to option changes. Each option change re-reads the tutorial flag, updates
 * whether the main view is shown and invalidates the screen. doLayout stacks the header controls
 * from the top, then places the rest in a left and a right column, tracking the lowest bottom
 * seen; that value sizes the main view and drives the placement of the info flow, alarm prompt and
 * stage bounds. doBeforeChildrenDispose releases the controllers and listeners in reverse of how
 * they were attached.
 */
package yo.app.phone;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.texture.TexturedShape;
import rs.lib.calendar.Strings;

import yo.activity.MainFragment;
import yo.app.AppCore;
import yo.app.model.LocationHolder;
import app.gesture.InspectorController;
import yo.app.social.SocialLinkWidget;
import app.worldcup.WorldCupContainer;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.forecast.widget.AlarmPrompt;
import yo.app.forecast.widget.DraggablePanel;
import yo.app.forecast.widget.ForecastPanelController;
import yo.app.forecast.widget.HudComponents;
import yo.app.forecast.widget.InfoFlowController;
import yo.app.forecast.widget.LandscapeUndoController;
import yo.app.forecast.widget.LiveButton;
import yo.app.forecast.widget.LocationBar;
import yo.app.forecast.widget.PrecipitationChanceView;
import yo.app.forecast.widget.SwipeSunController;
import yo.app.forecast.widget.TimeBarController;
import yo.app.forecast.widget.TimeIndicatorPanel;
import yo.app.forecast.widget.WeatherForecastContent;
import yo.app.view.AppView;
import yo.host.options.DebugOptions;
import yo.host.options.FeatureFlags;
import yo.host.options.GeneralOptions;
import yo.lib.gl.GlobalAssets;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.model.repository.Options;

public class PhoneScreenController extends AbstractHudScreen {
	/**
	 * Created lazily in doLayout, and only when the menu button is first shown; its press handler
	 * is stageListener.
	 */
	private SkinnedButton myMenuButton;
	/**
	 * Held in a field so the same instance that is added to the Options change signal can later be
	 * removed from it.
	 */
	private EventListener<Event> optionsListener;
	private EventListener<Event> stageListener;
	/**
	 * Created lazily in doLayout the first time the location bar should show; disposal removes
	 * activityListener from it first.
	 */
	private LocationBar content;
	/**
	 * Empty container used as a position anchor: the inspector folder is inserted at its child
	 * index, so the folder lands before it and before everything added after it.
	 */
	private DisplayObjectContainer hudContainer;

	/**
	 * Both listeners are built once here so that the add and remove calls later get identical
	 * instances.
	 */
	public PhoneScreenController(AppCore app) {
		super(app);
		optionsListener = (event) -> {
			onMessageClosed(event);
		};

		stageListener = (e) -> addGameBox(e);
	}

	@Override
	protected void buildContent() {
		// The stage goes in before mainView, so mainView comes later in this screen's child list.
		addChild(stage);

		mainView = new DraggablePanel(this);
		mainView.name = "hud";
		addChild(mainView);

		this.menu = new HudComponents(this.app);
		this.sideMenu = new ForecastPanelController(this.app);
		this.header = new TimeBarController(this.app);
		this.tabBar = new TimeIndicatorPanel(this);
		this.panelController = new InspectorController(this);
		this.sideBar = new InfoFlowController(this);
		this.topBar = new LiveButton(this);
		this.footer = new PrecipitationChanceView(this);
		this.bottomBar = new LandscapeUndoController(this);
		this.infoPanel = new SwipeSunController(this);
		this.alarmPrompt = new AlarmPrompt(this);

		hudContainer = new DisplayObjectContainer();
		this.mainView.addChild(this.hudContainer);
		this.mainView.addChild(this.menu.getOrCreateHudRoot());
		this.mainView.addChild(this.sideMenu.getPanel());
		this.mainView.addChild(this.header.ensureTimeBar());
		this.mainView.addChild(this.tabBar.getTimeIndicator());
		// Slider mode is 1 when the HUD feature flag is off and 0 when it is on.
		int hidden = !FeatureFlags.isHudEnabled() ? 1 : 0;
		this.mainView.getSlider().setMode(hidden);

		// Subscription is deferred to the task runner; subscribeOptions therefore rechecks
		// isDisposed, since the screen may be gone before the task runs.
		SystemContext.getInstance().taskRunner.post(() -> subscribeOptions());
	}

	private Unit subscribeOptions() {
		if (isDisposed()) {
			return null;
		}

		// Applies the current tutorial state once before listening, so the initial shown state is
		// set even if no change ever fires.
		updateHudOffset();
		Options.getRead().onChange.add(optionsListener);
		return null;
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// Every controller is nulled inside this block along with header, so a second call skips
		// straight to the button and super.
		if (header != null) {
			this.menu.disposeComponents();
			this.menu = null;

			this.sideMenu.dispose();
			this.sideMenu = null;

			this.header.detach();
			this.header = null;

			this.tabBar.dispose();
			this.tabBar = null;

			this.panelController.dispose();
			this.panelController = null;

			this.sideBar.dispose();
			this.sideBar = null;

			this.topBar.dispose();
			this.topBar = null;

			this.footer.detach();
			this.footer = null;

			this.bottomBar.detach();
			this.bottomBar = null;

			if (this.content != null) {
				// Undoes the tweens.add made when the bar was created in doLayout.
				this.content.tweens.remove(this.activityListener);
				this.content.dispose();
				this.content = null;
			}

			// The unsubscribe runs on the same task runner that performed the subscription.
			SystemContext.getInstance().taskRunner.post(new kotlin.jvm.functions.Function0() {
				@Override
				public Object invoke() {
					return unsubscribeOptions();
				}

				public Unit unsubscribeOptions() {
					Options.getRead().onChange.remove(optionsListener);
					return null;
				}

			});
		}

		// Non-null only if doLayout ever made the button visible.
		if (myMenuButton != null) {
			myMenuButton.pressDispatcher.remove(stageListener);
			myMenuButton = null;
		}

		super.doBeforeChildrenDispose();
	}

	/**
	 * Change handler for options: reapplies the shown state, then queues invalidate on the thread
	 * controller; returns early if the screen is already disposed.
	 */
	private void onMessageClosed(Event e) {
		if (isDisposed()) return;
		updateHudOffset();
		getThreadController().post(() -> {
			invalidateSelf();
			return kotlin.Unit.INSTANCE;
		});
	}

	private void invalidateSelf() {
		invalidate();
	}

	private void updateHudOffset() {
		boolean tutorialComplete = GeneralOptions.isTutorialComplete();
		// The flag is read on the calling thread and captured, and only the update of mainView
		// runs on the thread controller.
		getThreadController().post(() -> {
			updateHud(tutorialComplete);
			return kotlin.Unit.INSTANCE;
		});
	}

	private void updateHud(boolean isVisible) {
		// The posted update may run after disposal, so it must not touch mainView then.
		if (isDisposed()) return;
		mainView.setShown(isVisible);
	}

	@Override
	public void setSize(float w, float h) {
		super.setSize(w, h);
	}

	/**
	 * Positions everything from scratch. top accumulates the header stack; rightY and leftY are
	 * the next free y in each column; maxBottom is the lowest bottom placed so far and becomes
	 * hudBottom, the height of mainView.
	 */
	@Override
	protected void doLayout() {
		boolean rtl = Strings.rtl;
		LocationHolder homeHolder = this.app.getModel();
		AppView view = this.app.getView();
		boolean showHud = FeatureFlags.isHudEnabled();
		StageView stageView = view.getStage().getResourceManager();
		float scale = stageView.getScaleFactor();
		float w = this.getWidth();
		float h = this.getHeight();
		// With no size yet, nothing is positioned; the method logs and leaves the previous layout
		// in place.
		if (w == 0 || h == 0) {
			DebugLog.logSevere("AppPhoneScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);
			return;
		}

		// Example: scale 2 gives smallGap 8 and rightButtonGap 4.
		float smallGap = scale * 4;
		float rightButtonGap = scale * 2;

		minAlpha = smallGap;
		maxAlpha = rightButtonGap;

		if (this.background.parent != null) {
			this.background.setWidth(this.getWidth());
			this.background.setHeight(this.getHeight());
		}

		Control menuView = this.menu.getOrCreateHudRoot();
		// Despite its name, this is true only when the stage is portrait and the "header" flag is
		// on.
		boolean tutorialComplete = this.getStage().getPortrait() && (FeatureFlags.isEnabled("header"));
		// layoutMode 2 hides the whole header stack: the menu, forecast panel and time bar.
		boolean menuVisible = tutorialComplete && this.layoutMode != 2;
		if (menuView != null) menuView.setVisible(menuVisible);
		float top = 0;

		if (menuVisible) {
			menuView.setX(0);
			menuView.setY((float) Math.floor(0));
			// Menu height is 56 * scale floored, e.g. scale 2.5 gives 140.
			menuView.setSize(w, (float) Math.floor(56 * scale));
			top += menuView.getHeight();
		}

		boolean showForecast = FeatureFlags.isEnabled("forecastPanel") && this.layoutMode != 2;
		Control forecastView = this.sideMenu.getPanel();
		if (forecastView != null) forecastView.setVisible(showForecast);
		if (showForecast) {
			this.sideMenu.getPanelOrNull().setRoundTop(this.getStage().getPortrait());
			forecastView.setWidth(w);
			forecastView.validate();
			forecastView.setX(0);
			forecastView.setY((float) Math.floor(top));
			top += forecastView.getHeight();
		}

		boolean timeBarVisible = FeatureFlags.isEnabled("timeBar") && this.getStage().getPortrait()
				&& this.layoutMode != 2;
		Control timeBarView = this.header.ensureTimeBar();
		if (timeBarView != null) timeBarView.setVisible(timeBarVisible);
		if (timeBarVisible) {
			timeBarView.setWidth(w);
			timeBarView.validate();
			timeBarView.setX(0);
			timeBarView.setY((float) Math.floor(top));
			top += timeBarView.getHeight();
		}

		// In mode 2 the stacked heights are discarded and top is h - w, e.g. 1080x1920 gives 840.
		if (this.layoutMode == 2) {
			top = h - w;
		}
		int hudTop = (int) top;

		InspectorFolder folder = this.panelController.getFolder();
		// The folder is built on the first layout only, together with its inspector and
		// temperature indicator.
		if (folder == null) {
			PhoneInspector inspector = new PhoneInspector(homeHolder.getMomentModel());
			TemperatureIndicator indicator = new TemperatureIndicator(homeHolder.getMomentModel());
			folder = this.panelController.createFolder(inspector, indicator);
			int hudContainerIndex = mainView.getChildren().indexOf(hudContainer);
			mainView.addChildAt(folder, hudContainerIndex);
		}

		// When the size has changed since the last layout, the folder is told it was rotated
		// before being measured.
		if (this.myIsSizeInvalid) {
			folder.wasRotated();
		}
		if (folder != null) folder.setVisible(true);
		// The folder takes input when the HUD is off or the stage is portrait, and never in mode
		// 2.
		folder.setInteractive((!showHud || this.getStage().getPortrait())
				&& this.layoutMode != 2);
		Inspector fullScreenInspector = folder.getFullView();
		fullScreenInspector.setCrumbBarVisible(this.layoutMode != 2);
		fullScreenInspector.apply();

		// The temperature indicator may expand only in portrait, with the HUD on, in mode 0.
		boolean expandableIndicator = this.getStage().getPortrait() && showHud
				&& this.layoutMode == 0;
		TemperatureIndicator tempIndicator = this.panelController.getTemperatureIndicator();
		tempIndicator.setExpandable(expandableIndicator);
		tempIndicator.validate();

		folder.setWidth(w);
		folder.setStageHorizontalMargin((int) rightButtonGap);
		folder.validate();
		folder.setX(0);
		folder.setY(top + smallGap);
		float folderBottom = folder.getY() + folder.getHeight();
		// The swipe controller is anchored below the folder when it is open, otherwise at the top
		// of the folder area.
		float buttonBottom = folder.isOpen() ? folderBottom : top;

		// With tallHud the offset grows by 150 * scale in portrait or 120 * scale in landscape;
		// e.g. hudTop 200 at scale 2 in portrait gives 500.
		int back = DebugLog.tallHud ? (int) (hudTop + (getStage().getPortrait() ? 150 : 120) * scale) : hudTop;
		mainView.setOffset(back);

		// Starts at the folder bottom; when the folder is closed it becomes the tab bar bottom
		// instead.
		int timeBottom = (int) folderBottom;
		float maxBottom = timeBottom;
		// y of the next control in the right column
		int rightY = (int) (folderBottom + smallGap);

		Control tabBarView = this.tabBar.getTimeIndicator();
		tabBarView.setVisible(true);
		tabBarView.validate();
		float timeY = top + smallGap;
		if (!folder.isOpen()) {
			timeBottom = (int) (timeY + tabBarView.getHeight());
			if (timeBottom > maxBottom) maxBottom = timeBottom;
		}
		float posX;
		// y of the next control in the left column
		int leftY;
		// With the HUD on and the folder open, the tab bar is pushed off the left edge by its
		// width plus 30 * scale, and the left column continues from rightY.
		if (showHud && folder.isOpen()) {
			posX = 0 - tabBarView.getWidth() - 30 * scale;
			leftY = rightY;
		}
		else {
			// In right-to-left text the left column starts below whichever of the right column or
			// the tab bar is lower.
			leftY = rtl ? Math.max(rightY, (int) (timeBottom + smallGap)) : (int) (timeBottom + smallGap);
			posX = rightButtonGap;
		}

		tabBarView.setX((int) posX);
		tabBarView.setY((int) timeY);

		// The menu button shows only in landscape, when the app role is not 2 and layoutMode is 0.
		boolean buttonVisible = !this.getStage().getPortrait() && this.app.getRole() != 2 && this.layoutMode == 0;

		Control buttonView = this.myMenuButton;

		if (buttonVisible) {
			// Created and given its listener once; later layouts only reposition it.
			if (buttonView == null) {
				this.myMenuButton = new SkinnedButton();
				TextureAtlas atlas = GlobalAssets.getInstance().atlas;

				this.myMenuButton.pressDispatcher.add(stageListener);
				buttonView = this.myMenuButton;
				this.mainView.addChild(buttonView);

				((SkinnedButton) buttonView).setIcon(new TexturedShape(
						atlas.getTexture("ic_more_vert_white_24dp")));
				((SkinnedButton) buttonView).setPaddingLeft(smallGap);
				((SkinnedButton) buttonView).setPaddingRight(smallGap);
			}

			buttonView.validate();
			float posMenuY = rightY + smallGap;

			maxBottom = Math.max((int) Math.max(posMenuY, timeBottom), maxBottom);
			rightY = (int) (buttonView.getHeight() + posMenuY + smallGap);

			// Right aligned: e.g. w 1920, gap 4 and width 48 give x 1868.
			buttonView.setX((int) (w - rightButtonGap - buttonView.getWidth()));
			buttonView.setY((int) posMenuY);
		}

		// An existing button is hidden rather than removed when the conditions stop holding.
		if (buttonView != null) buttonView.setVisible(buttonVisible);

		Control sunView = this.infoPanel.getView();
		if (sunView.parent == null) {
			this.mainView.addChild(sunView);
		}
		float posSunX = (w / 2);
		// The swipe point is the horizontal centre at buttonBottom.
		this.infoPanel.setSwipe((int) posSunX, (int) buttonBottom);

		// The forecast content shows only in mode 2 when the moment is not live.
		boolean showWeather = this.layoutMode == 2 && !homeHolder.getMomentModel().moment.isLive();
		if (showWeather && this.weatherForecast == null) {
			this.weatherForecast = new WeatherForecastContent();
			this.mainView.addChild(this.weatherForecast);
		}

		Control contentView = this.weatherForecast;
		if (contentView != null) {
			contentView.setVisible(showWeather);
			if (showWeather) {
				float posContentX = (float) Math.floor(rightButtonGap);
				float posContentY = (float) Math.floor(maxBottom + smallGap);
				contentView.validate();
				contentView.setX((float) Math.floor(posContentX));
				contentView.setY(posContentY);

				// maxBottom is replaced, not maxed, by the forecast bottom, so the location bar
				// below follows it directly.
				maxBottom = posContentY + contentView.getHeight();

				contentView.apply();
			}
		}

		// showWeather is reused for the location bar: forced true in mode 2 or landscape, so the
		// bar can show while the forecast content stays hidden.
		if (this.layoutMode == 2 || !this.getStage().getPortrait()) {
			showWeather = true;
		}

		if (showWeather && this.content == null) {
			this.content = new LocationBar(this.app);
			this.content.setMinWidth(20 * scale);
			this.content.setHeight(32 * scale);
			// Interactivity is fixed at creation from the layoutMode of that moment.
			this.content.setInteractive(this.layoutMode == 0);
			this.content.tweens.add(this.activityListener);
			this.mainView.addChild(this.content);
		}
		Control screen = this.content;
		if (screen != null) {
			screen.setVisible(showWeather);
			if (showWeather) {
				this.content.getLabel().setStyle(stageView.getOwner().getSecondSlot());
				float posContentX = (float) Math.floor(rightButtonGap);
				float posContentY = (float) Math.floor(maxBottom + smallGap);
				// In landscape the bar sits right of the tab bar at the tab bar's y instead of
				// below maxBottom.
				if (!this.getStage().getPortrait()) {
					TimeIndicator tabBar = this.tabBar.getTimeIndicator();
					posContentX = tabBar.getX() + tabBar.getWidth() + rightButtonGap;
					posContentY = tabBar.getY();
				}

				screen.validate();
				screen.setX((float) Math.floor(posContentX));
				screen.setY(posContentY);
				this.content.animateToY(posContentY);
				// In portrait the left column continues below the bar.
				if (this.getStage().getPortrait()) {
					leftY = (int) (posContentY + this.content.getHeight());
				}
				screen.apply();
			}
		}

		posX = (float) Math.floor(rightButtonGap);
		Control button = this.topBar.getButton();
		if (button == null) {
			button = this.topBar.createButton();
			this.mainView.addChild(button);
		}

		button.validate();
		int xVisible = (int) (this.getWidth() - button.getWidth() - rightButtonGap);
		// The button slides between two x values: for left-to-right text it is shown at the gap
		// and hidden at -width; for right-to-left it is shown at the right edge and hidden at the
		// screen width.
		this.topBar.setVisibleX(rtl ? xVisible : (int) posX);
		this.topBar.setHiddenX(rtl ? (int) this.getWidth() : -(int) button.getWidth());
		this.topBar.refresh();

		float posY = leftY;
		button.setY((int) posY);
		posY = (int) (posY + button.getHeight() + smallGap);

		if (posY > maxBottom) maxBottom = posY;

		Control containerView = this.footer.getContainer();
		// The footer container is placed only while already visible, at the right edge for
		// left-to-right text and at the gap for right-to-left, then rightY moves below it.
		if (containerView.isVisible()) {
			if (containerView.parent == null) {
				this.mainView.addChild(containerView);
			}

			containerView.validate();
			containerView.setX(rtl ? (int) posX
					: (int) (this.getWidth() - containerView.getWidth() - rightButtonGap));
			containerView.setY(rightY);

			rightY = (int) (rightY + containerView.getHeight() + smallGap);
			if (rightY > maxBottom) maxBottom = rightY;
		}

		Control bottomBarView = this.bottomBar.getView();
		if (this.bottomBar.isVisibleNow()) {
			if (bottomBarView.parent == null) {
				this.mainView.addChild(bottomBarView);
			}

			bottomBarView.validate();

			// Shown and hidden x mirror those of the top bar but on the opposite side, so the view
			// slides off the near edge.
			this.bottomBar.setShownX((int) (!rtl ? this.getWidth() - bottomBarView.getWidth() - rightButtonGap : posX));
			this.bottomBar.setHiddenX(rtl ? -(int) bottomBarView.getWidth() : (int) this.getWidth());

			bottomBarView.setY(rightY);

			rightY = (int) (rightY + bottomBarView.getHeight() + smallGap);
			if (rightY > maxBottom) maxBottom = rightY;
		}

		float hudBottom = maxBottom;
		{
			// A visible panel spans actualWidth at rightY, and hudBottom never ends above
			// maxBottom.
			Control viewControl = this.viewController.getPanel();
			if (viewControl != null && viewControl.isVisible()) {
				viewControl.setX(0);
				viewControl.setY(rightY);

				float rightmostX = actualWidth;
				viewControl.setWidth(rightmostX);

				hudBottom = (int) (rightY + (viewControl.getHeight() + smallGap));
				if (!(hudBottom > maxBottom)) hudBottom = maxBottom;
			}
		}

		// infoFlowController
		float afterViewTop;
		{
			Control infoFlowView = this.sideBar.infoFlowPanel;
			if (infoFlowView != null) {
				if (infoFlowView.parent == null) {
					this.mainView.addChild(infoFlowView);
				}
				// The info flow is laid out from hudBottom, and afterViewTop moves to its bottom.
				this.sideBar.layout(hudBottom);

				afterViewTop = this.sideBar.infoFlowPanel.getHeight() + hudBottom;
			} else {
				afterViewTop = hudBottom;
			}
		}

		{
			Control overlayView = this.overlayController.getPanel();
			if (overlayView != null && overlayView.isVisible()) {
				overlayView.setX(0);
				// The overlay starts 12 * scale below afterViewTop.
				overlayView.setY(12 * scale + afterViewTop);

				afterViewTop += overlayView.getHeight() + smallGap;
			}
		}

		// mainView ends at hudBottom, so the info flow and overlay are placed below its set
		// height.
		this.mainView.setSize(this.getWidth(), hudBottom);

		boolean phoneRole = this.getStage().getPortrait();

		boolean socialLinkVisible = phoneRole
				&& !GeneralOptions.isImmersiveMode()
				&& !DebugOptions.isSocialLinkDisabled()
				&& !DebugLog.socialDisabled
				&& !DebugLog.socialHidden;

		Control socialLinkView = this.socialLink;

		if (socialLinkVisible && socialLinkView == null)
		{
			this.socialLink = new SocialLinkWidget(this);
			socialLinkView = this.socialLink;
			socialLinkView.setHeight(22 * scale);
			this.addChild(socialLinkView);
		}

		// Shown only in mode 0, yet socialHeight below still counts the link whenever
		// socialLinkVisible holds.
		if (socialLinkView != null) socialLinkView.setVisible(socialLinkVisible && this.layoutMode == 0);

		float socialHeight = 0;

		if (socialLinkVisible) {
			socialLinkView.setWidth(w);
			socialLinkView.validate();
			socialLinkView.setX(0);
			socialLinkView.setY((float) Math.floor(h - socialLinkView.getHeight()));
			socialHeight += socialLinkView.getHeight();
		}

		{
			Control alarmPromptView = this.alarmPrompt.getView();
			if (alarmPromptView != null) {
				if (alarmPromptView.isVisible()) {
					if (alarmPromptView.parent == null) this.addChild(alarmPromptView);

					if (alarmPromptView.isVisible()) {
						alarmPromptView.validate();

						posX = (int) (w / 2 - alarmPromptView.getWidth() / 2);
						// The prompt sits a quarter of the way down the free space, clamped to
						// smallGap below afterViewTop; e.g. h 2000, social 55, afterViewTop 900
						// and height 200 give (2000 - 55 - 900 - 200) / 4 + 900 = 1111.
						posY = (h - socialHeight - afterViewTop - alarmPromptView.getHeight()) * (1.0f / 4) + afterViewTop;

						float minY = afterViewTop + smallGap;
						posY = posY <= minY ? minY : posY;

						alarmPromptView.setX(posX);
						alarmPromptView.setY((int) posY);
						posY = alarmPromptView.getY();

						posY = posY + alarmPromptView.getHeight();
					}
				} else if (alarmPromptView.parent != null) {
					alarmPromptView.parent.removeChild(alarmPromptView);
				}
			}
		}

		float wcHeight = 0;
		boolean worldCupButtonVisible = false;
		{
			// Hidden only on phone layouts in landscape, and otherwise only when fun content is
			// off.
			worldCupButtonVisible = (!(DeviceConfig.phoneLayout && !getStage().getPortrait()));

			worldCupButtonVisible = worldCupButtonVisible && GeneralOptions.isFunEnabled();
			WorldCupContainer worldCupContainerView = this.toolbar;
			if (worldCupButtonVisible && worldCupContainerView == null) {
				worldCupContainerView = new WorldCupContainer(this.app);
				this.toolbar = worldCupContainerView;
				worldCupContainerView.updateItems();
				this.addChild(worldCupContainerView);
			}
			if (worldCupContainerView != null) worldCupContainerView.setVisible(worldCupButtonVisible);
			if (worldCupButtonVisible) {
				worldCupContainerView.validate();
				// wcHeight is 0, so the container's bottom sits right above the social link.
				worldCupContainerView.setY((float) (h + wcHeight - socialHeight - worldCupContainerView.getHeight()));
			}
		}

		YoStage yoStage = view.hud.stage;
		float hudDisclosureY = this.getStage().getPortrait() ? 200 * scale : 0;
		yoStage.getStageModel().setScreenTopY(hudDisclosureY);
		this.stage.setHudDisclosureY((int) (273 * scale));
		// The stage bounds stop above the social link; outside mode 0 they also start socialHeight
		// down.
		int fgBottomGap = (int) (h - 0 - socialHeight);

		float fgTopGap = this.layoutMode != 0 ? socialHeight + 0 : 0;
		yoStage.setBounds(0 + 0, fgTopGap + 0, this.getWidth() - 0,
				(int) (fgBottomGap - 0));

		yoStage.apply();

		if (this.gameBox != null) this.gameBox.setBounds(0, 0, w, h);
		// Fired last, once every control and the stage bounds are in place.
		getOnAfterLayout().dispatch(null);
	}

	@Override
	public HudComponents getMenu() {
		return this.menu;
	}

	/**
	 * Press handler for the menu button; the menu is opened from a posted task rather than inside
	 * the press.
	 */
	private void addGameBox(Event e) {
		SystemContext.getInstance().taskRunner.post(() -> refreshActivityMenu());
	}

	private Unit refreshActivityMenu() {
		// Assumes the hosting fragment is a MainFragment, since the cast is unchecked.
		MainFragment activity = (MainFragment) this.app.getFragmentActivity();
		activity.getOverflowMenu().showMenu();
		return null;
	}
}
