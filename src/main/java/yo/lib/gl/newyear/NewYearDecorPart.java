/*
 * Registers the garland part under the fixed name newYearDecor; its showing and hiding come from
 * GarlandPart.
 */
package yo.lib.gl.newyear;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;

/**
 * The festive decoration of the street, up while the New Year garlands are.
 */
public class NewYearDecorPart extends GarlandPart {
	public NewYearDecorPart() {
		super("newYearDecor");
	}
}
