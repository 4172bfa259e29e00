/*
 * Ties one change record to its info; all is a public flag, false until set.
 */
package yo.lib.gl.stage.landscape;

/**
 * Changes of a LandscapeInfo collected until its next onChange.
 */
public class LandscapeInfoDelta {
	public final LandscapeInfo info;
	public boolean all;

	public LandscapeInfoDelta(LandscapeInfo info) {
		this.info = info;
	}
}
