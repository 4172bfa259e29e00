/*
 * Keeps a road's spans and the actors on it, each actor listed once.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * A way the actors of the street life go along: a street across the view or an avenue into its
 * depth. x1..x2 is its screen x span, z1..z2 its depth span; the actors on it are kept in order of
 * arrival.
 */
public class Road {
	public float x1;
	public float x2;
	public float z1;
	public float z2;
	private final ArrayList<LandscapeActor> myActors = new ArrayList<>();

	public Road(float x1, float x2, float z1, float z2) {
		this.x1 = x1;
		this.x2 = x2;
		this.z1 = z1;
		this.z2 = z2;
	}

	public void add(LandscapeActor actor) {
		// A repeated add keeps the actor in its first place.
		if (myActors.contains(actor)) return;
		myActors.add(actor);
	}

	public void remove(LandscapeActor actor) {
		myActors.remove(actor);
	}

	/**
	 * Returns the live list, not a copy; MenController counts men through it.
	 */
	public ArrayList<LandscapeActor> getActors() {
		return myActors;
	}
}
