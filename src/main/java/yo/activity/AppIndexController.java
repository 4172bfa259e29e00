/*
 * Holds the main fragment from construction until dispose, which drops the reference; start and
 * stop do nothing.
 */
package yo.activity;

/**
 * Reports the main screen to app indexing while it is started. App Indexing is not part of this
 * build, so start and stop have nothing to report to.
 */
public class AppIndexController {
	private MainFragment fragment;

	public AppIndexController(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void start() {
	}

	public void stop() {
	}

	public void dispose() {
		fragment = null;
	}
}
