/*
 * Base of every street creature, tying together an armature body, a script and the stage. Once
 * added it listens to the stage ticker, to model changes and to taps, and removal undoes each
 * listener. Ticks reach the script only while the creature plays, and light changes recolour its
 * container from the stage's colour transform at its depth. runScript keeps at most one script,
 * and dispose cancels it, signals onDisposed and frees the body. Speed and direction together set
 * xSpeed, which scripts use to move the creature.
 */
package yo.lib.gl.town.creature;

import rs.lib.DirectionUtil;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.TapListener;
import rs.lib.script.Script;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.sound.SoundPool;
import rs.lib.texture.RsMotionEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A living actor of the street life (man, cat, dog): an armature body in its container, lit by
 * the stage at its depth, moved by its script on every stage tick while it plays. Speeds are
 * screen units per ms; vectorScale is the symbol's scale on the screen.
 */
public class Creature extends LandscapeActor {
	/**
	 * Shared by all subclasses so that each creature gets its own numbered name.
	 */
	protected static int ourNameCounter = 0;

	public boolean autoDisposeOnExit = false;
	public float vectorScale;
	public float animationXSpeed = Float.NaN;
	public float animationZSpeed = Float.NaN;
	public boolean profileProjection = false;
	public String[] tapSoundNames;
	public final Signal<Event> onExit = new Signal<>();
	public final Signal<Event> onDisposed = new Signal<>();

	protected final CreatureContext myContext;
	protected final StreetLife myStreetLife;
	protected ArmatureBody myBody;
	protected MomentWeather myTestWeather;
	private float mySpeed = 0;
	private float myPreferredSpeed = Float.NaN;
	private Script myScript;
	private final TapListener myTapListener = new TapListener();
	/**
	 * A reused colour-transform buffer that the stage model fills on each light update.
	 */
	private final float[] myLight = ColorTransform.instance.createIdentity();

	private final EventListener<Event> onStageModelChangeListener = (event) -> onStageModelChange(event);

	private final EventListener<Event> onTick = (event) -> {
		if (isPlay()) tick(getStageModel().ticker.delta);
	};

	public Creature(CreatureContext context) {
		super(context.landscapeView, new DisplayObjectContainer());
		myContext = context;
		myStreetLife = context.streetLife;
		setProjector(myStreetLife.projector);
		vectorScale = context.landscapeView.getVectorScale();
		setInteractive(true);
		setZOrderUpdateEnabled(true);
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		setScale(getIdentityScale());
		myTapListener.attach(this, (e) -> doTap(e));
		getStageModel().onChange.add(onStageModelChangeListener);
		getStageModel().ticker.onTick.add(onTick);
		// The light is taken at once so the creature doesn't show unlit until the next light
		// change.
		updateLight();
	}

	@Override
	protected void doRemoved() {
		myTapListener.detach();
		getStageModel().onChange.remove(onStageModelChangeListener);
		getStageModel().ticker.onTick.remove(onTick);
		super.doRemoved();
	}

	@Override
	protected void doDispose() {
		if (myScript != null) {
			// myScript is cleared before the cancel, so nothing reached from cancel sees the
			// cancelled script as current.
			Script script = myScript;
			myScript = null;
			script.cancel();
		}
		// Listeners hear of the disposal before the body goes, while the creature is still whole.
		onDisposed.dispatch(new SignalEvent("disposed", this));
		if (myBody != null) {
			myBody.dispose();
			myBody = null;
		}
		super.doDispose();
	}

	/**
	 * deltaMs: ms since the last tick.
	 */
	public void tick(float deltaMs) {
		if (myScript != null) myScript.tick(deltaMs);
	}

	public void onStageModelChange(Event event) {
		YoStageModelDelta delta = (YoStageModelDelta) ((SignalEvent) event).data;
		// Full changes and light changes recolour the creature; other changes are ignored.
		if (delta.all || delta.light) updateLight();
	}

	@Override
	public void setPlay(boolean value) {
		super.setPlay(value);
		if (myScript != null) myScript.setPlay(value);
	}

	/**
	 * Cancels the running script, if any, before the new one starts.
	 */
	public void runScript(Script script) {
		if (myScript != null) {
			Script old = myScript;
			myScript = null;
			old.cancel();
		}
		myScript = script;
		// The callback clears myScript only if s is still current, so a replaced script that
		// finishes later can't drop its successor.
		script.onFinishCallback = (s) -> {
			if (myScript == s) myScript = null;
		};
		// A script started while the creature is paused begins paused.
		script.setPlay(isPlay());
		script.start();
	}

	/**
	 * Tells the listeners the creature has left the street; with autoDisposeOnExit it is then
	 * taken off the street life and disposed.
	 */
	public void exited() {
		onExit.dispatch(new SignalEvent("exit", this));
		if (autoDisposeOnExit) {
			myStreetLife.removeActor(this);
			dispose();
		}
	}

	protected void updateLight() {
		YoStageModel model = getStageModel();
		// Depth in pixels becomes metres before the lookup; for example z 500 at 50 pixels per
		// metre looks up 10.
		model.findColorTransform(myLight, getWorldZ() / getLandscapeView().getPixelsPerMeter());
		getContainer().setColorTransform(myLight);
	}

	protected void doTap(RsMotionEvent e) {
		makeTapSound();
	}

	protected void makeTapSound() {
		// Silent when no tap sounds are set or the stage has no sound manager.
		if (tapSoundNames == null || getStageModel().soundManager == null) return;
		SoundPool.Item sound = getLandscapeView().getYoStage().getSoundPool().load("yolib/" + RandomUtil.randomElement(tapSoundNames));
		// Screen x 0..width maps onto pan -1..1.
		float pan = getScreenX() / getLandscapeView().getWidth() * 2 - 1;
		// Clamped because a creature past the view's edges gives a pan outside -1..1; for example
		// x 960 of width 800 gives 1.4, clamped to 1.
		sound.pan = Math.min(1, Math.max(-1, pan));
		sound.volume = 0.3f;
		sound.play();
	}

	public MomentWeather getWeather() {
		return getStageModel().getWeather();
	}

	public void setBody(ArmatureBody body) {
		myBody = body;
	}

	public ArmatureBody getBody() {
		return myBody;
	}

	public StreetLife getStreetLife() {
		return myStreetLife;
	}

	public float getVectorScale() {
		return vectorScale;
	}

	/**
	 * The scale of the creature at its normal size. The projector scales the content by the view's
	 * vector scale and the depth, so this is the symbol's own part of vectorScale.
	 */
	public float getIdentityScale() {
		// For example a vectorScale of 0.8 on a view scale of 0.5 gives 1.6.
		return vectorScale / getLandscapeView().getVectorScale();
	}

	public void setScale(float value) {
		setScaleX(value);
		setScaleY(value);
	}

	public float getScale() {
		return getScaleY();
	}

	public void setSpeed(float value) {
		mySpeed = value;
		// xSpeed is refreshed at once, so a running script moves at the new speed.
		updateXSpeed();
	}

	public float getSpeed() {
		return mySpeed;
	}

	public void setPreferredSpeed(float value) {
		myPreferredSpeed = value;
	}

	@Override
	public void setDirection(int value) {
		super.setDirection(value);
		updateXSpeed();
	}

	/**
	 * xSpeed carries the sign of the direction: negative going left.
	 */
	public void updateXSpeed() {
		// Called from both setSpeed and setDirection, so xSpeed always follows both.
		xSpeed = mySpeed * DirectionUtil.getHorizontalFactor(getDirection());
	}
}
