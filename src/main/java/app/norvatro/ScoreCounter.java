/*
 * Holds the level in value; only setValue() updates targetScale, and the other tuning fields are
 * plain public values that callers set and read.
 */
package app.norvatro;

/**
 * The football game's level and the tuning of the ball's flight for it. The level starts at 1 and
 * rises every 10 goals; each level shrinks the ball by a tenth, down to half its size.
 */
public class ScoreCounter {
	private long value = 1;

	/** The ball's size as a factor of its image size. */
	public float targetScale = 1;
	/** The least sideways speed a ball leaves a wall with. */
	public float minSpeed = 0.3f;
	/** Factor on the upward speed of a kick. */
	public float kickPower = 1;
	/** Chance that a gentle shove gets the random boost. */
	public float randomChance = 0.3f;
	public float randomBoost = 1.3f;
	/** How fast the sideways speed saturates with an off-centre hit. */
	public float impactDecay = 3;
	/** Sideways speed of an edge hit. */
	public float spinScale = 2;
	/** Range of the random part of the sideways speed. */
	public float spinRandomness = 0.5f;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
		// Each level above 1 takes 0.1 off, with a floor of 0.5: level 4 gives 0.7, and level 6 or
		// 10 gives 0.5. Values below 1 are not clamped, so 0 gives 1.1.
		targetScale = Math.max(0.5f, 1 - (value - 1) * 0.1f);
	}
}
