/*
 * A plain record of change flags; YoStageModel creates one, sets its fields, and dispatches it
 * once.
 */
package yo.lib.gl.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in a YoStageModel since its last dispatch: everything, the light, the weather, the
 * air, the day, and the moment model's own delta when the change came from it (null otherwise).
 */
public class YoStageModelDelta {
	/**
	 * When set, listeners should treat every other flag as set too.
	 */
	public boolean all;
	public boolean light;
	public boolean weather;
	public boolean air;
	public boolean day;
	/**
	 * Stays null for changes made by setters or thunder ticks.
	 */
	public MomentModelDelta momentModelDelta;

	@Override
	public String toString() {
		return "all=" + all + ", light=" + light + ", weather=" + weather + ", air=" + air + ", day=" + day + ", momentModelDelta=" + momentModelDelta;
	}
}
