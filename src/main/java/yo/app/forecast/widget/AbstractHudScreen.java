/*
 * Base HUD control that holds the screen's widgets and a dimming background quad, and drives a
 * folder morph from a drag position. initialize attaches a gesture controller and subscribes to
 * the stage's landscape changes and to the current landscape's resize. It then lets the subclass
 * build its widgets through buildContent, starts the debug controllers and requests a render.
 * Landscape change and landscape resize both lead to updateHudOffset, which pushes an offset into
 * the shared HudReadConflict. Drag handling needs the order startTransition, updateTransition,
 * finishTransition. The two dispose hooks remove the subscriptions and release the controllers.
 */
package yo.app.forecast.widget;

import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.animation.Animation2;
import rs.lib.animation.AnimationListener;
import rs.lib.animation.PropertyAnimator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.view.SignalSlots;
import rs.lib.signal.Signal;
import rs.lib.view.StageView;
import rs.lib.gl.control.HudReadConflict;
import rs.lib.gl.display.LayoutUtils;
import rs.lib.gl.control.Control;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.text.TextField;
import yo.activity.MainFragment;
import yo.app.AppCore;
import app.gesture.InspectorController;
import app.gesture.GestureController;
import app.gesture.MessagePopup;
import app.gesture.ParallaxDebugPanel;
import yo.app.game.screen.GameScreen;
import yo.app.social.SocialLinkWidget;
import app.worldcup.WorldCupContainer;
import yo.app.view.DebugPanelController;
import yo.host.options.FeatureFlags;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;

public abstract class AbstractHudScreen extends Control {
	/**
	 * Layer codes for showBackgroundAt; any value other than LAYER_FRONT is handled like
	 * LAYER_BACK.
	 */
	public static int LAYER_FRONT = 1;
	public static int LAYER_BACK = 2;
	protected AppCore app;
	protected HudComponents menu;
	protected ForecastPanelController sideMenu;
	protected TimeBarController header;
	protected WorldCupContainer toolbar;
	protected LandscapeUndoController bottomBar;
	protected TimeIndicatorPanel tabBar;
	protected LiveButton topBar;
	protected ForecastPanelButton folderButton;
	protected GameScreen gameBox;
	public YoStage stage;
	protected PrecipitationChanceView footer;
	protected SocialLinkWidget socialLink;
	protected AlarmPrompt alarmPrompt;
	protected DebugPanelController viewController;
	protected ParallaxDebugPanel overlayController;
	protected InfoFlowController sideBar;
	protected WeatherForecastContent weatherForecast;
	protected DisplayObject overlayView;
	protected DraggablePanel mainView;
	private final Signal<Event> onAfterLayout = new Signal<>();
	public float minAlpha = 0;
	public float maxAlpha = 0;
	private GestureController stageHelper;
	private Landscape landscape;
	/**
	 * Moves the resize subscription from the previous landscape to the stage's current one, so at
	 * most one landscape is listened to at a time, then recomputes the HUD offset.
	 */
	private EventListener landscapeChangeListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onLandscapeChange ((Event)e);
		}
		
		public void onLandscapeChange(Event e) {
			Landscape l = stage.getLandscape();
			if (landscape != l) {
				if (landscape != null) {
					landscape.onResize.remove(landscapeResizeListener);
				}
				landscape = l;
				landscape.onResize.add(landscapeResizeListener);
			}
			// Runs on every change event, whether or not the landscape object was replaced.
			updateHudOffset();
		}
	};
	
	private EventListener landscapeResizeListener = (EventListener<Event>) e -> onLandscapeResize(e);
	protected ColorQuad background;
	/**
	 * Tweens the background's alpha; reused by every animateBackground call, which only resets its
	 * duration and target.
	 */
	private PropertyAnimator alphaTween;
	protected int layoutMode = 0;
	private PropertyAnimator yTween;
	/**
	 * NaN never equals any float, so the first animateY call always passes the same-value check.
	 */
	private float lastY = Float.NaN;
	
	protected EventListener activityListener = new EventListener() {

		@Override
		public void onEvent(Object e) {
			// The fragment call is posted to the task runner rather than made inside the event
			// dispatch; the posted task checks isDisposed because the screen may be disposed
			// before it runs.
			SystemContext.getInstance().taskRunner.post(() -> refreshActivity());

		}

		private kotlin.Unit refreshActivity() {
			if (isDisposed()) return null;
			((MainFragment)app.getFragmentActivity()).openLocationSearch();

			return null;
		}
	};
	protected InspectorController panelController;
	/**
	 * Drag state shared by startTransition, updateTransition and finishTransition.
	 */
	private boolean transitionActive;
	private float dragStartValue = 0;
	private float openStartValue = 0;
	protected SwipeSunController infoPanel;
	private HudReadConflict hudContainer;

	/**
	 * The background and its alpha tween are created here, before initialize, so the background
	 * methods can be used once the screen is constructed.
	 */
	public AbstractHudScreen(AppCore app) {
		this.app = app;
		background = new ColorQuad();
		background.setColor(0);
		alphaTween = PropertyAnimator.create(background, "alpha");
	}
	
	/**
	 * The stage field is read here but not set, so it must be assigned before initialize is
	 * called.
	 */
	public void initialize () {
			
		stageHelper = new GestureController(app, getStage());
		stageHelper.attach();

		hudContainer = new HudReadConflict();

		stage.onLandscapeChange.add(landscapeChangeListener);
		// The current landscape is subscribed directly, because the change listener only acts when
		// a change event arrives.
		Landscape l = stage.getLandscape();
		if (l != null) {
			l.onResize.add(landscapeResizeListener);
			landscape = l;
		}
		
		// Subclass widgets are built after the landscape subscriptions and before the debug
		// controllers start.
		buildContent();
		
		viewController = new DebugPanelController(app);
		viewController.enable();
		
		overlayController = new ParallaxDebugPanel(app);
		overlayController.start();
		
		app.getView().getRenderer().requestRender();
}
	
	@Override
	protected void doBeforeChildrenDispose () {
		// Stops a fade still running before its target, the background, is disposed below.
		if (alphaTween.isRunning()) {
			alphaTween.cancel();
			alphaTween = null;
		}
		
		if (background != null) {
			background.dispose();
			background = null;
		}

		// Landscape unsubscription and toolbar disposal only happen when stageHelper is set, that
		// is, after initialize has run.
		if (stageHelper != null) {
			stage.onLandscapeChange.remove(landscapeChangeListener);
			if (landscape != null) {
				landscape.onResize.remove(landscapeResizeListener);
				landscape = null;
			}
			
			if (toolbar != null) {
				toolbar.dispose();
				toolbar = null;
			}
		}

		if (viewController != null) {
			viewController.disable();
			viewController = null;
		}
		
		if (overlayController != null) {
			overlayController.stop();
			overlayController = null;
		}

		if (infoPanel != null) {
			infoPanel.detach();
			infoPanel = null;
		}
	}

	@Override
	protected void doDispose() {

		if (stageHelper != null) {
			stageHelper.dispose();
			stageHelper = null;
		}

		hudContainer = null;
		stage = null;
		super.doDispose();
	}

	/**
	 * A morph is started only when the layout is not phone-only (or is tablet), a morph is already
	 * running or the feature flag allows one, and the folder's open state differs from targetOpen.
	 * For example, with the folder closed, targetOpen true and no morph running, openStartValue
	 * becomes 0; if a morph is already at phase 0.3, it becomes 0.3.
	 */
	public void startTransition (float pos, boolean targetOpen) {
		dragStartValue = pos;
		Boolean isTablet = DeviceConfig.tabletLayout;
		boolean morphAllowed = !DeviceConfig.phoneLayout || isTablet;
		morphAllowed = morphAllowed && (panelController.isMorphing() || FeatureFlags.isAllowed());
		transitionActive = morphAllowed && panelController.getFolder().isOpen() != targetOpen;
		if (transitionActive) {
			if (!targetOpen) {
				panelController.getTemperatureIndicator().setExpandable(false);
			}

			openStartValue = panelController.getFolder().isOpen() ? 1 : 0;
			if (panelController.isMorphing()) {
				openStartValue = panelController.getMorphPhase();
			}
			panelController.requestMorph (targetOpen);
		}
		// Both panels stay non-interactive for the whole drag, even when no morph was started;
		// finishTransition turns them back on.
		sideMenu.getPanel().setInteractive(false);
		header.ensureTimeBar().setInteractive(false);
	}
	
	public void updateTransition (float pos) {
		// The cursor fade follows pos even when no morph is active.
		header.getTimeBar().getCursor().setAlphaPhase(pos);
		if (transitionActive) {
			// Applies the drag distance to the starting phase. Example: openStartValue 0,
			// dragStartValue 0.2, pos 0.7 gives 0.5; pos 1.5 gives 1.3, which is clamped to 1.
			float value = openStartValue + pos - dragStartValue;
			value = Math.min(1, Math.max(0, value));
			panelController.setMorphPhase(value);
		}
	}
	

	public void finishTransition () {
		if (transitionActive) {
			transitionActive = false;
			float morphPhase = panelController.getMorphPhase();
			// At an exact end the morph is ended in place; otherwise it animates to the nearer
			// end. 0.6 opens, and exactly 0.5 closes because 0.5 > 0.5 is false.
			if (morphPhase == 0 || morphPhase == 1) {
				panelController.endMorph();
			}
			else {
				boolean open = morphPhase > 0.5;
				panelController.animateTo(open);
			}
		}
		sideMenu.getPanel().setInteractive(true);
		header.ensureTimeBar().setInteractive(true);
	}
	
	public void addGameBox(GameScreen gameBox) {
		addChild(gameBox);
		this.gameBox = gameBox;
		invalidate();
		// apply forces an immediate layout pass, so the game box is placed right away.
		apply();
	}

	public void removeGameBox() {
		// Calling this with no game box attached throws an Error; unlike addGameBox it only
		// invalidates, so layout waits for the next pass.
		if (gameBox == null) throw new Error("myGameBox is null");
		removeChild(gameBox);
		gameBox = null;
		invalidate();
	}

	public AppCore getHost() {
		return app;
	}

	/**
	 * Sent after each layout of the screen.
	 */
	public Signal<Event> getOnAfterLayout() {
		return onAfterLayout;
	}

	public LiveButton getSideMenu() {
		return topBar;
	}

	public WorldCupContainer getBottomBar() {
		return toolbar;
	}

	public InspectorController getPanelController() {
		return panelController;
	}

	public GestureController getGestureController() {
		return stageHelper;
	}

	public HudComponents getMenu () {
		return menu;
	}

	public ForecastPanelController getOverlay() {
		return sideMenu;
	}

	public TimeBarController getHeader() {
		return header;
	}

	public GestureController getLandscapeWindow() {
		return stageHelper;
	}


	/**
	 * Creates GUI elements
	 */
	protected abstract void buildContent();

	public AlarmPrompt getAlarmPrompt() {
		return alarmPrompt;
	}
	
	public TimeIndicatorPanel getSideBar() {
		return tabBar;
	}

	public DraggablePanel getMainView() {
		return mainView;
	}
	
	public HudReadConflict getHudContainer() {
		return hudContainer;
	}

	public int getLayoutMode() {
		return layoutMode;
	}
	
	public void setLayoutMode(int v) {
		// Setting the current mode again does nothing; otherwise topBar, tabBar, panelController,
		// bottomBar, footer and sideBar are all dereferenced, so they must exist before the mode
		// changes.
		if (layoutMode == v) return;
		layoutMode = v;
		invalidate();
		topBar.show();
		tabBar.refresh();
		panelController.refreshTimeLabel();
		bottomBar.updateVisibility();
		footer.refresh();
		sideBar.refresh();
	}
	
	public void showBackground (boolean v) {
		showBackgroundAt(v, LAYER_FRONT);
	}
	
	/**
	 * Front layer places the background just above mainView, back layer just below it.
	 */
	public void showBackgroundAt (boolean v, int layer) {
		int index;
		if (layer == LAYER_FRONT) {
			index = getChildren().indexOf(mainView) + 1;
		}
		else {
			index = getChildren().indexOf(mainView);
		}
		LayoutUtils.applyLayout(this, background, v, index);
		// Alpha is reset to 0.5 on every call, including hiding; animateBackground then overrides
		// it with 0 when it starts a fade-in.
		background.setAlpha(0.5f);
		invalidate();
	}
	
	public void setBackgroundInteractive (boolean v) {
		background.setInteractive(v);
	}
	
	
	
	public void fadeBackground (boolean v) {
		// Fade-in takes 800 ms up to alpha 0.4; fade-out takes 1600 ms down to 0.
		long duration = v ? 800 : 1600;
		animateBackground(v, duration, v ? 0.4f : 0f);
	}
	
	public void animateBackground (boolean v, long duration, float targetAlpha) {
		alphaTween.setDuration(duration);
		// The background is only inserted when it is not attached, placed below mainView, and
		// starts at alpha 0 so the tween fades it up from nothing.
		if (v && background.parent == null) {
			showBackgroundAt(true, LAYER_BACK);
			background.setAlpha(0);
		}
		if (!v) {
			// remove background after fade
			alphaTween.addListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation2 a) {
					super.onAnimationEnd(a);
					alphaTween.removeListener(this);
					showBackground(false);
				}
			});
		}
		alphaTween.setFloatValues(targetAlpha);
		alphaTween.start();
	}
	
	public void showMessage(String text) {
		StageView sv = getHost().getView().getStage().getResourceManager();
		SignalSlots owner = sv.getOwner();
		MessagePopup p = new MessagePopup (owner, this);
		// The popup is centred horizontally at the bottom edge of mainView.
		p.x = getWidth() / 2;
		p.y = getMainView().getHeight();
		p.setAlign(MessagePopup.DEFAULT_ANCHOR);
		p.setStartScale(1.2f);
		p.setEndScale(2.4f);
		p.setDuration(4000);
		
		// The style params are unboxed here, so they must be set to a Float and an Integer.
		float alpha = (Float) sv.getParam("alpha");
		int color = (Integer) sv.getParam("color");
		p.color = color;
		p.alpha = alpha;
		TextField label = p.getTextField();
		label.setText(text);
		// A maximum width of 600 is multiplied by the screen scale factor; with a scale of 2 the
		// label may reach 1200.
		label.setMaxWidth(600 * sv.getScaleFactor());
		animateBackground(true, 800, 0.4f);
		// addOnce runs the close handler a single time, and that handler fades the dim background
		// back out.
		p.onClosed.addOnce((EventListener<Event>) e -> onMessageClosed(e));
		
		p.show();
	}

	private void onMessageClosed (Event e) {
		// The popup can close after the screen is disposed, and in that case the fade is skipped.
		if (this.isDisposed()) return;
		animateBackground(false, 1600, 0f);
	}
	
	private void onLandscapeResize (Event e) {
		updateHudOffset();
	}
	
	/**
	 * The offset is -1 when the manifest's conflict level is -1; otherwise it is the screen height
	 * plus land scale times (level × vector scale − land height). Example: height 1000, scale 0.5,
	 * land height 800, level 400, vector scale 1 gives 1000 + 0.5 × (−400) = 800.
	 */
	private void updateHudOffset () {
		Landscape l = stage.getLandscape();
		int hudConflictLevel = l.info.getManifest().getDefaultView().getHudConflictLevel();
		int o = -1;
		if (hudConflictLevel != -1) {
			LandscapeView lv = l.getView();
			LandPart land = lv.getLand();
			o = (int)(this.getHeight() +land.getScale()*(-land.getHeight() + hudConflictLevel * lv.getVectorScale()));
		}
		hudContainer.setOffset(o);
	}

	protected void animateY(float y) {
		// Repeating the previous target is ignored, so a running tween is not restarted.
		if (lastY == y) {
			return;
		}
		lastY = y;
		// On the first call the tween is created with a 250 ms duration and mainView jumps
		// straight to y, so it does not slide in from its initial position.
		if (yTween == null) {
			yTween = PropertyAnimator.create(mainView, "y");
			yTween.setDuration(250);
			mainView.setY(y);
		}
		yTween.setFloatValues(y);
		// A running tween is cancelled and restarted, so mainView heads to the new target from
		// wherever it currently is.
		if (yTween.isRunning()) {
			yTween.cancel();
		}
		yTween.start();
	}
}
