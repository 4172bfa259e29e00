/*
 * A SpriteTreeSeasonBook whose constructor clears myIsLandRole, so it does not take the land's
 * role.
 */
package yo.lib.gl.stage.landscape.parts;

/**
 * Flowers and grass in front of the landscape: a season book of its own, loaded from assetsDir,
 * that lies over the land and so shows no stub of the sky while its season loads.
 */
public class FlowerForegroundPart extends SpriteTreeSeasonBook {
	public FlowerForegroundPart(String name) {
		super(name);
		myIsLandRole = false;
	}
}
