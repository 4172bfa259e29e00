/*
 * A car whose look rests on two choices, a decoration and a style. applyStyle shows only the
 * decoration child that matches, tints the car with the colour paired with the style, then
 * refreshes its light. Either choice can be given or left null and filled at random. doInitVehicle
 * applies them again once the vehicle is built.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * A delivery lorry: its decoration (the goods it carries) shows on its box, and its style is the
 * colour of its cab.
 */
public class Lorry extends Car {
	public static final String BREAD = "bread";
	public static final String MILK = "milk";
	private static final String[] DECORATIONS = {BREAD, MILK};
	private static final String[] STYLES = {"red", "blue", "green", "white"};
	/**
	 * Indexed in step with STYLES, one colour per style name.
	 */
	private static final int[] STYLE_COLORS = {0xC83C3C, 0x3C64C8, 0x3C963C, 0xF0F0F0};
	private String myDecoration;
	private String myStyle;

	public Lorry(StreetLife streetLife) {
		super(streetLife, "Lorry");
		honkSoundNames = new String[]{"honk-02"};
		setSpeedRange(0.07f, 0.11f);
		setWheelRadius(11);
		randomise();
	}

	/**
	 * A null decoration or style is left to randomiseStyle().
	 */
	public void setDecorationAndStyle(String decoration, String style) {
		myDecoration = decoration;
		myStyle = style;
		applyStyle();
	}

	/**
	 * Picks whatever is not chosen yet.
	 */
	public void randomiseStyle() {
		if (myDecoration == null) myDecoration = RandomUtil.randomElement(DECORATIONS);
		if (myStyle == null) myStyle = RandomUtil.randomElement(STYLES);
		applyStyle();
	}

	@Override
	protected void doInitVehicle() {
		addHeadlight(68, -28);
		setGroundLightPoint(20, 28);
		applyStyle();
	}

	private void applyStyle() {
		for (String decoration : DECORATIONS) {
			// A missing decoration child is skipped, so art without it still works.
			DisplayObject dob = getContainer().getChildByName("decoration_" + decoration);
			if (dob != null) dob.setVisible(decoration.equals(myDecoration));
		}
		for (int i = 0; i < STYLES.length; i++) {
			// A null or unknown style leaves the colour as it was.
			if (STYLES[i].equals(myStyle)) setColor(STYLE_COLORS[i]);
		}
		updateLight();
	}
}
