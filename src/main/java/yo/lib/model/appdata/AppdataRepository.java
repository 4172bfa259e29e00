package yo.lib.model.appdata;

/**
 * Appdata (landscape sprite-tree files) kept on the device.
 */
public class AppdataRepository {
	/**
	 * A landscape's appdata files expire this long after their last use: 30 days.
	 */
	public static final long LANDSCAPE_EXPIRATION_AGE_MS = 30L * 24 * 60 * 60 * 1000;
}
