/*
 * Shows a HUD widget with a slowly spinning ball and a day countdown. It is visible from three
 * days before a start time through an end time, and the text appears only before the start. A 16
 * ms timer rotates the ball on each tick. On its first tick after a one-second delay it shows a
 * "tap the ball" tooltip, but only when high scores are unsubmitted and tutorials are complete. A
 * HUD layout listener keeps that tooltip positioned over the ball. Tapping the ball attaches a
 * FootballGame to the sleep controller if none exists and posts a pending high-score submission to
 * the task runner.
 */
package app.worldcup;

import java.util.Calendar;

import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.util3.DebugFlags;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.stage.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.core.time.MillisCalendar;
import rs.lib.core.time.Timer;
import rs.lib.gl.control.Tooltip;
import rs.lib.color2.ColorTransform;
import rs.lib.gl.display.Dragger;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.calendar.Strings;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.RsMotionEvent;
import rs.lib.texture.text.TextField;
import rs.lib.time.DateUtil;
import rs.lib.time.IsoDates;
import yo.app.AppCore;
import yo.app.controller.AppViewController;
import app.norvatro.FootballGame;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.host.options.GeneralOptions;
import yo.host.options.HighScoreStore;
import yo.host.controller.WidgetSkins;
import yo.lib.gl.GlobalAssets;
import yo.lib.model.location.moment.MomentModel;

public class BallWidget extends WorldCupItem {
	
	/**
	 * Runs after each HUD layout: keeps the tooltip over the ball, or disposes it when the parent
	 * is hidden.
	 */
	private EventListener layoutListener = new EventListener() {
		
		@Override
		public void onEvent(Object event) {
			onLayoutChanged((Event)event);
			
		}
		public void onLayoutChanged(Event event) {
			if (hint == null) return;
			if (!parent.isVisible() && hint != null) {
				hint.dispose();
				hint = null;
				return;
			}
			updateHintPosition();
		}
	};
	private TexturedShape ball;
	private float ballSize;
	private TextField countdownText;
	/**
	 * A change of day recomputes the countdown and visibility.
	 */
	private EventListener dayListener = (e)-> {refresh((Event) e);};
	private EventListener spinListener = new EventListener() {
		
		@Override
		public void onEvent(Object event) {
			onSpin((Event)event);
			
		}
		
		// Handles each timer tick. hideHintTime is set back to -1 before the hint is shown, so a
		// scheduled hint appears at most once.
		public void onSpin(Event event) {
			ball.setRotation(ball.getRotation() + spinSpeed);
			if (hideHintTime != -1 && System.currentTimeMillis() > hideHintTime) {
				hideHintTime = -1;
				if (isVisible()) showHint();
			}
		}
	};
	private Dragger.DragHandler touchHandler = (e) -> {onHintDismissed(e);};
	private Dragger dragger = new Dragger();
	private Tooltip hint;
	private EventListener hintDoneListener = new EventListener() {
		
		@Override
		public void onEvent(Object event) {
			onHintDone((Event)event);
			
		}
		
		public void onHintDone(Event event) {
			// Scores are submitted through the task runner only when the tooltip was dismissed.
			// hint is cleared either way, so the layout listener and showHint treat it as gone.
			if (hint.dismissed) {
				SystemContext.getInstance().taskRunner.post(() -> { return submitScores(); });
			}
			hint = null;
			
		}

		// Typed as kotlin.Unit so it can be returned from the lambda posted to the task runner.
		private kotlin.Unit submitScores() {
			HighScoreStore.submitPending();
			return null;
		}
	};
	private Timer timer;
	private long startTime;
	private long endTime;
	private AppCore app;
	private boolean active;
	private MomentModel momentModel;
	
	/**
	 * A quarter degree per tick in radians; at 16 ms ticks that is about 15.6 degrees per second.
	 */
	private float spinSpeed = 0.25f * (float)Math.PI / 180f;
	/**
	 * -1 means no hint is pending; otherwise it holds the wall-clock millisecond after which the
	 * tick handler shows the hint.
	 */
	private long hideHintTime = -1;

	public BallWidget(AppCore app) {
		this.app = app;
		
		TextureAtlas worldCupAtlas = GlobalAssets.getInstance().atlas;
		momentModel = this.app.getModel().getMomentModel();
		
		StageView stageView = app.getView().getStage().getResourceManager();
		float scale = stageView.getScaleFactor();
		
		this.ball = new TexturedShape(worldCupAtlas.getTexture("soccer-ball"));
		this.ball.name = "ball";
		ball.setPivotX(ball.getWidth() / 2);
		ball.setPivotY(ball.getHeight() / 2);
		setInteractive(true);
		// Touches on this widget go to touchHandler, which opens the game; the minimum touch size
		// enlarges the tappable area around the small ball.
		dragger.attach(this, touchHandler);
		minTouchHeight = minTouchWidth = 50 * scale;
		addChild(ball);
		
		TextFormat textFormat = stageView.getOwner().getFirstSlot();
		TextField textField = new TextField(textFormat);
		textField.setText("?");
		textField.alignment = 0;
		ColorTransform ct = new ColorTransform(0x888888, 0.8f);
		ct.brightness = 2f;
		ct.contrast = 2f;
		textField.setShadowTransform(ct);
		addChild(textField);
		this.countdownText = textField;
		
		
		addChild(countdownText);
		
		// the ball is as tall as the text
		float ballScale = textFormat.getSize() * 1 / ball.getHeight();
		ball.setScaleX(ballScale);
		ball.setScaleY(ballScale);
		// Read after scaling, so ballSize is the displayed width that doLayout positions by.
		ballSize = ball.getWidth();
		
		this.timer = new Timer(16);
		MillisCalendar cal = IsoDates.newCalendar();
		// 2018-06-14
		cal.setField(Calendar.YEAR, 2018);
		// Calendar months are zero-based, so 7 - 2 sets month index 5.
		cal.setField(Calendar.MONTH, 7 - 2);
		cal.setField(Calendar.DAY_OF_MONTH, 14);
		this.startTime = cal.getMillis();
		
		// 2018-07-14
		cal.setField(Calendar.YEAR, 2018);
		cal.setField(Calendar.MONTH, 8 - 2);
		cal.setField(Calendar.DAY_OF_MONTH, 14);
		this.endTime = cal.getMillis();
		
		boolean debug = DebugFlags.enabled;
	}
	
	@Override
	protected void doDispose() {
		dragger.release();
		if (hint != null) {
			hint.dispose();
			hint = null;
		}
		
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		// These subscriptions and the timer are undone in doStageRemoved, so an off-stage widget
		// stops ticking and ignores day changes.
		momentModel.day.onChange.add(dayListener);
		timer.getEventDispatcher().add(spinListener);
		timer.start();
		updateCountdown();
		
		// The 1000 ms delay is waited out by the tick handler, not by a separate timer.
		if (!HighScoreStore.isSubmitted() && GeneralOptions.areTutorialsComplete()) hideHintTime = System.currentTimeMillis() + 1000;
		
		
		app.getView().hud.getOnAfterLayout().add(layoutListener);
	}

	@Override
	protected void doStageRemoved() {
		app.getView().hud.getOnAfterLayout().remove(layoutListener);
		momentModel.day.onChange.remove(dayListener);
		timer.getEventDispatcher().remove(spinListener);
		timer.stop();
		
	}

	@Override
	protected void doLayout() {
		StageView stageView = this.app.getView().getStage().getResourceManager();
		float scale = stageView.getScaleFactor();
		float gap = 4 * scale;
		// The ball's pivot is its center, so it is offset by half its size: at scale 2 with
		// ballSize 40 it sits at (36, 20).
		ball.setX((int)(8 * scale + ballSize / 2));
		ball.setY((int)(ballSize / 2));
		
		// The text starts one gap right of the ball's edge and is vertically centered on it.
		countdownText.setX((int)(ball.getX() + (ballSize / 2) + gap));
		countdownText.setY((int)(ball.getY() - countdownText.getTextHeight() / 2));
		
		// With ballSize 40, gap 8 and text width 30, the widget measures 86 by 48.
		setSize(ballSize + 2 * gap + countdownText.getTextWidth(), ballSize + gap);
	}

	private void refresh(Event e) {
		updateCountdown();
	}
	
	@Override
	public void onWorldCupDay() {
		updateCountdown();
	}

	private void updateCountdown() {
		long currentTime = DateUtil.nowPlusHours(momentModel.moment.getTimeZone());
		long daysLeftToStart = DateUtil.dayDifference(startTime, currentTime);
		long daysLeftToEnd = DateUtil.dayDifference(endTime, currentTime);
		// isPreStart holds when daysLeftToStart is 1 to 3; isGoing holds when it is 0 or less and
		// daysLeftToEnd is 0 or more.
		boolean isPreStart = daysLeftToStart <= 3f && daysLeftToStart > 0;
		boolean isGoing = daysLeftToStart <= 0 && daysLeftToEnd >= 0;
		active = isPreStart || isGoing;
		boolean isVisible = isPreStart || isGoing;
		
		ball.setVisible(isVisible);
		String string = "" + daysLeftToStart  + " days left to World Cup in Russia";
		if (isVisible) {
			ball.setAlpha(1);
			// During the event the ball dims to 0.6 alpha and the countdown text is hidden.
			if (isGoing) ball.setAlpha(0.6f);
		}
		countdownText.setVisible(isPreStart);
		
		if (isPreStart) countdownText.setText("" + daysLeftToStart);
		
		invalidate();
		
	}
	
	@Override
	public boolean isActive() {
		return active;
	}

	
	private void onHintDismissed(RsMotionEvent e) {

		openGameScreen();
	}

	private void openGameScreen() {
		// With an emulated layout a tap does nothing.
		if (DeviceConfig.emulatedLayout) {
			return;
		}
		
		if (hideHintTime != -1) {
			hideHintTime = -1;
		}
		if (hint != null) hint.setShownAnimated(false);
		
		AppViewController sleepController = this.app.getSleepController();
		// A game is created only when the sleep controller has none, so repeated taps reuse the
		// attached one.
		if (sleepController.getGame() == null) {
			FootballGame game = new FootballGame(app);
			sleepController.attachGame(game);
		}
		SystemContext.getInstance().taskRunner.post(() -> { return showPlatformScreen(); });

	}

	private static kotlin.Unit showPlatformScreen() {
		HighScoreStore.submitPending();
		return null;
	}
	
	private void showHint() {
		// Any previous tooltip is disposed first, so only one exists at a time.
		if (hint != null) hint.dispose();
		
		hint = new Tooltip();
		hint.setAlign(Tooltip.ALIGN_ABOVE);
		hint.setMargin(0);
		hint.setText(Strings.get("Tap the ball to play"));
	    
		hint.setHideDelay(5000);
		
		hint.init();
		
		AbstractHudScreen hud = app.getView().hud;
		WidgetSkins skins = (WidgetSkins) app.getView().getStage().getResourceManager().getOwner();
		hint.setArrow(new rs.lib.gl.control.BalloonArrow(new TexturedShape(skins.getLiveButtonUp().texture)));
		hud.addChild(hint);
		
		updateHintPosition();
		hint.setShownAnimated(true);
		// hintDoneListener runs once, on the first dismissal, and clears hint.
		hint.onDismiss.addOnce(hintDoneListener);
	}

	/**
	 * Passed as both input and output of the coordinate conversions, so one object is reused on
	 * every layout.
	 */
	private Point2 point = new Point2();
	private void updateHintPosition() {
		AbstractHudScreen hud = app.getView().hud;
	    // Top-left corner of the ball, since its pivot is its center.
	    point.setXY(ball.getX() - ball.getWidth() / 2, ball.getY() - ball.getHeight() / 2);
	    Point2 globalPoint = localToGlobal(point, point);
	    Point2 hudPoint = hud.globalToLocal(globalPoint, globalPoint);
	    
	    Rectangle bounds = new Rectangle(hudPoint.getX(), hudPoint.getY(), ball.getWidth(), ball.getHeight());
	    hint.showAt(bounds);
	}
	
}
