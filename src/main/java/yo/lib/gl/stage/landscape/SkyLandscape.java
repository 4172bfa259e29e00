/*
 * A landscape whose init installs a SkyLandscapeView as its only view.
 */
package yo.lib.gl.stage.landscape;

/**
 * The native landscape "Sky": nothing but the sky.
 */
public class SkyLandscape extends Landscape {

	@Override
	protected void doInit() {
		setView(new SkyLandscapeView(this));
	}
}
