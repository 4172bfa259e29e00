/*
 * A creature named from the shared counter whose tick advances its body's armature in seconds,
 * then runs its script.
 */
package yo.lib.gl.town.cat;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * A cat of the street.
 */
public class Cat extends Creature {
	public Cat(CreatureContext context) {
		super(context);
		name = "cat-" + ourNameCounter++;
	}

	public CatBody getCatBody() {
		return (CatBody) myBody;
	}

	@Override
	public void tick(float deltaMs) {
		if (isDisposed()) return;
		myBody.advanceTime(deltaMs / 1000);
		super.tick(deltaMs);
	}
}
