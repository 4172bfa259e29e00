package yo.lib.gl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.model.MomentWeather;

/**
 * An inspector line of one text made from the moment's weather; the line is hidden while there is
 * no weather.
 */
public class TextLine extends TabletInspectorLine {
	public interface Formatter {
		String format(MomentWeather weather);
	}

	private final Formatter myFormatter;
	private final boolean myIsLarge;
	private TextField myTxt;

	public TextLine(Formatter formatter, boolean large) {
		myFormatter = formatter;
		myIsLarge = large;
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = new TextField(myIsLarge ? myHost.temperatureFontStyle : myHost.fontStyle);
	}

	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		MomentWeather weather = myHost.getMomentModel().weather;
		myTxt.setVisible(weather.have);
		if (weather.have) myTxt.setText(myFormatter.format(weather));
		onSchemeChange();
	}

	@Override
	public void onSchemeChange() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}
}
