/*
 * Plain public flags with no logic of their own. toString reports the location delta only as
 * present or absent, never its contents.
 */
package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What changed in a MomentModel since its last apply(): everything, the moment, the weather, the
 * day, or the location (its own delta, null when the location did not change).
 */
public class MomentModelDelta {
	public boolean all;
	public boolean moment;
	public boolean weather;
	public boolean day;
	public LocationDelta location;

	@Override
	public String toString() {
		return "all=" + all + ", moment=" + moment + ", weather=" + weather + ", day=" + day + ", location=" + (location != null);
	}
}
