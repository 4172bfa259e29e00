/*
 * Fills one text field from the moment's weather through a formatter and keeps its colour in step
 * with the host inspector. The owning line or part must create txt before update is called.
 */
package yo.lib.gl.ui.inspector;

import rs.lib.texture.text.TextField;

import yo.lib.model.weather.model.MomentWeather;

/**
 * One text of an inspector made from the moment's weather, hidden while there is no weather: the
 * classic inspector's TextLine and the phone inspector's TextPart.
 */
public class InspectorText {
	public interface Formatter {
		String format(MomentWeather weather);
	}

	private final Formatter myFormatter;
	public TextField txt;

	public InspectorText(Formatter formatter) {
		myFormatter = formatter;
	}

	public void update(Inspector host) {
		MomentWeather weather = host.getMomentModel().weather;
		// Without weather the field is hidden and keeps its old text; colour and alpha are
		// reapplied either way.
		txt.setVisible(weather.have);
		if (weather.have) txt.setText(myFormatter.format(weather));
		onSchemeChange(host);
	}

	public void onSchemeChange(Inspector host) {
		txt.setColor(host.getTextColor());
		txt.setAlpha(host.getTextAlpha());
	}
}
