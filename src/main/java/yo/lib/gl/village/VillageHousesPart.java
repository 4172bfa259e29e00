/*
 * Groups the three booths of the houses_mc symbol, each a StreetBoothPart with its own
 * BoothConfig. Their hours run from 6 to 23, 7 to 22 and 8 to 21, and only the church has the
 * tower type.
 */
package yo.lib.gl.village;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The houses of the village, each a StreetBoothPart whose windows light up in the evening; the
 * church is lit at the weekend, and the first house carries a New Year garland.
 */
public class VillageHousesPart extends LandscapePart {
	public VillageHousesPart() {
		super("houses_mc");
		add(new StreetBoothPart("house1_mc", new BoothConfig(6, 23, null, true)));
		add(new StreetBoothPart("house2_mc", new BoothConfig(7, 22, null, false)));
		add(new StreetBoothPart("church_mc", new BoothConfig(8, 21, "tower", false)));
	}
}
