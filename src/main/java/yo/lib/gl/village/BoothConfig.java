/*
 * Holds the four settings a StreetBoothPart is built with. VillageHousesPart passes, for example,
 * wakeTime 6, sleepTime 23, no type and a garland for its first house.
 */
package yo.lib.gl.village;

/**
 * How a StreetBoothPart is lit: its light is on in the dark between wakeTime and sleepTime (hours
 * of the local day); a "tower" is lit at the weekend only; hasGarland hangs a New Year garland.
 */
public class BoothConfig {
	public float wakeTime;
	public float sleepTime;
	public String type;
	public boolean hasGarland;

	public BoothConfig(float wakeTime, float sleepTime, String type, boolean hasGarland) {
		this.wakeTime = wakeTime;
		this.sleepTime = sleepTime;
		this.type = type;
		this.hasGarland = hasGarland;
	}
}
