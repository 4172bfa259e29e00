/*
 * Process-wide holder of the store's buy URL.
 */
package yo.lib;

/**
 * The app's store page; the host sets buyUrl at start.
 */
public class YoStore {
	private static YoStore ourInstance;

	public String buyUrl;

	/**
	 * Created lazily; synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized YoStore geti() {
		if (ourInstance == null) {
			ourInstance = new YoStore();
		}
		return ourInstance;
	}
}
