/*
 * Runs a soccer keep-up mini game on top of the app stage: the player drags a shoe to keep a ball
 * in play, scores points through onGoal and loses one of three lives through onBallLost. The
 * constructor builds the static UI, and onStart adds the shoe, the first ball and a 16 ms timer
 * whose ticks drive ball physics, delayed respawns and the spin of the spare-ball icons. Tweens
 * bring the UI in on start and take it out on stop. Game over stores the high score, shows Start
 * and Share, and a Start press schedules a new ball one second later through resetTime. A high
 * score above 100 can unlock a reward dialog.
 */
package app.norvatro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.display.Point2;
import rs.lib.stage.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.SignalSlots;
import rs.lib.view.StageView;
import rs.lib.core.time.Timer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.ui.UiContainer;
import rs.lib.gl.ui.Tween;
import rs.lib.sound.SoundPool;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.RsMotionEvent;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;

import yo.activity.MainFragment;
import yo.activity.ShareController;
import yo.app.AppCore;
import yo.app.PermissionResultCallback;
import app.gesture.MessagePopup;
import yo.app.game.screen.GameScreen;
import yo.host.YoHost;
import yo.host.settings.HostModel;
import yo.host.options.HighScoreStore;
import yo.lib.gl.GlobalAssets;

public class FootballGame extends GameScreen {
	private long score;
	/**
	 * Set by onGameOver and cleared by the Start button; while set, onBallLost removes the ball
	 * without costing a life.
	 */
	private boolean gameOver;
	/**
	 * Incremented every 10 points, and its targetScale is passed to the live ball and to each new
	 * ball; reset to 1 on game over.
	 */
	public ScoreCounter scoreCounter = new ScoreCounter();
	private ColorQuad background;
	public NorvaTro ball;
	private Timer timer;
	private SkinnedButton exitButton;
	private SkinnedButton shareButton;
	private SkinnedButton startButton;
	private UiContainer bottomPanel;
	private TextField scoreLabel;
	private TextField highScoreLabel;
	public Shoe shoe;
	/**
	 * Stage scale factor, used to turn fixed pixel margins into screen units.
	 */
	public float scale;
	/**
	 * Tweens that onStart drives to state 1 and onStop to state 2; runWhenIdle waits for them.
	 */
	private ArrayList<Tween> animators = new ArrayList<>();
	private Tween shoeAnimator;
	/**
	 * Three spinning ball icons in the bottom panel whose visibility shows the spare lives.
	 */
	private BallSlot[] balls = new BallSlot[3];
	private long lastTickTime;
	private long highScore = 0;
	/**
	 * Only ever set to true, so the "High Score" popup appears at most once for this screen
	 * instance.
	 */
	private boolean highScoreReached = false;
	private Tween startAnimator;
	private Tween shareAnimator;
	private int lives = 3;
	/**
	 * -1 means no respawn is pending; otherwise the wall-clock millisecond after which onTick
	 * spawns a ball.
	 */
	private long resetTime = -1;

	public FootballGame (AppCore core) {
		super(core);
		TextureAtlas atlas = GlobalAssets.getInstance().atlas;

		StageView stageView = core.getView().getStage().getResourceManager();
		scale = stageView.getScaleFactor();

		setInteractive(true);
		background = new ColorQuad();
		background.setColor(0x222222);
		background.setAlpha(0.4f);
		addChild(background);

		// Only the exit button is added now; the share and start buttons join the stage on the
		// first game over.
		SkinnedButton exitButton = new SkinnedButton();
		exitButton.enabled = false;
		exitButton.name = "game-button";
		exitButton.setLabelText(Strings.get("Exit"));
		exitButton.validate();
		exitButton.pressDispatcher.add(exitListener);
		this.exitButton = exitButton;
		addChild(this.exitButton);

		SkinnedButton shareButton = new SkinnedButton();
		shareButton.enabled = false;
		shareButton.name = "game-button";
		shareButton.setLabelText(Strings.get("Share"));
		shareButton.validate();
		shareButton.pressDispatcher.add(shareListener);
		this.shareButton = shareButton;

		shareAnimator = new Tween(this.shareButton);

		SkinnedButton startButton = new SkinnedButton();
		startButton.enabled = false;
		startButton.name = "game-button";
		startButton.setLabelText(Strings.get("Start"));
		startButton.pressDispatcher.add(startListener);
		this.startButton = startButton;
		startAnimator = new Tween(this.startButton);

		UiContainer bottomPanel = new UiContainer();
		bottomPanel.name = "bottomLeft";
		TextFormat textFormat = stageView.getOwner().getThirdSlot();

		TextField textField = new TextField(textFormat);
		textField.setInteractive(false);
		textField.setText("0");
		textField.name = "score";
		textField.alignment = 0;
		textField.setColor(0xffffff);
		this.scoreLabel = textField;
		bottomPanel.addChild(this.scoreLabel);

		// Icons have a centered pivot, so each x is xOffset plus half a width; with width 40 and
		// margin 8 the centers fall at 20, 68 and 116.
		float margin = 8 * scale;
		float xOffset = 0;
		float ballWidth = 0;
		float ballHeight = 0;
		for (int i = 0; i < 3; i++) {
			BallSlot ballSlot = new BallSlot();
			TexturedShape ball = new TexturedShape(atlas.getTexture("soccer-ball"));
			ball.setPivotX(ball.getWidth() / 2);
		
			ball.setPivotY(ball.getHeight() / 2);
			ball.setScaleX(0.4f);
			ball.setScaleY(0.4f);
			ballWidth = ball.getWidth();
			ballHeight = ball.getHeight();
			balls[i] = ballSlot;
			ball.setX(xOffset + ballWidth / 2);
			ball.setY(scoreLabel.getTextHeight() + ballHeight / 2 + margin);
			ball.setRotation((float)(Math.random() * (Math.PI * 2)));
			xOffset += ballWidth + margin;
			bottomPanel.addChild(ball);
			ballSlot.view = ball;
			// Random spin between 0.001 and 0.0015 radians per ms, about 0.016 to 0.024 per 16 ms
			// tick.
			ballSlot.speed = (float)(0.001f + Math.random() * 0.0005f);
		}

		// Panel height stacks the score text, a margin, one icon row and another margin.
		bottomPanel.setSize(150 * scale, scoreLabel.getTextHeight() + margin + ballHeight + margin);

		// With lives at 3 this leaves two icons visible.
		updateLives();

		this.bottomPanel = bottomPanel;
		addChild(this.bottomPanel);

		textField = new TextField(textFormat);
		textField.setInteractive(false);
		textField.setText("");
		textField.name = "score";
		textField.alignment = 0;
		textField.setColor(0xffffff);
		this.highScoreLabel = textField;
		this.highScoreLabel.setScaleX(0.6f);
		this.highScoreLabel.setScaleY(0.6f);

		addChild(this.highScoreLabel);
	}

	@Override
	protected void onStart () {
		// google analytics
		Bundle bundle = new Bundle();
		bundle.putString("action", "start");
		SystemContext.getInstance().firebaseAnalytics.logEvent("game_football", bundle);

		// The orientation change is posted to the task runner instead of being run inline.
		if (DeviceConfig.phoneLayout) {
			SystemContext.getInstance().taskRunner.post(() -> setPortrait());
		}

		float scale = this.core.getView().getStage().getResourceManager().getScaleFactor();
		

		TextureAtlas atlas = GlobalAssets.getInstance().atlas;
		TexturedShape shoe = null;
		TexturedShape ball = new TexturedShape(atlas.getTexture("soccer-ball"));
		getHeight();
		ball.getWidth();

		MessagePopup popup = createMessagePopup();
		popup.setScale(3);
		popup.setDuration(5000);
		popup.getTextField().setText(Strings.format("Score {0} points", "100"));
		popup.show();

		background.setAlpha(0.4f);
		getOnMotion().add(motionListener);

		// A 16 ms period gives roughly 60 ticks a second. lastTickTime is set just before start so
		// the first dt is measured from now.
		timer = new Timer(16);
		lastTickTime = System.currentTimeMillis();
		timer.getEventDispatcher().add(timerListener);
		timer.start();

		shoe = new TexturedShape(atlas.getTexture("soccer-shoe"));
		
		shoe.setInteractive(false);
		addChild(shoe);

		this.shoe = new Shoe(this, shoe);
		this.shoe.offset = 15 * scale;
		shoe.setPivotX(shoe.getWidth() / 2);
		
		// The pivot sits offset pixels below the shoe's top edge, so moveTo places that point.
		shoe.setPivotY(this.shoe.offset);
		
		// Created here, so onGameOver and the Start listener rely on onStart having run.
		shoeAnimator = new Tween(this.shoe.getView());

		highScore = HighScoreStore.getHighScore();

		updateScoreLabel();

		// Layout runs before spawnBall, which reads getWidth to center the new ball.
		invalidate();
		apply();

		spawnBall();

		animators.add(new Tween(this.exitButton));
		animators.add(new Tween(this.bottomPanel));

		animators.add(new Tween(this.highScoreLabel));

		animators.add(this.shoeAnimator);
		animators.add(this.startAnimator);
		animators.add(this.shareAnimator);

		// Each tween is attached to this screen and driven to state 1.
		int n = this.animators.size();
		for (int i = 0; i < n; i++) {
			Tween a = this.animators.get(i);
			a.attach(this);
			a.setState(1);
			a.apply();
		}
	}

	
	/**
	 * Runs later from the task runner, so it checks that the screen, the core and the activity are
	 * still there before forcing portrait.
	 */
	private kotlin.Unit setPortrait() {
		if (isDisposed()) {
			return null;
		}
		if (core.isDisposing()) {
			return null;
		}
		if (core.getFragmentActivity() == null) {
			return null;
		}
		core.getFragmentActivity().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		return null;
	}

	@Override
	protected void onStop () {
		// Unhooks the listeners, restores orientation, stops the timer, then drives every tween
		// and the current ball to state 2.
		this.startButton.pressDispatcher.remove(this.startListener);
		this.shareButton.pressDispatcher.remove(this.shareListener);
		this.exitButton.pressDispatcher.remove(this.exitListener);
		if (DeviceConfig.phoneLayout) {
			SystemContext.getInstance().taskRunner.post(() -> setLandscape());
		}

		timer.stop();
		timer.getEventDispatcher().remove(timerListener);
		timer = null;
		// Once stopped, runWhenIdle defers callbacks until the tweens finish.
		this.stopped = true;

		int n = this.animators.size();
		for (int i = 0; i < n; i++) {
			Tween a = this.animators.get(i);
			a.setState(2);
			a.apply();
		}

		getOnMotion().remove(motionListener);

		if (ball != null) {
			Tween a = new Tween(ball.getView());
			a.attach(this);
			a.setState(2);
			a.apply();
		}
	}

	private kotlin.Unit setLandscape() {
		if (isDisposed()) {
			return null;
		}
		if (core.getFragmentActivity() == null) {
			return null;
		}
		core.getFragmentActivity().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		return null;
	}

	/**
	 * Number of tweens runWhenIdle still waits for before running pendingCallback.
	 */
	private int pendingCount = -1;
	private Runnable pendingCallback;

	/**
	 * Each inactive tween counts down at once, and each active one counts down on its next
	 * finished event. With 6 tweens of which 4 are idle, the callback runs after two finished
	 * events.
	 */
	@Override
	protected void runWhenIdle (Runnable callback) {
		if (!stopped) {
			callback.run();
			return;
		}

		this.pendingCallback = callback;
		this.pendingCount = this.animators.size();
		int n = this.pendingCount;
		for (int i = 0; i < n; i++) {
			Tween animator = this.animators.get(i);
			if (!animator.isActive()) {
				onPendingDone();
			} else {
				animator.finished.addOnce(event -> onAnimatorDone(event));
			}
		}
	}

	private void onAnimatorDone (Event event) {
		onPendingDone();
	}

	private void onPendingDone () {
		this.pendingCount--;
		if (this.pendingCount <= 0) {
			this.pendingCallback.run();
		}
	}

	private EventListener motionListener = (EventListener<Event>)event -> onInput(event);
	private EventListener timerListener = new EventListener() {
		// tick
		@Override
		public void onEvent (Object event_) {
			handleTick(((Event)event_));
		} 
			
		// Clamps gaps over 250 ms, such as after a pause, to a single 16 ms step. Longer gaps
		// below that are split into n = round(dt / 16) steps, where the long division truncates
		// first: 40 ms gives n = 2 steps of 20, and 50 ms gives 3 steps of 16.
		public void handleTick (Event event) {
			long t = System.currentTimeMillis();
			long dt = (t - lastTickTime);
			lastTickTime = t;
			if (dt > 250) dt = 16;
			
			// separate in substeps for increased accuracy
			if (dt <= 16) {
				onTick(dt);
			} else {
				int n = Math.round(dt / 16);
				dt /= n;
				for (int i = 0; i < n; i++) {
					onTick(dt);
				}
			}
			
			
		}
	};
	
	/**
	 * In Android terms ACTION_DOWN (0) goes to onTouchBegin, ACTION_UP (1) to onTouchHold, which
	 * does nothing, and ACTION_MOVE (2) to onTouchEnd. So the shoe follows a press and a drag but
	 * not the release.
	 */
	private void onInput (Event event) {
		RsMotionEvent motionEvent = (RsMotionEvent)event;
		motionEvent.consumed = false;
		switch (motionEvent.getMotionEvent().getActionMasked()) {
		case 0:
			onTouchBegin(motionEvent);
			break;
		case 1:
			onTouchHold(motionEvent);
			break;
		case 2:
			onTouchEnd(motionEvent);
			break;
		}
	}

	private void onTouchBegin (RsMotionEvent event) {
		event.handled = true;
		moveShoe(event);
	}

	private void onTouchEnd (RsMotionEvent event) {
		moveShoe(event);
	}

	private void onTouchHold (RsMotionEvent event) {
	}

	

	/**
	 * Reused for every event, and globalToLocal converts it in place.
	 */
	private Point2 tempPoint = new Point2();
	
	/**
	 * Ignored while the shoe is inactive. Shifts the target 0.1 inch left and 0.4 inch up from the
	 * finger, so at 320 dpi that is 32 and 128 pixels. x is kept a quarter shoe width inside each
	 * side edge, and y between 0 and the height minus a quarter shoe height.
	 */
	private void moveShoe (RsMotionEvent event) {
		tempPoint.setX(event.getStageX());
		tempPoint.setY(event.getStageY());
		globalToLocal(tempPoint, tempPoint);
		Shoe s = this.shoe;
		if (!s.active) return;

		float x = tempPoint.getX() - 0.1f * DeviceConfig.originalDpi;
		float y = tempPoint.getY() - 0.4f * DeviceConfig.originalDpi;
		
		x = Math.min(Math.max(x, s.getView().getWidth()*0.25f), this.getWidth() - s.getView().getWidth()*0.25f);
		y = Math.min(Math.max(y, 0f), this.getHeight() - s.getView().getHeight()*0.25f);
		
		s.moveTo(x, y);
		if (ball != null) {
			// bounceOffFoot is only called while the kick power is below 0.5.
			if (this.shoe.getKickState().getPower() < 0.5) {
				ball.bounceOffFoot();
			}
		}
	}


	private void onTick (long dt) {
		if (ball != null)
			ball.update(dt);
		long rt = this.resetTime;
		
		// resetTime is cleared before spawnBall so that only one ball is spawned per pending
		// reset.
		if (rt != -1 && rt < System.currentTimeMillis()) {
			this.resetTime = -1;
			spawnBall();
		}
		int n = balls.length;
		for (int i = 0; i < n; i ++) {
			BallSlot slot = balls[i];
			if (slot.view.isVisible()) {
				slot.view.setRotation(slot.view.getRotation() + slot.speed * dt);
			}
		}
	}

	@Override
	protected void doLayout () {
		background.setSize(getWidth(), getHeight());
		exitButton.setX(Math.round(scale * 8));
		exitButton.setY(Math.round(scale * 8));
		// Validated before its width is read, because the button may not be on stage yet.
		shareButton.validate();
		shareButton.setX(Math.round(getWidth() - shareButton.getWidth() - scale * 8));
		shareButton.setY(Math.round(scale * 8));

		startButton.setX(getWidth()/2 - startButton.getWidth()/2);
		startButton.setY(getHeight() - startButton.getHeight() - scale*40);

		bottomPanel.setX(scale * 10);
		bottomPanel.setY(getHeight() - bottomPanel.getHeight());

		float margin = scale * 4;

		highScoreLabel.setX(getWidth() / 2);
		highScoreLabel.setY(getHeight() - margin);
		highScoreLabel.setPivotX(highScoreLabel.getTextWidth() / 2);
		highScoreLabel.setPivotY(highScoreLabel.getTextHeight());

		
		// Every layout pass puts the shoe back at bottom center.
		shoe.moveTo(getWidth()/2, getHeight() - shoe.getView().getHeight());
	}

	/**
	 * The "You won!" popup and prize analytics fire exactly when score reaches 101. Otherwise the
	 * first time score passes a nonzero stored high score shows "High Score". On every tenth point
	 * the popup falls back to the score itself, so 20 shows "20", and the ball's target scale
	 * steps up.
	 */
	public void onGoal () {
		String label = null;
		score++;
		if (score == 101) {
			label = Strings.get("You won!");
			Bundle bundle = new Bundle();
			bundle.putString("action", "prize_score");
			SystemContext.getInstance().firebaseAnalytics.logEvent("game_football", bundle);
		} else if (score > highScore && highScore != 0 && !highScoreReached) {
			highScoreReached = true;
			label = Strings.get("High Score");
		}

		updateScoreLabel();

		if (score % 10 == 0) {
			if (label == null) {
				label = score + "";
			}
			scoreCounter.setValue(scoreCounter.getValue() + 1);
			ball.setTargetScale(scoreCounter.targetScale);
		}

		if (label != null) {
			MessagePopup popup = createMessagePopup();
			popup.setScale(5);
			popup.getTextField().setText(label);
			popup.show();
			// Volume 10 becomes 0.8 inside playSound.
			playSound("bus_applause", 10, 0);
		}
	}

	private void updateScoreLabel () {
		scoreLabel.setText("" + score);
	}

	/**
	 * Places the ball at top center with a base size of half the texture width, and takes its
	 * target scale from the current counter.
	 */
	private void spawnBall () {
		TextureAtlas atlas = GlobalAssets.getInstance().atlas;
		TexturedShape ballTexture = new TexturedShape(atlas.getTexture("soccer-ball"));
		
		ballTexture.setPivotX(ballTexture.getWidth() / 2);
		
		ballTexture.setPivotY(ballTexture.getHeight() / 2);
		ball = new NorvaTro(this, ballTexture);
		ballTexture.setInteractive(false);
		ball.setBaseSize(ballTexture.getWidth()/2);
		ball.setScale(ball.getBaseSize());
		ball.setX(getWidth() / 2);
		ball.setY(0);
		addChild(ball.getView());
		ball.setTargetScale(scoreCounter.targetScale);
	}

	/**
	 * The ball is removed even after game over. Otherwise a life is lost, and a respawn is
	 * scheduled for one second later or the game ends.
	 */
	public void onBallLost (NorvaTro b) {
		ball.reset();
		removeChild(ball.getView());
		ball = null;

		if (gameOver) return;

		lives -= 1;

		updateLives();

		float volume = 10;
		String name;
		if (lives > 0) {
			volume = 1;
			int length = 2;
			// Picks 1 or 2, choosing man_gasp-01 or man_gasp-02; volume 1 becomes 0.08 in
			// playSound.
			int value = (int)(Math.random() * length) + 1;
			name = "man_gasp-0" + value;
		} else {
			name = "bus_ouch";
		}
		playSound(name, volume, 0);

		if (lives > 0) {
			resetTime = System.currentTimeMillis() + 1000;
		} else {
			onGameOver();
		}
	}

	private void onGameOver () {
		this.core.getView().getStage().getResourceManager();

		gameOver = true;

		// google analytics
		Bundle bundle = new Bundle();
		bundle.putLong("level", this.scoreCounter.getValue());
		SystemContext.getInstance().firebaseAnalytics.logEvent("game_football_lost", bundle);

		// The counter is reset so that balls spawned in the next round read the reset targetScale.
		this.scoreCounter.setValue(1);

		if (score > highScore) {
			highScore = score;
			// Saving, and any reward check, happens later on the task runner.
			SystemContext.getInstance().taskRunner.post(() -> onHighScoreSubmitted());
		}

		MessagePopup popup = createMessagePopup();
		popup.setDuration(2000);
		popup.getTextField().setText(Strings.get("Game Over"));
		popup.show();


		highScoreLabel.setText(Strings.get("High Score") + " " + highScore);
		// A high score of 0 keeps the label hidden.
		boolean visible = highScore != 0;
		highScoreLabel.setVisible(visible);

		if (visible) {
			float margin = scale * 4;

			highScoreLabel.setX(getWidth() / 2);
			highScoreLabel.setY(getHeight() - margin);
			highScoreLabel.setPivotX(highScoreLabel.getTextWidth() / 2);
			highScoreLabel.setPivotY(highScoreLabel.getTextHeight());
		}

		shoe.active = false;

		this.shoeAnimator.setState(2);
		this.shoeAnimator.apply();

		// The parent checks stop a second add on later game overs.
		if (this.startButton.parent == null) {
			addChild(this.startButton);
		}

		this.startButton.validate();

		if (this.shareButton.parent == null) {
			addChild(this.shareButton);
		}

		this.shareButton.validate();
		invalidate();
		apply();

		this.shareAnimator.setState(1);
		this.shareAnimator.apply();

		this.startAnimator.setState(1);
		this.startAnimator.apply();
	}

	/**
	 * markSubmitted runs before the dialog, so the reward path runs at most once while isSubmitted
	 * stays true. It needs a score above 100, an active reward state and no earlier submission.
	 */
	private kotlin.Unit onHighScoreSubmitted()  {
		HighScoreStore.save(highScore);

		if (score > 100
				&& YoHost.getInstance().getModel().getRewardState().isActive()
				&& !HighScoreStore.isSubmitted()) {

			HighScoreStore.markSubmitted();
			YoHost.getInstance().getModel().getRewardState().activate();

			showRewardDialog();
		}

		return null;
	}

	private void showRewardDialog() {
		String title = Strings.get("Football");
		String message = Strings.get("You won!") + "\n";
		if (YoHost.getInstance().getModel().getRewardState().isActive()) {
			message += "\n" + Strings.get("Your reward") + " - " + Strings.format("No advertising for {0} days", "7");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.core.getContext());
		
		
		builder
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton("OK", (d, id) -> dismissDialog(d, id));

		Dialog dialog = builder.create();


		// A touch outside does not close the dialog, but because it is cancelable the back key
		// still does.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private static void dismissDialog(DialogInterface d, int id) {
		d.dismiss();
	}

	/**
	 * Icon i is shown when i < lives - 1, so the icons count spares beyond the ball in play: 3
	 * lives show two icons, and 1 life shows none.
	 */
	private void updateLives () {
		for (int i = 0; i < 3; i++) {
			TexturedShape view = balls[i].view;
			boolean visible = i < lives - 1;
			view.setVisible(visible);
		}
	}

	private EventListener exitListener = (EventListener<Event>)event -> exit(event);
	
	private void exit (Event event) {
		exit();
	}

	private EventListener shareListener = (EventListener<Event>)event -> onShareClicked(event);
	
	private void onShareClicked (Event event) {
		// Sharing is posted to the task runner rather than run inside the press handler.
		SystemContext.getInstance().taskRunner.post(() -> shareScore());
	}

	private kotlin.Unit shareScore() {
		shareResult();
		return null;
	}

	private EventListener startListener = new EventListener() {
		@Override
		public void onEvent (Object event_) {
			onStartClicked(((Event)event_));
		} 
			
		// Resets score and lives, hides the game-over UI, re-enables the shoe at bottom center and
		// schedules the first ball for one second later.
		public void onStartClicked (Event event) {
			gameOver = false;
			score = 0;
			MessagePopup popup = createMessagePopup();
			popup.getTextField().setText(Strings.get("Start"));
			popup.show();

			lives = 3;
			updateLives();

			highScoreLabel.setVisible(false);

			shareAnimator.setState(2);
			shareAnimator.apply();

			startAnimator.setState(2);
			startAnimator.apply();

			shoe.moveTo(getWidth() / 2, getHeight() - shoe.getView().getHeight());

			shoe.active = true;
			shoeAnimator.setState(1);
			shoeAnimator.apply();

			resetTime = System.currentTimeMillis() + 1000;
		}
	};

	private MessagePopup createMessagePopup() {
		SignalSlots owner = this.core.getView().getStage().getResourceManager().getOwner();
		MessagePopup popup = new MessagePopup(owner, this);
		
			
		// Popups are centered on the screen.
		popup.x = getWidth() / 2;
		popup.y = getHeight() / 2;
		return popup;
	}

	/**
	 * Returns silently when there is no sound pool. Pan maps x across the width to -1..1, so the x
	 * of 0 used by both calls here gives full left. A NaN x gives center. Volume is 0.08 times
	 * power, clamped to 0..1.
	 */
	protected void playSound(String id, float power, float x) {
		SoundPool soundPool = this.core.getSoundManager().getSoundPool();
		if (soundPool == null) return;
		
		SoundPool.Item p = soundPool.load("yolib/" + id);
		float pan = 0;
		if (!Float.isNaN(x)) {
			pan = 2 * x/getWidth() - 1;
		}
		float d = 0.08f * power;
		p.pan = Math.min(1f, Math.max(-1f, pan));
		p.volume = Math.min(1f, Math.max(0f, d));
		p.play();
	}

	/**
	 * Shares only when the first permission result is granted; an empty result or a denial does
	 * nothing.
	 */
	private void shareResult () {
		MainFragment mainFragment = (MainFragment)core.getFragmentActivity();

		ShareController helper = mainFragment.getShareController();
		mainFragment.requestStoragePermission(new PermissionResultCallback () {
			 @Override
             public void onResult(int[] grantResults) {
				if (grantResults.length==0) return;
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;

				String message = "⚽ " + Strings.get("Football") + ", "
						+ Strings.get("High Score") + ": " + highScore
						+ ", #" + Strings.get("YoWindow Weather") + " "
						+ HostModel.getShareUrl();
				helper.startShare(message);
             }
		  });
	}
}
