/*
 * Builds and refreshes an inspector row for wind, with a text line, an arrow and a direction text
 * stacked vertically. update reads the host's moment weather and shows one of five states: hidden,
 * error text, calm, speed with a variable direction, or speed with a rotated arrow. In the last
 * state the formatted direction appears below the arrow. updateColor, also called by
 * onSchemeChange, reapplies the host text color and alpha to both texts and the host alpha to the
 * arrow. update uses the views built in doAttach, so doAttach must run first.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import rs.lib.calendar.Strings;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.texture.Platform;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;
import rs.lib.units.UnitNames;
import rs.lib.units.WeatherPrefs;

import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;

public class WindLine extends TabletInspectorLine {
	private LayoutContainer myContainer;
	private TextField myTxt;
	private ArrowControl myArrow;
	/**
	 * Second text line, which holds the formatted wind direction.
	 */
	private TextField myStateTxt;
	
	
	public void doAttach() {
		// Only the first attach builds the views.
		if(myContainer != null) return;
		
		float d = Platform.Companion.getCurrentStage().getResourceManager().getScaleFactor();
		
		LayoutAlgorithm layout = new LayoutAlgorithm();
		layout.setGap(15/2f * d);
		layout.setDirection(LayoutAlgorithm.DIRECTION_VERTICAL);
		
		myContainer = new LayoutContainer(layout);		
		
		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
		myContainer.addChild(myTxt);
		
		TexturedShape shape = new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("arrow1"));
		shape.setFiltering(1);
		myArrow = new ArrowControl(shape);
		myArrow.setDirection((float)Math.PI/6);
		myContainer.addChild(myArrow);
		
		myStateTxt = new TextField(myHost.fontStyle);
		myStateTxt.alignment = 0;
		myContainer.addChild(myStateTxt);
	}
	public void onSchemeChange() {
		updateColor();
	}
	public void update() {
		WeatherUi weatherUi = GlobalAssets.getInstance().weatherUi;
		String capitalizedLabel = Strings.get("Wind");
		MomentWeather weather = myHost.getMomentModel().weather;
		Wind wind = weather.wind;
		// Read before the visibility check. Its sign is dropped wherever it is formatted.
		float speed = wind.speed.getValue();
		boolean visible = weather.have;
		String error = null;
		String text = "";
		if(visible) {
			error = wind.error;
			boolean errorSet = error != null;
			if(errorSet) {
				boolean skip = weatherUi.skip(error);
				if (skip)
					visible = false;
				else {
					text = weatherUi.formatErrorText(capitalizedLabel, error);
				}
			}
		}
		myContainer.setVisible(visible);
		// Returning here skips all formatting while the row is hidden.
		if(!visible) return;
		// no arrow while the error text is shown
		boolean haveArrow = error == null;
		if(error == null) {
			boolean isCalm = wind.speed.calm;
			if (isCalm) {
				// Calm wind has no direction, so the arrow is hidden.
				text = capitalizedLabel + ":  " + Strings.get("Calm");
				haveArrow = false;
			} else {
				String speedText = WeatherPrefs.getInstance().formatValue("wind_speed", Math.abs(speed), false);
				float gustsSpeed = wind.gustsSpeed.getValue();
				boolean gustValueSet = !java.lang.Float.isNaN(gustsSpeed);
				// Gusts are added as a range only when they are set and differ by more than 0.01.
				// For example, speed 5 with gusts 9 gives "5-9" followed by the unit, while gusts
				// of 5.005 are left out.
				boolean reallyHaveGusts = gustValueSet && Math.abs(Math.abs(speed)-Math.abs(gustsSpeed)) > 0.01;
				if(reallyHaveGusts)
					speedText += "-" + WeatherPrefs.getInstance().formatValue("wind_speed", Math.abs(gustsSpeed), false);
				String speedUnit = WeatherPrefs.getInstance().getUnits().getUnit("wind_speed");
				String speedString = speedText + " " + UnitNames.getName(speedUnit);
				text = capitalizedLabel + "  " + speedString;
				// Hidden by default in this branch; only the fixed-direction case shows it.
				myStateTxt.setVisible(false);
				boolean variable = wind.direction.variable;
				if(variable) {
					String captionVariable = Strings.get("Variable").toLowerCase(Locale.getDefault());
					text = text + " " + captionVariable;
					haveArrow = false;
				}
				else {
					myStateTxt.setVisible(true);
					float dir = wind.direction.getValue();
					// haveArrow is still true here because error is null and the direction is not
					// variable, so the arrow always gets the new angle in this branch.
					if(haveArrow) {
						// Converts degrees to radians, so 90 becomes about 1.571.
						float angle = (float)(Math.PI * dir/180);
						myArrow.setDirection(angle);
					}
					// In this case the row text is only the speed and unit, without the caption,
					// because the direction is shown on the line below.
					text = speedText + " " + UnitNames.getName(speedUnit);
					myStateTxt.setText(WeatherUtil.formatWindDirection(dir, true, false));
				}
			}
		}
		myTxt.setText(text);
		myContainer.invalidate();
		myArrow.setVisible(haveArrow);
		updateColor();
	}
	private void updateColor() {
		int color = myHost.getTextColor();	
		float textAlpha = myHost.getTextAlpha();
		// The arrow keeps a fixed 0xffffff tint and follows only the host alpha, unlike the two
		// texts.
		myArrow.getImage().setColor(0xffffff);
		myArrow.getImage().setAlpha(textAlpha);
		myTxt.setColor(color);
		myTxt.setAlpha(textAlpha);
		myStateTxt.setColor(color);
		myStateTxt.setAlpha(textAlpha);
	}
	@Override
	public DisplayObject getView() {
		return (DisplayObject)myContainer;
	}
	@Override
	public void doDetach() {
	}

}
