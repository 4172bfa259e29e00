/*
 * Groups the village houses, fence, tree and a static background object into one part at distance
 * 200, all added at construction.
 */
package yo.lib.gl.village;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class VillagePart extends LandscapePart {

	public VillagePart() {
		super ("village_mc");
		myDistance = 200;
		
		this.add(new VillageHousesPart());
		this.add(new VillageFencePart());
		this.add(new VillageTreePart());
		
		this.add(new StaticObjectPart("greenBack1_mc", 200));
	}

}
