package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.model.MomentWeather;

/**
 * A phone inspector part of one text made from the moment's weather; the part is hidden while
 * there is no weather.
 */
public class TextPart extends PhoneInspectorPart {
	public interface Formatter {
		String format(MomentWeather weather);
	}

	private final String myName;
	private final Formatter myFormatter;
	private TextField myTxt;

	public TextPart(String name, Formatter formatter) {
		myName = name;
		myFormatter = formatter;
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField(myName);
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
