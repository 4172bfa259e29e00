/*
 * Carries a target placement: lane and road say what the actor goes on, and the other fields say
 * where on it.
 */
package yo.lib.gl.town.street;

/**
 * Where an actor is put on the street. NaN coordinates and direction 0 leave the actor's own
 * value; anchor 1 or 2 places it at an edge of its road instead of at x.
 */
public class StreetLocation {
	public StreetLane lane;
	public Road road;
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float z = Float.NaN;
	public int anchor = 0;
	public int direction = 0;
}
