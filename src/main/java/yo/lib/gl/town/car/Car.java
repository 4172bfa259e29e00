/*
 * Drives a vehicle along its lane. The stage ticker calls onTick while the car plays, and tick
 * first speeds it toward its preferred speed, then moves it. doFindVacantX pushes a placement back
 * until it clears the other vehicles of the same lane. Listening starts in doAdded and stops in
 * doRemoved, so a removed car gets no ticks.
 */
package yo.lib.gl.town.car;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.Vehicle;
import yo.lib.gl.town.street.StreetLife;

/**
 * A vehicle that drives its lane on every stage tick once started: it speeds up to its preferred
 * speed and leaves at the end of the street. It is put on its lane clear of the vehicles already
 * there.
 */
public class Car extends Vehicle {
	private static final float GAP = 10;

	private final EventListener<Event> onTick = (event) -> {
		if (isPlay()) tick(getStageModel().ticker.delta);
	};

	public Car(StreetLife streetLife, String symbolName) {
		super(streetLife, symbolName, 1);
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		getStageModel().ticker.onTick.add(onTick);
	}

	@Override
	protected void doRemoved() {
		getStageModel().ticker.onTick.remove(onTick);
		super.doRemoved();
	}

	/**
	 * dt: ms since the last tick.
	 */
	public void tick(float dt) {
		// Only a running car moves; in any other state speed and position stay as they are.
		if (myState != RUN) return;
		tickSpeed(dt, myPreferredSpeed, myPreferredAcceleration);
		tickMotion(dt);
	}

	/**
	 * Moves x back, against the driving direction, until the car does not overlap another vehicle
	 * of its lane.
	 */
	@Override
	protected float doFindVacantX(float x) {
		float dirSign = getDirectionSign();
		float gap = GAP * myLandscapeView.getVectorScale();
		boolean moved = true;
		// A push can move x into another vehicle's way, so passes repeat until one pass moves
		// nothing, capped at 20 passes.
		for (int step = 0; moved && step < 20; step++) {
			moved = false;
			for (LandscapeActor actor : myLane.street.getActors()) {
				if (actor == this || !(actor instanceof Vehicle) || ((Vehicle) actor).getLane() != myLane) continue;
				Vehicle other = (Vehicle) actor;
				// Centres must be half the two widths apart plus the scaled gap; for example
				// widths 100 and 60 with a gap of 10 give 90.
				float distance = (getBoundsWidth() + other.getBoundsWidth()) / 2 + gap;
				if (Math.abs(other.getScreenX() - x) < distance) {
					x = other.getScreenX() - dirSign * distance;
					moved = true;
				}
			}
		}
		return x;
	}
}
