/*
 * A creature with a numbered name that can pick a random walking speed and coat; its tick advances
 * the body in seconds before running the script.
 */
package yo.lib.gl.town.dog;

import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * A dog of the street.
 */
public class Dog extends Creature {
	public Dog(CreatureContext context) {
		super(context);
		name = "dog-" + ourNameCounter++;
	}

	public DogBody getDogBody() {
		return (DogBody) myBody;
	}

	/**
	 * Walks at 30 to 40 symbol units a second.
	 */
	public void randomise() {
		// The result is a speed per ms scaled by vectorScale; for example 36 units a second at
		// scale 0.5 gives 0.018.
		float speed = RandomUtil.range(30, 40) / 1000 * vectorScale;
		setPreferredSpeed(speed);
		setSpeed(speed);
		getDogBody().randomise();
	}

	@Override
	public void tick(float deltaMs) {
		if (isDisposed()) return;
		myBody.advanceTime(deltaMs / 1000);
		super.tick(deltaMs);
	}
}
