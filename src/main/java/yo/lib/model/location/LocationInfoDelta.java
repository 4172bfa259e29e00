/*
 * Only public flags with no logic; every flag starts false and is set by whoever records the
 * change.
 */
package yo.lib.model.location;

/**
 * Changes of a LocationInfo collected until its apply().
 */
public class LocationInfoDelta {
	public boolean all;
	public boolean stationInfo;
	public boolean server;
	public boolean landscape;
}
