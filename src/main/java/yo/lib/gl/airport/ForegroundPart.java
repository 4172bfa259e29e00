/*
 * Static object clip "foreground_mc" at distance 200, with winter snow turned on.
 */
package yo.lib.gl.airport;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The grass and fence closest to the viewer, snowed over in winter.
 */
class ForegroundPart extends StaticObjectPart {
    public ForegroundPart() {
        super("foreground_mc", 200);
        snowInWinter = true;
    }
}
