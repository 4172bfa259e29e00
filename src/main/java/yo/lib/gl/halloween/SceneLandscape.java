/*
 * Only adds a public mainPart field to Landscape; this class never assigns it.
 */
package yo.lib.gl.halloween;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.street.StreetLife;

/**
 * A landscape built around one street life, its main part, whose projector places the actors of
 * the scene in depth.
 */
public class SceneLandscape extends Landscape {
	public StreetLife mainPart;
}
