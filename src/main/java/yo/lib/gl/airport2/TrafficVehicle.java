/*
 * TrafficVehicle is a landscape part that shows one randomly chosen vehicle symbol inside its
 * parent's container. start() makes an ActorMoveScript that carries it from just off the left edge
 * of the land to just past the right edge, advanced by the stage ticker. When the mover finishes
 * normally, the vehicle asks its TrafficPart parent to dispose it, and detaching cancels the
 * mover.
 */
package yo.lib.gl.airport2;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.actor.ActorMoveScript;
import rs.lib.gl.sprite.Sprite;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.script.Script;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A car or van of a TrafficPart, its parent: one of the vehicle symbols, driven along the road at
 * its sprite's xSpeed by start() until it leaves the land, when the TrafficPart disposes it.
 */
public class TrafficVehicle extends LandscapePart {
	public static final String[] SYMBOL_IDS = {"TrafficCar1", "TrafficCar2", "TrafficVan"};
	private Sprite mySprite;
	private ActorMoveScript myMover;
	/**
	 * Advances the mover by the stage ticker's delta; it is registered only from start() until
	 * detach.
	 */
	private EventListener<Event> onTick = (e) -> myMover.tick(stageModel.ticker.delta);
	private Script.Callback onMoverFinish = (script) -> {
		// A mover cancelled by doDetach must not dispose the vehicle a second time.
		if (myMover.isCancelled()) return;
		((TrafficPart) myParent).disposeVehicle(this);
	};

	public TrafficVehicle() {
		// Distance 250 controls the colour tint of the vehicle.
		myDistance = 250;
	}

	@Override
	protected void doAttachDob() {
		DisplayObject dob = buildDobForKey(RandomUtil.randomElement(SYMBOL_IDS));
		// When the symbol cannot be built, the sprite stays null and nothing is added.
		if (dob == null) return;
		mySprite = new Sprite(dob);
		mySprite.setScaleX(getVectorScale());
		mySprite.setScaleY(getVectorScale());
		// The width comes from the display object, and start() uses it for the edge margins.
		mySprite.setWidth(DisplayUtil.INSTANCE.getWidth(dob));
		myDob = mySprite;
		// Added to the parent's container, not to one of its own.
		myParent.getContentContainer().addChild(mySprite);
		updateColor();
	}

	@Override
	protected void doDetachDob() {
		if (mySprite == null) return;
		mySprite.parent.removeChild(mySprite);
	}

	@Override
	protected void doDetach() {
		// A vehicle detached before start() has no mover or tick listener to remove.
		if (myMover == null) return;
		// The listener is removed first, so cancel() is not followed by another tick.
		stageModel.ticker.onTick.remove(onTick);
		myMover.cancel();
		myMover = null;
	}

	@Override
	protected void doPlay(boolean value) {
		// Before start() there is no mover; start() then copies the current play state.
		if (myMover != null) myMover.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateColor();
	}

	public void start() {
		float landWidth = getLandscapeView().getLand().getWidth();
		myMover = new ActorMoveScript(mySprite);
		// Half a width beyond each edge, so the vehicle enters and leaves fully off-screen; for
		// example, land 1000 and width 80 give -40 to 1040.
		myMover.startX = -mySprite.getWidth() / 2;
		myMover.endX = landWidth + mySprite.getWidth() / 2;
		myMover.onFinishCallback = onMoverFinish;
		myMover.setPlay(isPlay());
		myMover.start();
		// Ticks begin only once the mover is started.
		stageModel.ticker.onTick.add(onTick);
	}

	public Sprite getSprite() {
		return mySprite;
	}

	private void updateColor() {
		if (mySprite == null) return;
		// Re-tints the sprite for distance 250 under the current light.
		setDistanceColorTransform(mySprite, myDistance);
	}
}
