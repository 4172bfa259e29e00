/*
 * Runs a one-off tutorial step that points a finger sprite at the HUD temperature indicator, shows
 * a centered hint below the main view and pulses the inspector panel's alpha until the panel fires
 * an action. start() looks up the indicator and panel, subscribes to moment changes and panel
 * actions, starts a 16 ms timer and then builds the visuals in setUp(). Layout events re-run
 * updatePosition(). Moment, expandability and wait-screen events re-run updateVisibility(), which
 * shows the cues and runs the pulse only while the indicator can be expanded, the panel is closed,
 * time is live and the wait screen is hidden. A panel action records completion and tears
 * everything down through stop(), which dispatches onDispose.
 */
package yo.activity.guide;

import kotlin.Unit;
import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.signal.Signal;
import rs.lib.time.Moment;
import rs.lib.view.StageView;
import yo.app.AppCore;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.view.AppView;
import yo.host.options.GeneralOptions;
import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.screen.wait.WaitScreen;

public class TutorialInspectorTouchController {
	private AppCore app;
	/**
	 * Dispatched with null at the end of teardown, after the listeners and both sprites have been
	 * removed.
	 */
	public Signal onDispose = new Signal();

	public TutorialInspectorTouchController (AppCore app) {
		this.app = app;
	}

	public void stop () {
		removeListeners();
	}

	private SkinnedButton hintLabel;
	private TemperatureIndicator temperatureIndicator;

	private float scale;

	private DisplayObjectContainer fingerImage;


	/**
	 * Set by the first start(); a repeat call only reports an assertion and then runs the setup
	 * again.
	 */
	private boolean started;

	public void start () {
		if(started) DebugLog.reportAssertNoDetail("TutorialInspectorTouchController.start() for the second time");
		started = true;
		SystemContext.getInstance().firebaseAnalytics.logEvent("tut_inspector_touch_start", null);
		AppView appView = app.getView();
		AbstractHudScreen hudScreen = appView.hud;
		this.temperatureIndicator = hudScreen.getPanelController().getTemperatureIndicator();
		// With no indicator nothing is subscribed and ticker stays null, so a later stop() returns
		// at once.
		if (temperatureIndicator == null) return;

		app.getModel().getMomentModel().moment.eventDispatcher.add(this.momentListener);

		this.inspectorFolder = hudScreen.getPanelController().getPanel();
		this.inspectorFolder.onAction.add(this.actionListener);

		// Roughly 60 Hz timer that drives the alpha pulse; updateVisibility() pauses and resumes
		// it.
		this.ticker = new Timer(16);
		this.ticker.getEventDispatcher().add(this.pulseListener);
		this.ticker.start();

		this.setUp();
	}

	private EventListener<Event> momentListener = (e) -> {
		this.onMomentChanged(e);
	};
	private void onMomentChanged(Event e) {
		this.updateVisibility();
	}

	private EventListener<Event> afterLayoutListener = (e) -> {
		this.onAfterLayout(e);
	};

	private EventListener<Event> resizeListener = (e) -> {
		this.onResize(e);
	};

	private EventListener<Event> expandableListener = (e) -> {
		this.onExpandableChange(e);
	};

	private EventListener<Event> actionListener = (e) -> {
		this.onActionFired(e);
	};

	private EventListener<Event> stageListener = (e) -> {
		this.onStageChanged(e);
	};

	private EventListener<Event> visibleListener = (e) -> {
		this.onVisibleChange(e);
	};

	private void setUp () {
		AppView appView = app.getView();
		AbstractHudScreen hudScreen = appView.hud;
		Stage stage = appView.getStage();
		WaitScreen waitScreen = appView.waitScreen;

		StageView r = stage.getResourceManager();
		float density = r.getScaleFactor();
		
		this.scale = TutorialScale.getScale();
		
		if (this.temperatureIndicator == null) {
			DebugLog.logSevere("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
			return;
		}

		// Pivot (72, 0) in texture units is the point of the sprite that updatePosition() places
		// on the target; scaling by the tutorial scale times screen density keeps its size
		// consistent across densities.
		this.fingerImage = GlobalAssets.getInstance().spriteTree.createSprite("finger");
		this.fingerImage.setPivotX(72);
		this.fingerImage.setPivotY(0);
		this.fingerImage.setScaleX(this.scale * density);
		this.fingerImage.setScaleY(this.scale * density);
		
		stage.addChild(this.fingerImage);

		SkinnedButton hintLabel = new SkinnedButton();
		hintLabel.setTextAlphaKey("alpha");
		hintLabel.setTextColorKey("color");
		// Not touchable, so taps pass through the hint to the HUD beneath it.
		hintLabel.setTouchable(false);
		hintLabel.textFormat = r.getOwner().getFirstSlot();
		hintLabel.setScrollHost(hudScreen.getHudContainer());
		this.hintLabel = hintLabel;
		hudScreen.addChild(hintLabel);
		
		String text = Strings.get("Tap the temperature to reveal weather information");
		this.hintLabel.setLabelText(text);

		stage.getOnResizeSignal().add(this.stageListener);
		
		// Positioning runs before the listeners are attached so the sprites start in place;
		// updatePosition() does nothing while the finger is hidden.
		this.updatePosition();
		
		hudScreen.getOnAfterLayout().add(this.afterLayoutListener);
		this.temperatureIndicator.onResize.add(this.resizeListener);
		this.temperatureIndicator.onExpandableChange.add(this.expandableListener);
		
		waitScreen.onVisibleChange.add(this.visibleListener);
		
		this.updateVisibility();

	}

	private void onAfterLayout (Event e) {
		this.updatePosition();
	}

	private void onResize (Event e) {
		this.updatePosition();
	}

	private void onExpandableChange (Event e) {
		this.updateVisibility();
	}

	private void onActionFired (Event e) {
		this.finish();
	}

	private void onStageChanged (Event e) {
		this.updatePosition();
	}

	private void updateVisibility () {
		if (this.fingerImage == null) return;
		
		Moment moment = app.getModel().getMomentModel().moment;
		AppView appView = app.getView();
		AbstractHudScreen hudScreen = appView.hud;
		WaitScreen waitScreen = appView.waitScreen;
		InspectorFolder folder = hudScreen.getPanelController().getPanel();
		boolean visible = this.temperatureIndicator.isExpandable() && !folder.isOpen() && moment.isLive() && !waitScreen.isVisible();
		
		// Returns when nothing changed, so repeated events neither restart the ticker nor re-run
		// layout.
		if (this.fingerImage.isVisible() == visible) return;
		
		this.fingerImage.setVisible(visible);
		this.hintLabel.setVisible(visible);
		// Layout runs after the visibility change because updatePosition() skips a hidden finger,
		// so positions may be stale from the time it was hidden.
		this.updatePosition();
		
		this.ticker.setRunning(visible);
		if (!visible) {
			// Restores full opacity so a paused pulse does not leave the panel half faded.
			this.inspectorFolder.setAlpha(1);
		}
		
	}

	private void onVisibleChange (Event e) {
		this.updateVisibility();
	}

	private void finish () {
		SystemContext.getInstance().firebaseAnalytics.logEvent("tut_inspector_touch_done", null);
		// The completion flag is written later through the task runner rather than inside this
		// event callback; teardown follows immediately.
		SystemContext.getInstance().taskRunner.post(() -> enableHostInput());
		this.stop();
	}

	private static Unit enableHostInput() {
		GeneralOptions.setTutorialInspectorComplete(true);
		return null;
	}
	
	private EventListener pulseListener = new EventListener() {

		@Override
		public void onEvent (Object event) {
			this.onPulse((Event)event);
		};

		public void onPulse (Event e) {
			long t = System.currentTimeMillis();
			float freq = 1000f;
			// Phase within each second, 0..1; alpha is 0.2 + |phase - 0.5| * 1.6, so it is 1.0 at
			// 0 ms into the second, 0.2 at 500 ms and back near 1.0 at 999 ms, giving one dip per
			// second.
			float n = (float)(t % 1000) / freq;
			float d = Math.abs(n - 0.5f);
			float alpha = 0.2f + d * 0.8f * 2f;

			inspectorFolder.setAlpha(alpha);
		}
		
	};

	private Timer ticker;
	private InspectorFolder inspectorFolder;
	
	private void removeListeners () {
		// ticker is set only when start() got past the indicator check, so this guards a
		// controller that never really started.
		if (this.ticker == null) return;
		
		this.ticker.stop();
		this.ticker.getEventDispatcher().remove(this.pulseListener);
		this.inspectorFolder.setAlpha(1);
		
		Moment moment = app.getModel().getMomentModel().moment;
		this.inspectorFolder.onAction.remove(this.actionListener);
		moment.eventDispatcher.remove(this.momentListener);
		
		AppView appView = app.getView();
		AbstractHudScreen hudScreen = appView.hud;
		Stage stage = appView.getStage();
		
		hudScreen.getOnAfterLayout().remove(this.afterLayoutListener);
		this.temperatureIndicator.onResize.remove(this.resizeListener);
		this.temperatureIndicator.onExpandableChange.remove(this.expandableListener);
		stage.getOnResizeSignal().remove(this.stageListener);
		appView.waitScreen.onVisibleChange.remove(this.visibleListener);
		
		if (this.fingerImage != null) {
			stage.removeChild(this.fingerImage);
			this.fingerImage = null;
		}

		if (this.hintLabel != null) {
			this.hintLabel.parent.removeChild(this.hintLabel);
			this.hintLabel = null;
		}

		this.onDispose.dispatch(null);
	}

	private void updatePosition () {
		if (!this.fingerImage.isVisible()) return;
		
		if (this.temperatureIndicator.parent == null) return;
		
		AppView appView = app.getView();
		Stage stage = appView.getStage();
		AbstractHudScreen hudScreen = appView.hud;

		StageView r = stage.getResourceManager();

		float density = r.getScaleFactor();

		this.temperatureIndicator.validate();
		// Target is the horizontal center of the indicator, 2 density-scaled pixels below its
		// bottom edge, in the indicator parent's coordinates; validate() first makes its size
		// current. The point is then mapped to global coordinates and into the finger's parent.
		Point2 p = new Point2(this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2, this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() + 2 * density);
		this.temperatureIndicator.parent.localToGlobal(p, p);
		this.fingerImage.parent.globalToLocal(p, p);
		this.fingerImage.setX(p.getX());
		this.fingerImage.setY(p.getY());

		
		SkinnedButton hintLabel = this.hintLabel;
		// Apply, limit the width, invalidate and apply again so getWidth() reflects the wrapped
		// text before centering; at density 2 on a 1080-wide stage the limit is min(1060, 600) =
		// 600.
		hintLabel.apply();
		hintLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * density, 300 * density));
		hintLabel.invalidate();
		hintLabel.apply();

		int x = (int)(stage.getWidth() / 2 - hintLabel.getWidth() / 2);
		// The hint sits 75 density-scaled pixels (25 plus 50) below the main view's height,
		// centered horizontally on the stage.
		int y = (int)(hudScreen.getMainView().getHeight() + 25 * density);
		y += 50 * density;

		hintLabel.setX(x);
		hintLabel.setY(y);

	}

}
