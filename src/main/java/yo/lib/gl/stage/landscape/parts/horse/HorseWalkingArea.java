/*
 * Plain settings of one walking area, read by WalkingHorsePart to choose entrances and exits; both
 * entrances default to open.
 */
package yo.lib.gl.stage.landscape.parts.horse;

/**
 * A strip of meadow where animals walk: at vector y, entered and left at the land's left and/or
 * right edge; locationTransform (see Horse.setLocationTransform) lays it on slanted ground.
 */
public class HorseWalkingArea {
	public float y = 0;
	public boolean leftEntrance = true;
	public boolean rightEntrance = true;
	public float[] locationTransform = null;
}
