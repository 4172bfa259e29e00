/*
 * Makes the indicator on first request, bound to the host model's main moment. refresh keeps its
 * transparency in step with the host's layout mode, and does nothing before the indicator exists.
 * After dispose, the next getTimeIndicator builds a fresh indicator.
 */
package yo.app.forecast.widget;

import yo.lib.gl.ui.TimeIndicator;

/**
 * Holds the HUD's time indicator, which shows the time of the main moment. The indicator is made
 * on first use; in a layout mode other than 0 it is drawn without its skin.
 */
public class TimeIndicatorPanel {
	private final AbstractHudScreen host;
	private TimeIndicator timeIndicator;

	public TimeIndicatorPanel(AbstractHudScreen host) {
		this.host = host;
	}

	public TimeIndicator getTimeIndicator() {
		if (timeIndicator == null) {
			timeIndicator = new TimeIndicator(host.getHost().getModel().getMomentModel().moment);
			// Applies the current layout mode at once, so a new indicator does not stay skinned
			// until some later refresh.
			refresh();
		}
		return timeIndicator;
	}

	public void refresh() {
		if (timeIndicator == null) return;
		timeIndicator.setTransparent(host.getLayoutMode() != 0);
	}

	public void dispose() {
		if (timeIndicator == null) return;
		timeIndicator.dispose();
		timeIndicator = null;
	}
}
