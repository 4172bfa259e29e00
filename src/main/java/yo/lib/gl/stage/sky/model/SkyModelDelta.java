/*
 * A plain data holder filled by the sender. Listeners such as the sky part boxes read its flags to
 * decide whether to invalidate.
 */
package yo.lib.gl.stage.sky.model;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * What changed in a SkyModel since its last dispatch: everything, its size or location, the mist
 * over it, and the stage model's delta when the change came from the stage model.
 */
public class SkyModelDelta {
	public boolean all;
	public boolean size;
	public boolean location;
	public boolean mist;
	public YoStageModelDelta stageDelta;
}
