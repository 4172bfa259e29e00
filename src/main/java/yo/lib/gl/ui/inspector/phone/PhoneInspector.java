/*
 * Builds the phone inspector's two pages. The first starts with a time label for the moment and
 * continues with text parts; the second holds more text parts and the moon phase part. Text fields
 * are made by createSimpleTextField, so each part gets the font that matches its name. All parts
 * are updated, recoloured and detached together through one list, and the colour overrides replace
 * the stage parameters that the base inspector reads.
 */
package yo.lib.gl.ui.inspector.phone;

import java.util.ArrayList;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.layout.VerticalLayout;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.text.TextField;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The inspector of the phone layout: the clock, temperature, sky and wind on the first page, the
 * other values and the moon on the second. Its texts are drawn in fontColor.
 */
public class PhoneInspector extends Inspector {
	public TextFormat windFontStyle;
	/**
	 * Used for every part's text, at an alpha of 1; defaults to white.
	 */
	public int fontColor = 0xffffff;

	private final ArrayList<PhoneInspectorPart> myParts = new ArrayList<>();
	private TimeLabel myTimeLabel;

	public PhoneInspector(MomentModel momentModel) {
		super(momentModel);
		name = "phoneInspector";
	}

	@Override
	protected void createPages() {
		LayoutContainer page = createPage();
		// The time label is not a part, so it is not in myParts and updatePages does not update
		// it.
		myTimeLabel = new TimeLabel(myMomentModel.moment);
		page.addChild(myTimeLabel);
		addParts(page, new PhoneInspectorPart[] {
				new TextPart("temperature", weather -> WeatherUtil.formatTemperature(weather, false)),
				new TextPart("description", WeatherUtil::formatDescription),
				new TextPart("feelsLike", WeatherUtil::formatFeelsLike),
				new TextPart("wind", WeatherUtil::formatWindSpeed)});
		page = createPage();
		addParts(page, new PhoneInspectorPart[] {
				new TextPart("humidity", WeatherUtil::formatHumidity),
				new TextPart("pressure", weather -> WeatherUtil.formatPressureValue(weather)),
				new TextPart("dewPoint", WeatherUtil::formatDewPoint),
				new TextPart("visibility", WeatherUtil::formatVisibility),
				new MoonPhasePart(),
				new TextPart("updateTime", weather -> WeatherUtil.formatUpdateTime(weather, true))});
	}

	private LayoutContainer createPage() {
		float scale = getScale();
		VerticalLayout layout = new VerticalLayout();
		layout.setGap(4 * scale);
		layout.setPadding(8 * scale);
		LayoutContainer page = new LayoutContainer(layout);
		// Registered here, so pages keep the order in which they are created.
		myPages.add(page);
		return page;
	}

	private void addParts(LayoutContainer page, PhoneInspectorPart[] parts) {
		for (PhoneInspectorPart part : parts) {
			// Attached before getView, since attaching builds the part's text field.
			part.attach(this);
			page.addChild(part.getView());
			myParts.add(part);
		}
	}

	/**
	 * The temperature and the wind take their own, larger fonts.
	 */
	public TextField createSimpleTextField(String name) {
		TextFormat style = fontStyle;
		// "temperature" always takes temperatureFontStyle. "wind" takes windFontStyle only if the
		// theme set one, otherwise fontStyle. Every other name takes fontStyle.
		if ("temperature".equals(name)) style = temperatureFontStyle;
		else if ("wind".equals(name) && windFontStyle != null) style = windFontStyle;
		TextField txt = new TextField(style);
		txt.name = name;
		return txt;
	}

	@Override
	protected void doDispose() {
		// Parts are detached before the base class disposes the children.
		for (PhoneInspectorPart part : myParts) {
			part.detach();
		}
		myParts.clear();
		super.doDispose();
	}

	@Override
	protected void updatePages() {
		for (PhoneInspectorPart part : myParts) {
			part.update();
		}
		// Parts may change size with their text, so both pages are laid out again.
		for (int i = 0; i < myPages.size(); i++) {
			myPages.get(i).invalidate();
		}
	}

	@Override
	protected void onSchemeChanged() {
		for (PhoneInspectorPart part : myParts) {
			part.onSchemeChange();
		}
	}

	@Override
	public TimeLabel getTimeLabel() {
		return myTimeLabel;
	}

	@Override
	public int getTextColor() {
		return fontColor;
	}

	@Override
	public float getTextAlpha() {
		return 1;
	}
}
