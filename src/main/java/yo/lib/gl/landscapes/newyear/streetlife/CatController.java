/*
 * doCanSpawn and doSpawn override the spawn hooks of AbstractStreetSpawnController, and spawn lets
 * a caller ask for one cat at once, forced or not. The constructor sets myDelayRange to 20000 to
 * 60000. A spawned cat picks a random pavement, a random direction and a z inside the street's
 * band. It is registered with both the host and the street, then runs a StreetWalkScript.
 */
package yo.lib.gl.landscapes.newyear.streetlife;

import rs.lib.FloatRange;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.street.AbstractStreetSpawnController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

/**
 * Sends cats along the pavements (the man streets) now and then, at most MAX_CATS at once. A cat
 * enters at the street's edge and walks to its other end; a forced one appears anywhere along it.
 */
public class CatController extends AbstractStreetSpawnController {
	private static final int MAX_CATS = 2;

	public CatController(StreetLife host) {
		super(host);
		myDelayRange = new FloatRange(20000, 60000);
	}

	public void spawn(boolean force) {
		if (doCanSpawn()) doSpawn(force);
	}

	@Override
	protected boolean doCanSpawn() {
		// Cats are counted over all pavements together, so the limit of two holds for the whole
		// street life, not for each street.
		return !myHost.manStreetIndices.isEmpty() && countCats() < MAX_CATS;
	}

	@Override
	protected void doSpawn(boolean force) {
		int i = myHost.manStreetIndices.get(RandomUtil.randomInt(0, myHost.manStreetIndices.size() - 1));
		final Street street = myHost.streets.get(i);
		final Cat cat = (Cat) ClassicCreatureFactory.create(myHost.getCreatureContext(), "cat");
		cat.autoDisposeOnExit = true;
		// Each direction is equally likely; an unforced cat with direction 2 starts at x1, and one
		// with direction 1 starts at x2.
		int direction = Math.random() < 0.5 ? 1 : 2;
		cat.setDirection(direction);
		cat.setWorldZ(RandomUtil.range(street.z1, street.z2));
		if (force) {
			cat.setScreenX(RandomUtil.range(street.x1, street.x2));
		} else {
			cat.setScreenX(direction == 2 ? street.x1 : street.x2);
		}
		myHost.addActor(cat);
		// Adding the cat to the street lets countCats see it. The exit handler takes it off again,
		// which frees room for the next cat.
		street.add(cat);
		cat.onExit.add((e) -> street.remove(cat));
		cat.runScript(new StreetWalkScript(cat, street));
	}

	private int countCats() {
		int count = 0;
		for (int i : myHost.manStreetIndices) {
			for (LandscapeActor actor : myHost.streets.get(i).getActors()) {
				if (actor instanceof Cat) count++;
			}
		}
		return count;
	}
}
