/*
 * Drives a multi-step HUD tutorial as a small state machine: swipe the landscape to move time,
 * swipe again, press the side-menu button to return to live time, then a closing message. start()
 * builds a tilted finger sprite, a swipe arrow and a hint label, subscribes to pan gestures and to
 * moment, locale and layout events, and starts a 16 ms ticker that animates the arrow and finger.
 * Pan ends that shifted time by at least two hours move SWIPE to REPEAT and then to LIVE, and the
 * moment turning live in LIVE moves to WATCH. In WATCH the ticker is reset to a 2000 ms delay, and
 * its next tick calls removeListeners(), which removes everything and dispatches onDispose.
 */
package yo.activity.guide;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.calendar.Strings;
import rs.lib.core.time.Timer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.HighlightSkin;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.signal.Signal;
import rs.lib.gl.sprite.Sprite;
import rs.lib.time.Moment;
import rs.lib.view.StageView;
import app.gesture.GestureController;
import yo.app.AppCore;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.view.AppView;
import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.timeBar.TimeBar;

public class TutorialTimeSwipeController {
	/**
	 * Step codes held in state; updateHint(), updatePosition() and advanceAnimation() branch on
	 * them.
	 */
	private static int STATE_IDLE = 0;
	private static int STATE_SWIPE = 1;
	private static int STATE_REPEAT = 2;
	private static int STATE_LIVE = 3;
	private static int STATE_WATCH = 4;
	private static int STATE_ENDED = 5;

	private AppCore app;
	public Signal onDispose = new Signal();
	/**
	 * When true at start() the ticker is not started, the arrow stays fully opaque, the finger is
	 * frozen at its end point and the hint sits one gap closer to the main view.
	 */
	public boolean paused = false;

	private int state = STATE_IDLE;
	/**
	 * Counts pan gestures that moved time by two hours or more; the second one ends the swipe
	 * steps.
	 */
	private int swipeCount = 0;
	/**
	 * Becomes true on entering the watch step and is read only through isFinished().
	 */
	private boolean finished = false;
	
	public TutorialTimeSwipeController (AppCore app) {
		this.app = app;
	}

	public void stop () {
		removeListeners();
	}

	private boolean started;

	public void start () {
		if(started) DebugLog.reportAssertNoDetail("TutorialTimeSwipeController start() for the second time");
		started = true;

		// Besides the started check, a controller whose state is not IDLE refuses to build a
		// second set of sprites.
		if (this.state != STATE_IDLE) {
			DebugLog.logSevere("TutorialTimeSwipeController is running");
			return;
		}

		AppView appView = app.getView();
		AbstractHudScreen hudScreen = appView.hud;
		StageView r = appView.getStage().getResourceManager();
		float density = r.getScaleFactor();

		this.scale = TutorialScale.getScale();
		
		SpriteTree factory = GlobalAssets.getInstance().spriteTree;

		this.fingerImage = factory.createSprite("finger");
		this.fingerImage.setPivotX(72);
		this.fingerImage.setPivotY(7);
		// Tilted by PI/6 (30 degrees) for the swipe steps; showLiveStep() sets the rotation back
		// to 0.
		this.fingerImage.setRotation((float)Math.PI / 6);
		
		this.fingerImage.setScaleX(this.scale * density);
		this.fingerImage.setScaleY(this.scale * density);
		
		hudScreen.addChild(this.fingerImage);
		
		this.swipeArrow = factory.createSprite("swipe_arrow");
		// The centered pivot lets updatePosition() put the arrow's middle at half the stage width;
		// a negative X scale mirrors it for right-to-left locales.
		this.swipeArrow.setPivotX(this.swipeArrow.getWidth() / 2);
		this.swipeArrow.setScaleX(this.scale * density);
		if (Strings.rtl) {
			this.swipeArrow.setScaleX(-this.scale * density);
		}
		this.swipeArrow.setScaleY(this.scale * density);
		hudScreen.addChild(this.swipeArrow);

		SkinnedButton hintLabel = new SkinnedButton();
		hintLabel.setTextAlphaKey("alpha");
		hintLabel.setTextColorKey("color");
		hintLabel.setTouchable(false);
		hintLabel.textFormat = r.getOwner().getFirstSlot();
		hintLabel.setScrollHost(hudScreen.getHudContainer());
		this.hintLabel = hintLabel;
		hudScreen.addChild(hintLabel);

		hudScreen.getOnAfterLayout().add(this.afterLayoutListener);

		this.state = STATE_SWIPE;
		this.swipeCount = 0;
		this.updateHint();
		
		// The hint fades in from fully transparent.
		hintLabel.setAlpha(0);
		hintLabel.setTargetAlpha(1);

		GestureController gc = hudScreen.getLandscapeWindow();

		gc.panStarted.add(this.swipeStartListener);
		gc.panEnded.add(this.swipeEndListener);
		
		app.getModel().getMomentModel().moment.eventDispatcher.add(this.momentListener);
		
		Strings.onLocaleChange.add(this.localeListener);
		
		this.updatePosition();
		
		this.startTime = System.currentTimeMillis();
		
		this.ticker = new Timer(16);
		this.ticker.getEventDispatcher().add(this.tickListener);
		// One frame is drawn now so the sprites are placed even when paused keeps the ticker from
		// starting.
		this.advanceAnimation();
		if (!this.paused) this.ticker.start();
	}

	private EventListener momentListener = new EventListener() {

		@Override
		public void onEvent (Object event) {
			this.onMoment((Event)event);
		};

		public void onMoment (Event e) {
			// Only the LIVE step reacts: the tutorial completes once the user brings the moment
			// back to live time.
			if (state == STATE_LIVE && app.getModel().getMomentModel().moment.isLive()) {
				showWatchStep();
			}
		}
		
	};
	
	private EventListener localeListener = new EventListener() {

		@Override
		public void onEvent (Object event) {
			this.onLocaleChanged((Event)event);
		};

		public void onLocaleChanged (Event e) {
			// The refresh is posted to the app's thread controller instead of running inside the
			// locale event; it reloads the hint text and re-lays the label, whose width depends on
			// that text.
			app.getThreadController().post(() -> {
				this.refresh();
				return kotlin.Unit.INSTANCE;
			});
		}
		
		private void refresh () {
			updateHint();
			updatePosition();
		}
		
	};
	
	private void removeListeners () {
		
		int prevState = this.state;
		// State is captured and then reset first, so a second call finds ticker null and returns
		// without dispatching onDispose again.
		this.state = STATE_IDLE;

		if (this.ticker == null) return;

		this.ticker.stop();
		this.ticker.getEventDispatcher().remove(this.tickListener);
		this.ticker = null;

		AppView appView = app.getView();
		AbstractHudScreen hudScreen = appView.hud;
		
		hudScreen.getOnAfterLayout().remove(this.afterLayoutListener);
		
		// Gesture listeners and the arrow are still attached only in the swipe steps; the
		// transition to LIVE has already removed them.
		if (prevState == STATE_SWIPE || prevState == STATE_REPEAT) {
			this.removeSwipeListeners();
		}

		if (this.fingerImage != null) {
			this.fingerImage.parent.removeChild(this.fingerImage);
			this.fingerImage = null;
		}

		if (this.hintLabel != null) {
			this.hintLabel.parent.removeChild(this.hintLabel);
			this.hintLabel = null;
		}
		
		app.getModel().getMomentModel().moment.eventDispatcher.remove(this.momentListener);
		Strings.onLocaleChange.remove(this.localeListener);

		this.onDispose.dispatch(null);
	}

	private EventListener swipeStartListener = new EventListener() {

		@Override
		public void onEvent (Object event) {
			this.onSwipeStart((Event)event);
		};

		public void onSwipeStart (Event e) {
			fingerImage.setVisible(false);
			Moment moment = app.getModel().getMomentModel().moment;
			// Records the moment at pan start; swipeEndListener subtracts this from the time after
			// the pan to measure how far the pan moved time.
			hideTime = moment.getGmt();
		}
	};
	
	private void removeSwipeListeners () {
		AppView appView = app.getView();
		AbstractHudScreen hudScreen = appView.hud;
		GestureController gc = hudScreen.getLandscapeWindow();

		gc.panStarted.remove(this.swipeStartListener);
		gc.panEnded.remove(this.swipeEndListener);

		this.swipeArrow.parent.removeChild(this.swipeArrow);
		this.swipeArrow = null;
	}

	private void showLiveStep () {
		AppView appView = app.getView();
		AbstractHudScreen hudScreen = appView.hud;
		StageView r = appView.getStage().getResourceManager();
		float density = r.getScaleFactor();
		
		// Arrow animation is no longer needed, so the ticker stays stopped until the watch step
		// restarts it with a long delay.
		this.ticker.stop();
		hudScreen.fadeBackground(true);
		this.state = STATE_LIVE;
		
		// Undoes the swipe-step tilt and any 1.3x press scale that animateArrow() may have left.
		this.fingerImage.setRotation(0);
		this.fingerImage.setScaleX(this.scale * density);
		this.fingerImage.setScaleY(this.scale * density);
		
		// The side-menu button's up skin is cast to HighlightSkin to flag it; showWatchStep()
		// removes the highlight again.
		HighlightSkin skin = (HighlightSkin)hudScreen.getSideMenu().getButton().getUpSkin();
		skin.highlight();
		
		this.updateHint();
		this.updatePosition();
	}

	private void showWatchStep () {
		AbstractHudScreen hudScreen = app.getView().hud;

		HighlightSkin skin = (HighlightSkin)hudScreen.getSideMenu().getButton().getUpSkin();
		skin.unhighlight();

		if (this.fingerImage != null) {
			this.fingerImage.parent.removeChild(this.fingerImage);
			this.fingerImage = null;
		}
		
		this.finished = true;
		this.state = STATE_WATCH;

		String watchMessage = Strings.get("Watch weather with pleasure");
	
		hudScreen.showMessage(watchMessage);
		
		// The hint fades out over 1000 ms, and updatePosition() leaves it in place during this
		// state.
		this.hintLabel.setTargetAlpha(0);
		this.hintLabel.setAlphaAnimationDuration(1000);
		
		this.updatePosition();

		this.ticker.stop();
		// The next tick, after 2000 ms, reaches advanceAnimation() in WATCH, which tears the
		// tutorial down.
		this.ticker.setDelay(2000);
		this.ticker.start();
	}

	private EventListener<Event> afterLayoutListener = (e) -> {
		this.onLayoutChanged(e);
	};

	private void onLayoutChanged (Event e) {
		this.updatePosition();
	}

	private void updatePosition () {
		AppView appView = app.getView();
		AbstractHudScreen hudScreen = appView.hud; 
		Stage stage = appView.getStage();
		StageView r = stage.getResourceManager();
		float density = r.getScaleFactor();

		int width = stage.getWidth();
		int height = stage.getHeight();
		boolean portrait = width < height;
		
		if (this.state == STATE_LIVE) {
			SkinnedButton button = hudScreen.getSideMenu().getButton();
			
			float fingerY = INDICATOR_VOFFSET * density;
			// The finger is shown only if the side menu has a button; it goes 35 density-scaled
			// pixels from the left of the button's parent and INDICATOR_VOFFSET density-scaled
			// pixels below the button's bottom.
			this.fingerImage.setVisible(button != null);
			if (this.fingerImage.isVisible()) {
				button.validate();
				Point2 p = new Point2(35 * density, button.getY() + button.getHeight());
				button.parent.localToGlobal(p, p);
				p = this.fingerImage.parent.globalToLocal(p);
				this.fingerImage.setX(p.getX());
				this.fingerImage.setY(p.getY() + fingerY);
			}
		}
		
		// Apply, cap the width, invalidate and apply again so getWidth() and getHeight() reflect
		// the wrapped text before placement.
		this.hintLabel.apply();
		this.hintLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * density, 300 * density));
		this.hintLabel.invalidate();
		this.hintLabel.apply();

		int x = 0;
		int y = 0;
		if (this.state == STATE_SWIPE || this.state == STATE_REPEAT) {
			x = (int)(stage.getWidth() / 2 - hintLabel.getWidth() / 2);
			Control mainView = hudScreen.getMainView();
			float offset = mainView.getY();
			int mainViewHeight = (int)mainView.getHeight();
			// On tablet layouts in landscape the label goes under the time bar instead, at its
			// bottom plus 25 density-scaled pixels.
			if (DeviceConfig.tabletLayout && !portrait) {
				TimeBar timeBar = hudScreen.getHeader().getTimeBar();
				mainViewHeight = (int)(timeBar.getY() + timeBar.getHeight());
				mainViewHeight += (int)(25 * density);
			}
			// Example at density 2 with the main view at y 0 and height 400: y = 400 + 10 = 410,
			// or 400 when paused.
			y = (int)((int)(mainViewHeight + offset) + SWIPE_ARROW_OFFSET * density);
			if (this.paused) y -= SWIPE_ARROW_OFFSET * density;
		}
		else if (this.state == STATE_LIVE) {
			// In LIVE the label's left edge lines up with the finger sprite's left edge (x minus
			// the scaled pivot) and sits below it; in landscape it goes to the right of the
			// finger, level with its top.
			x = (int)(this.fingerImage.getX() - this.fingerImage.getPivotX() * this.fingerImage.getScaleX());
			y = (int)(this.fingerImage.getY() + this.fingerImage.getHeight() + SWIPE_ARROW_OFFSET * density);
			if (!portrait) {
				x = (int)(this.fingerImage.getX() - this.fingerImage.getPivotX() * this.fingerImage.getScaleX() + this.fingerImage.getWidth());
				y = (int)(this.fingerImage.getY());
			}
		}
		
		// the label keeps its place while fading out in the watch step
		if (this.state != STATE_WATCH) {
			this.hintLabel.setX(x);
			this.hintLabel.setY(y);
		}
		
		// The arrow goes one more gap below the label: with label y 410, height 60 and density 2
		// it lands at 480. advanceAnimation() then re-places the finger against the new arrow
		// position.
		y += this.hintLabel.getHeight() + SWIPE_ARROW_OFFSET * density;
		if (this.state == STATE_SWIPE || this.state == STATE_REPEAT) {
			this.swipeArrow.setY(y);
			this.swipeArrow.setX(width / 2.0f);
			this.advanceAnimation();
		}
	}

	private static final int SWIPE_ARROW_OFFSET = 5;
	private static final int INDICATOR_VOFFSET = 5;

	private EventListener swipeEndListener = new EventListener() {

		@Override
		public void onEvent (Object event) {
			this.onSwipeEnd((Event)event);
		};

		public void onSwipeEnd (Event e) {
			// Zero means no pan start was recorded, so there is no baseline to compare against.
			if (hideTime == 0) return;
			fingerImage.setVisible(true);
			Moment moment = app.getModel().getMomentModel().moment;
			// dt is in milliseconds, and the integer division below turns it into whole hours, so
			// 90 minutes gives 1 and is ignored, while 2.5 hours gives 2 and counts.
			long dt = moment.getCurrentGmt() - hideTime;
			
			// not a swipe
			if ((dt / (3600 * 1000)) < 2) return;
			
			// The first qualifying swipe switches the hint to the repeat step.
			if (swipeCount == 0) {
				state = STATE_REPEAT;
				updateHint();
				updatePosition();
			}

			swipeCount++;
			
			// let user to swipe more deeply
			if (swipeCount < 2) {
				return;
			}
			
			// Entering LIVE needs the moment to be away from live time; otherwise the tutorial
			// logs a failure and ends.
			if (!moment.isLive()) {
				removeSwipeListeners();
				showLiveStep();
			}
			else {
				DebugLog.failWithMessage("TutorialTimeSwipeController, live step missing");
				removeListeners();
			}
		}
	};

	private Timer ticker;
	private long startTime;
	private Sprite swipeArrow;
	private SkinnedButton hintLabel;
	private Sprite fingerImage;
	private float scale;
	private long hideTime;
	
	private EventListener<Event> tickListener = (e) -> {
		this.onTick(e);
	};

	private void onTick (Event e) {
		this.advanceAnimation();
	}

	private void advanceAnimation () {
		// In WATCH the only caller is the delayed tick, because updatePosition() and start() call
		// this only in the swipe steps.
		if (this.state == STATE_WATCH) {
			this.ticker.stop();
			
			this.removeListeners();
		}
		else if (this.state == STATE_SWIPE || this.state == STATE_REPEAT) {
			this.animateArrow();
		}
	}

	private void animateArrow () {
		Stage stage = app.getView().getStage();
		StageView r = stage.getResourceManager();
		int width = stage.getWidth();
		float density = r.getScaleFactor();
		
		// Arrow alpha is a triangle wave with a 1000 ms period between 0.5 and 1.0: it is 1.0 at 0
		// ms into the second and 0.5 at 500 ms.
		float alpha = Math.abs((float)(System.currentTimeMillis() % 1000) / 1000 - 0.5f) * 2 * 0.5f + 0.5f;
		if (this.paused) alpha = 1;
		this.swipeArrow.setAlpha(alpha);
		
		long dt = System.currentTimeMillis() - this.startTime;
		
		if (this.fingerImage.isVisible()) {
			// animate finger
			float f = Math.abs((float)(dt % 4000) / 4000);
					
			// Paused freezes the finger at the end point at normal scale.
			if (this.paused) f = 0.7f;
					
			float textureWidth = this.swipeArrow.getWidth();
			
			// The start and end points are the arrow's left and right edges, both shifted by
			// SWIPE_OFFSET density-scaled pixels.
			float x0 = this.swipeArrow.getX() - textureWidth / 2 + SWIPE_OFFSET * density;
			float x1 = this.swipeArrow.getX() + textureWidth / 2 + SWIPE_OFFSET * density;
			
			// main point
			float x = x0;
			// end point
			float xk = x1;
			float y = this.swipeArrow.getY() + this.swipeArrow.getHeight() / 2;
			float fingerScale = 1;
					
			// Phase f of a four-second cycle: below 0.05 the finger is pressed at 1.3x on the
			// start point, up to 0.1 it shrinks to 1.0, up to 0.7 it slides linearly from start to
			// end, up to 0.75 it grows back to 1.3x at the end, then it holds there. For example,
			// f = 0.4 puts the finger halfway between x0 and xk.
			if (f < 0.05) {
				fingerScale = 1.3f;
			}
			else if (f < 0.1) {
				fingerScale = 1.3f - (f - 0.05f) / 0.05f * 0.3f;
			}
			else if (f < 0.7) {
				x += (xk - x) * (f - 0.1f) / 0.6f;
			}
			else if (f < 0.75) {
				fingerScale = 1 + (f - 0.7f) / 0.05f * 0.3f;
				x = xk;
			}
			else {
				x = xk;
				fingerScale = 1.3f;
			}
					
			// For right-to-left locales the path is mirrored across the stage width, matching the
			// flipped arrow.
			if (Strings.rtl) x = width - x;
					
			this.fingerImage.setX(x);
			this.fingerImage.setY(y);
			this.fingerImage.setScaleX(this.scale * fingerScale * density);
			this.fingerImage.setScaleY(this.scale * fingerScale * density);
		}
	}

	private EventListener<Event> disposeRequestListener = (e) -> {
		this.onDisposeRequest(e);
	};

	private void onDisposeRequest (Event e) {
		this.removeListeners();
	}

	private void updateHint () {
		String text = null;

		if (this.state == STATE_SWIPE) {
			text = Strings.get("Swipe the screen to see weather changes over time");
		}
		else if (this.state == STATE_REPEAT) {
			text = Strings.get("And one more time");
		}
		else if (this.state == STATE_LIVE) {
			text = Strings.get("Press the 'LIVE' button to return to current time");
		}
		else{
			// Covers the WATCH and IDLE states.
			text = Strings.get("Watch weather with pleasure");
		}
		
		this.hintLabel.setLabelText(text);
	}

	private static final int SWIPE_OFFSET = 20;

	public boolean isFinished () {
		// Stays true after teardown, so callers can tell a completed run from one stopped early.
		return this.finished;
	}
	

}
