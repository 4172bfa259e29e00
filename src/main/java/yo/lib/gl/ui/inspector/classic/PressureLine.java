/*
 * Builds and refreshes one inspector row that shows the air pressure as text followed by a trend
 * arrow, both in one LayoutContainer. doAttach creates the text field and arrow once. update reads
 * the host's moment weather and picks one of three states: hidden, error text, or value text. In
 * the value state it also sets the arrow's angle, tint and visibility from the pressure trend. The
 * chosen arrow tint and alpha are kept in fields so that updateColor, also run by onSchemeChange,
 * can reapply them. update relies on the views that doAttach builds, so doAttach must run first.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.calendar.Strings;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.texture.Platform;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;

import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;

public class PressureLine extends TabletInspectorLine {
	private LayoutContainer myContainer;
	private TextField myTxt;
	private ArrowControl myArrow;
	/**
	 * Arrow tint and base alpha chosen by update; updateColor multiplies this alpha by the host's
	 * text alpha.
	 */
	private int myArrowColor = 0xffffff;
	private float myArrowAlpha = 1;
	private static float ANGLE_RISING = 25;
	private static float ANGLE_RISING_RAPIDLY = 70;
	/**
	 * Thresholds on the absolute trend. Above RISING the arrow tilts by ANGLE_RISING degrees, and
	 * above RISING_RAPIDLY it tilts by ANGLE_RISING_RAPIDLY.
	 */
	private static float RISING = 0.23333333f;
	private static float RISING_RAPIDLY = 0.66666667f;
	
	
	public void doAttach() {
		// The views are built only once, so repeated attaches reuse them.
		if(myContainer != null) return;
		
		float d = Platform.Companion.getCurrentStage().getResourceManager().getScaleFactor();
		
		LayoutAlgorithm layout = new LayoutAlgorithm();
		layout.setGap(15/2f * d);
		
		myContainer = new LayoutContainer(layout);		
		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
		myTxt.setTextWidth(200 * d);
		myContainer.addChild(myTxt);
		
		TexturedShape arrowShape = new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("arrow1"));
		arrowShape.setFiltering(1);
		myArrow = new ArrowControl(arrowShape);
		// Starting direction, kept until update sets one from the trend.
		myArrow.setDirection((float)Math.PI/6);
		myContainer.addChild(myArrow);
	}
	public void update() {
		WeatherUi weatherUi = GlobalAssets.getInstance().weatherUi;
		MomentWeather weather = myHost.getMomentModel().weather;
		Pressure pressure = weather.pressure;
		String capitalizedLabel = Strings.get("Pressure");
		boolean visible = weather.have;
		String error = null;
		String text = "";
		myArrowColor = myHost.getTextColor();
		// These defaults follow the host's text color. They change below only when a value with a
		// trend is shown.
		myArrowAlpha = myHost.getTextAlpha();
		if(weather.have) {
			error = pressure.error;
			boolean errorSet = error != null;
			if(errorSet) {
				boolean skip = weatherUi.skip(error);
				if(skip)
					visible = false;
				else {
					text = weatherUi.formatErrorText(capitalizedLabel, error);
				}
			}
		}
		myContainer.setVisible(visible);
		// Returning early leaves the text and arrow untouched while the row is hidden.
		if(!visible) return;
		// no arrow while the error text is shown
		boolean haveArrow = error == null;
		if(error == null) {
			text = capitalizedLabel + " " + WeatherUtil.formatPressureValue(weather);
			float delta = pressure.trend;
			myArrowAlpha = 1;
			// A NaN trend hides the arrow, so it is never pointed at a NaN angle.
			if(Float.isNaN(delta))
				haveArrow = false;
			else {
				// Only trends beyond RISING_RAPIDLY get their own tint at 0.7 alpha. Other trends
				// keep the host text color set above.
				int color = findArrowColor(delta);
				if(color != -1) {
					myArrowColor = color;
					myArrowAlpha = 0.7f;
				}
				float angle = findArrowAngle(delta);
				myArrow.setDirection((float) (angle * Math.PI / 180));
			}
		}
		myTxt.setText(text);
		myContainer.invalidate();
		myArrow.setVisible(haveArrow);
		updateColor();
	}
	private int findArrowColor(float delta) {
		if(Math.abs(delta) > RISING_RAPIDLY)
			return 0xfc5052;
		return -1;
	}
	public void onSchemeChange() {
		updateColor();
	}
	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
		myArrow.getImage().setColor(myArrowColor);
		// For example, a rapid trend's 0.7 times a host alpha of 0.8 gives 0.56.
		myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());
	}
	/**
	 * Maps a trend to an arrow angle in degrees, with -90 as the untilted angle. A rising trend
	 * subtracts the tilt and a falling one adds it. For example, trend 0.5 passes RISING but not
	 * RISING_RAPIDLY, so the tilt is 25, and the result is -25 - 90 = -115. Trend -1 gives 70 - 90
	 * = -20, and trend 0.1 gives -90. A NaN trend is logged and returned as NaN.
	 */
	public static float findArrowAngle(float trend) {
		float angleDeg = Float.NaN;
		if (java.lang.Float.isNaN(trend)) {
			rs.lib.DebugLog.logSevere("PressureArrow, trend is Float.NaN, trend="+trend);
			return angleDeg;
		}
		float angRad = (float)Math.abs(trend);
		if(angRad > RISING_RAPIDLY)
			angleDeg = ANGLE_RISING_RAPIDLY;
		else if(angRad > RISING)
			angleDeg = ANGLE_RISING;
		else 
			angleDeg = 0;
		angRad = (trend > 0 ? -angleDeg : angleDeg) - 90;
		return angRad;
						
	}
	@Override
	public DisplayObject getView() {
		return (DisplayObject)myContainer;
	}
	@Override
	public void doDetach() {
	}


}
