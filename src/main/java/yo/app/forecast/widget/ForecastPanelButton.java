package yo.app.forecast.widget;

import rs.lib.gl.control.SkinnedButton;

/**
 * The HUD button that opens and closes the forecast panel.
 */
public class ForecastPanelButton extends SkinnedButton {
}
