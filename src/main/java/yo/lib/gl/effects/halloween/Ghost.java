/*
 * Drives one ghost actor through its life on the stage ticker. The constructor makes it
 * transparent and subscribes to light changes. start() records the base y and subscribes to ticks.
 * tick() fades the ghost in, holds it, fades it out while it bobs up and down, then unsubscribes
 * and dispatches onFinish. updateLight() tints the "face" and "body" children by the stage light
 * at the ghost's depth.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.sprite.Sprite;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A Halloween ghost (or Death) that appears, hovers for lifeDelayMs and fades away; then onFinish
 * is dispatched with the ghost as its data. Its "face" and "body" parts take the stage's light
 * when asked to.
 */
public class Ghost extends LandscapeActor {
	private static final long FADE_MS = 1000;
	private static final float HOVER_AMPLITUDE = 6;
	private static final long HOVER_PERIOD_MS = 2400;
	public final Signal<Event> onFinish = new Signal<>();
	/**
	 * When set, the ghost disposes itself once it finished.
	 */
	public boolean autodispose = false;
	public boolean applyLightToFace = true;
	public boolean applyLightToBody = true;
	/**
	 * The depth at which the ghost is heard at full volume.
	 */
	public float identityVolumeZ = Float.NaN;
	public float lifeDelayMs = 10000;
	/**
	 * -1 means not started; from start() on, this is the milliseconds elapsed.
	 */
	private long myAgeMs = -1;
	/**
	 * The y at start(), around which the ghost bobs. Set the position before calling start().
	 */
	private float myBaseY = Float.NaN;

	private final EventListener<Event> onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			tick(getStageModel().ticker.delta);
		}
	};

	private final EventListener<Event> onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((SignalEvent) event).data;
			// Only changes to the whole model or to its light recolour the ghost.
			if (delta.all || delta.light) updateLight();
		}
	};

	public Ghost(LandscapeView view, Sprite sprite, String kind) {
		super(view, sprite);
		name = kind;
		// The ghost stays invisible until start() fades it in.
		setAlpha(0);
		getStageModel().onChange.add(onStageModelChange);
		updateLight();
	}

	@Override
	protected void doDispose() {
		getStageModel().onChange.remove(onStageModelChange);
		// The tick listener exists only after start(), so it is removed only then.
		if (myAgeMs != -1) getStageModel().ticker.onTick.remove(onTick);
		super.doDispose();
	}

	public void setScale(float value) {
		setScaleX(value);
		setScaleY(value);
	}

	public void setBodyAlpha(float value) {
		DisplayObject body = findPart("body");
		if (body != null) body.setAlpha(value);
	}

	/**
	 * Starts the appearance.
	 */
	public void start() {
		// A second call does nothing, so the age is never reset while the ghost lives.
		if (myAgeMs != -1) return;
		myAgeMs = 0;
		myBaseY = getY();
		getStageModel().ticker.onTick.add(onTick);
	}

	private void tick(long deltaMs) {
		myAgeMs += deltaMs;
		// The total life is the hold time plus a fade at each end: with lifeDelayMs 10000, it is
		// 12000 ms.
		float life = lifeDelayMs + 2 * FADE_MS;
		if (myAgeMs >= life) {
			getStageModel().ticker.onTick.remove(onTick);
			setAlpha(0);
			onFinish.dispatch(new SignalEvent("finish", this));
			// Listeners run before any automatic disposal, so they can still read the ghost.
			if (autodispose && !isDisposed()) dispose();
			return;
		}
		float alpha = 1;
		// With a 1000 ms fade and a 12000 ms life, age 500 gives alpha 0.5, and age 11500 gives
		// (12000 - 11500) / 1000 = 0.5.
		if (myAgeMs < FADE_MS) alpha = (float) myAgeMs / FADE_MS;
		else if (myAgeMs > life - FADE_MS) alpha = (life - myAgeMs) / FADE_MS;
		setAlpha(alpha);
		// The ghost bobs 6 pixels above and below its base once every 2400 ms; at age 600 it is 6
		// pixels below.
		setY(myBaseY + HOVER_AMPLITUDE * (float) Math.sin(2 * Math.PI * myAgeMs / HOVER_PERIOD_MS));
	}

	private DisplayObject findPart(String partName) {
		DisplayObject content = ((Sprite) myContent).getContent();
		if (!(content instanceof DisplayObjectContainer)) return null;
		return ((DisplayObjectContainer) content).getChildByName(partName);
	}

	private void updateLight() {
		// Depth in pixels is turned into metres for the stage model's colour lookup.
		float distance = getWorldZ() / myLandscapeView.getPixelsPerMeter();
		String[] parts = {"face", "body"};
		boolean[] apply = {applyLightToFace, applyLightToBody};
		for (int i = 0; i < parts.length; i++) {
			DisplayObject part = findPart(parts[i]);
			// The flags are read only here, at construction and on light changes. Changing one
			// later takes effect at the next light change.
			if (part == null || !apply[i]) continue;
			float[] ct = part.requestColorTransform();
			getStageModel().findColorTransform(ct, distance);
			part.applyColorTransform();
		}
	}
}
