/*
 * Gives WalkingHorsesPart a new one-element list of walking areas, which replaces whatever list it
 * held, with the single area's y fixed at 860.
 */
package yo.lib.gl.landscapeparts;

import java.util.ArrayList;

import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;

/**
 * The horses of the town's meadow: one walking area along the meadow at vector y 860.
 */
public class HorsesPart extends WalkingHorsesPart {
	private static final float AREA_Y = 860;

	public HorsesPart(String id) {
		super(id);
		areas = new ArrayList<>();
		HorseWalkingArea area = new HorseWalkingArea();
		area.y = AREA_Y;
		areas.add(area);
	}
}
