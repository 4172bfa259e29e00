/*
 * A script that moves the creature by xSpeed times each tick's ms and finishes once it is a full
 * width beyond the street's end. Finishing makes the creature exit unless the script was
 * cancelled.
 */
package yo.lib.gl.town.creature;

import rs.lib.script.Script;

import yo.lib.gl.town.street.Street;

/**
 * Walks a creature along a street at its speed, in its direction, until it has passed the
 * street's end by its own width; then the creature exits.
 */
public class StreetWalkScript extends Script {
	private final Creature myCreature;
	private final Street myStreet;

	public StreetWalkScript(Creature creature, Street street) {
		myCreature = creature;
		myStreet = street;
	}

	@Override
	protected void doStart() {
		// xSpeed is recomputed so the walk uses the current speed and direction.
		myCreature.updateXSpeed();
		if (myCreature.getBody() != null) myCreature.getBody().startAnimation();
	}

	@Override
	protected void doTick(float dt) {
		float x = myCreature.getScreenX() + myCreature.xSpeed * dt;
		myCreature.setScreenX(x);
		float margin = myCreature.getWidth();
		// For example with x2 800 and width 40, a creature moving right finishes past 840.
		if (myCreature.xSpeed < 0 && x < myStreet.x1 - margin || myCreature.xSpeed > 0 && x > myStreet.x2 + margin) {
			finish();
		}
	}

	@Override
	protected void doPlay(boolean value) {
		if (myCreature.getBody() != null) myCreature.getBody().setPlay(value);
	}

	@Override
	protected void doFinish() {
		// A cancelled script, such as one runScript replaced, doesn't make the creature exit.
		if (myIsCancelled) return;
		myCreature.exited();
	}
}
