/*
 * Public flags only, with no logic; each is set when that part of the manager changes.
 */
package yo.lib.model.location;

/**
 * Changes of the LocationManager collected until its apply().
 */
public class LocationManagerDelta {
	public boolean all;
	public boolean home;
	public boolean lastGeoLocation;
	public boolean selection;
	public boolean recents;
}
