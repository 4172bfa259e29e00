/*
 * Non-interactive container that shows the localized "Weather forecast" label.
 */
package yo.app.forecast.widget;

import rs.lib.calendar.Strings;
import rs.lib.stage.text.TextFormat;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.SkinnedContainer;

public class WeatherForecastContent extends SkinnedContainer {

	public WeatherForecastContent() {
		super(createContent());
	}
	
	private static SkinnedButton createContent () {
		SkinnedButton sb = new SkinnedButton();
		return sb;
	}
	
	/**
	 * Styling is done here rather than in the constructor because it reads the TextFormat through
	 * getStage(), which is only available once the control has been added.
	 */
	@Override
	protected void doAdded() {
		TextFormat score = getStage().getResourceManager().getOwner().getFirstSlot();
		SkinnedButton sb = (SkinnedButton)getContent();
		sb.textFormat = score;
		sb.getOrCreateLabel().setText(Strings.get("Weather forecast"));
		sb.setInteractive(false);
		sb.apply();
	}
}
