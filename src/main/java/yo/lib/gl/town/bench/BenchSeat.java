/*
 * Pairs a world x, fixed at construction, with a public field for the man on that seat.
 */
package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;

/**
 * A seat of a bench at world x, and the man who sits on it.
 */
public class BenchSeat {
	public Man man;
	private final float myX;

	public BenchSeat(Man man, float x) {
		this.man = man;
		myX = x;
	}

	public float getX() {
		return myX;
	}
}
