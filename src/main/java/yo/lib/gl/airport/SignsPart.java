/*
 * Adds one static object part for each sign with a non-zero height; with the table as shown, that
 * is sign2_mc at 20 and sign5_mc to sign8_mc at 100.
 */
package yo.lib.gl.airport;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

class SignsPart extends LandscapePart {
    // A zero height means the sign gets no part
    private static final float[] signHeights = new float[]{0.0F, 20.0F, 0.0F, 0.0F, 100.0F, 100.0F, 100.0F, 100.0F};

    public SignsPart() {
        int i = 0;
        while (i < signHeights.length) {
            float h = signHeights[i];
            if (h != 0.0F) {
                // Names are one-based, so index 0 maps to sign1_mc.
                String name = "sign" + (i + 1) + "_mc";
                StaticObjectPart part = new StaticObjectPart(name, h);
                this.add(part);
            }

            ++i;
        }

    }
}
