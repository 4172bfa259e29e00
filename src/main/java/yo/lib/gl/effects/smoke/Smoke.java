/*
 * Animates a plume of smoke puffs on a fixed 40 ms timer. Each puff has a shape and a float array
 * of x, y, age and spin, at the same index in the two lists. step() emits a puff every 400 ms
 * while emitting and ages every puff through advance(), which moves, grows, turns and fades it,
 * and disposes it at the end of its life. Temperature sets that life span, and the wind sets the
 * sideways drift. Once emitting has stopped and no puff is left, play stops.
 */
package yo.lib.gl.effects.smoke;

import java.util.ArrayList;

import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.actor.Actor;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;
import rs.lib.util.FloatFormat;
import rs.lib.util.RandomUtil;

/**
 * A smoke plume from a chimney at (0, 0): puffs rise, drift with the wind, grow and fade. In the
 * cold the smoke rises higher before it fades. smoothPlay() starts it, smoothStop() lets the
 * last puffs fade out; setPlay(false) stops everything where it is.
 */
public class Smoke extends Actor {
	private static final long FRAME_MS = 40;
	private static final long EMIT_MS = 400;
	private static final float RISE_SPEED = 12;
	private static final float WIND_DRIFT = 4;
	private TextureRegion[] myPuffTextures;
	private final ArrayList<TexturedShape> myPuffs = new ArrayList<TexturedShape>();
	/**
	 * This list always matches myPuffs index for index; every add and remove touches both.
	 */
	private final ArrayList<float[]> myPuffStates = new ArrayList<float[]>();
	private float myTemperature = 10;
	private float myWindSpeed = 0;
	private boolean myIsEmitting = false;
	private long mySinceEmitMs = 0;
	private Timer myTimer;

	private final EventListener<Event> onTimer = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			step(FRAME_MS);
		}
	};

	public Smoke() {
		name = "smoke";
		// A new plume is idle until smoothPlay() or setPlay(true).
		myIsPlay = false;
	}

	@Override
	protected void doDispose() {
		stopTimer();
		super.doDispose();
	}

	public void setPuffTextures(TextureRegion[] textures) {
		myPuffTextures = textures;
	}

	public void setTemperature(float value) {
		myTemperature = value;
	}

	public float getWindSpeed() {
		return myWindSpeed;
	}

	public void setWindSpeed(float value) {
		myWindSpeed = value;
	}

	@Override
	protected void doContentPlay(boolean value) {
		if (value) {
			// Each start makes a new timer. stopTimer() can run several times in a row, because it
			// does nothing when there is no timer.
			myTimer = new Timer(FRAME_MS);
			myTimer.getEventDispatcher().add(onTimer);
			myTimer.start();
			return;
		}
		stopTimer();
	}

	private void stopTimer() {
		if (myTimer == null) return;
		myTimer.stop();
		myTimer.getEventDispatcher().remove(onTimer);
		myTimer = null;
	}

	/**
	 * Starts emitting and playing.
	 */
	public void smoothPlay() {
		myIsEmitting = true;
		setPlay(true);
	}

	/**
	 * Stops emitting; the puffs in the air rise on and fade, then the smoke stops playing.
	 */
	public void smoothStop() {
		myIsEmitting = false;
		// With puffs still in the air, play stops later, in step(), once the last one has expired.
		if (myPuffs.isEmpty()) setPlay(false);
	}

	public void clearPuffs() {
		for (TexturedShape puff : myPuffs) {
			puff.dispose();
		}
		myPuffs.clear();
		myPuffStates.clear();
	}

	/**
	 * Fills the plume as if the smoke had been going for a while.
	 */
	public void saturate() {
		long life = findLifeMs();
		// With a 4000 ms life, this emits 9 puffs aged 3600, 3200, ..., 400 ms, oldest first, as a
		// steady stream would have left them. It emits even while not emitting, and does nothing
		// without puff textures.
		for (long age = life - EMIT_MS; age > 0; age -= EMIT_MS) {
			emit();
			float[] state = myPuffStates.get(myPuffStates.size() - 1);
			advance(myPuffs.size() - 1, state, age);
		}
	}

	/**
	 * A puff lives 4 seconds at 20 degrees and 10 seconds at -10.
	 */
	private long findLifeMs() {
		// Every call reads the current temperature, so changing it changes the remaining life of
		// puffs already in the air as well.
		return (long) FloatFormat.mapRange(myTemperature, 20, -10, 4000, 10000);
	}

	private void emit() {
		if (myPuffTextures == null || myPuffTextures.length == 0) return;
		TexturedShape puff = new TexturedShape(myPuffTextures[RandomUtil.randomInt(0, myPuffTextures.length - 1)]);
		// A centred pivot makes the puff grow and turn about its middle.
		puff.setPivotX(puff.getWidth() / 2);
		puff.setPivotY(puff.getHeight() / 2);
		myPuffs.add(puff);
		// x, y, age in ms, spin
		myPuffStates.add(new float[] {RandomUtil.range(-2, 2), 0, 0, RandomUtil.range(-1, 1)});
		addChild(puff);
		// Advancing by 0 ms sets the new puff's start size, 0.3, and alpha, 0, before it is drawn.
		advance(myPuffs.size() - 1, myPuffStates.get(myPuffStates.size() - 1), 0);
	}

	private void step(long ms) {
		if (myIsEmitting) {
			mySinceEmitMs += ms;
			// With 40 ms steps, a puff is emitted on every tenth step.
			if (mySinceEmitMs >= EMIT_MS) {
				mySinceEmitMs = 0;
				emit();
			}
		}
		// The loop runs backwards because advance() can remove puff i, which would make a forward
		// loop skip the next puff.
		for (int i = myPuffs.size() - 1; i >= 0; i--) {
			advance(i, myPuffStates.get(i), ms);
		}
		if (!myIsEmitting && myPuffs.isEmpty()) setPlay(false);
	}

	private void advance(int index, float[] state, long ms) {
		float t = ms / 1000f;
		// With wind 2, spin 0.5 and 40 ms, x moves by (2 * 4 + 0.5) * 0.04 = 0.34; y rises by 12 *
		// 0.04 = 0.48.
		state[0] += (myWindSpeed * WIND_DRIFT + state[3]) * t;
		state[1] -= RISE_SPEED * t;
		state[2] += ms;
		float life = findLifeMs();
		TexturedShape puff = myPuffs.get(index);
		// An expired puff is removed from both lists at the same index, which keeps them aligned.
		if (state[2] >= life) {
			puff.dispose();
			myPuffs.remove(index);
			myPuffStates.remove(index);
			return;
		}
		float k = state[2] / life;
		puff.setX(state[0]);
		puff.setY(state[1]);
		// A puff grows linearly from 0.3 at birth to 1.5 at the end of its life.
		float scale = 0.3f + k * 1.2f;
		puff.setScaleX(scale);
		puff.setScaleY(scale);
		puff.setRotation(state[3] * k);
		// Puffs fade in quickly and out slowly.
		puff.setAlpha(Math.min(1, k * 8) * (1 - k));
	}
}
