package yo.lib.gl.stage.landscape;

/**
 * A view of a landscape and what the user set for it.
 */
public class LandscapeViewInfo {

	/**
	 * The user's transform of the view for one screen orientation; null transform means the
	 * default layout.
	 */
	public static class OrientationInfo {
		public LandscapeTransform transform;

		public OrientationInfo copy() {
			OrientationInfo c = new OrientationInfo();
			c.transform = transform != null ? new LandscapeTransform(transform) : null;
			return c;
		}
	}
}
