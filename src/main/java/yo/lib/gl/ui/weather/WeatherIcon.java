/*
 * Shows one frame of a weather icon atlas and keeps the control the size of that frame.
 * selectWeather asks a shared WeatherIconPicker for the frame index and swaps the texture only
 * when the index changes. It always stores the weather's precipitation chance for callers to read.
 */
package yo.lib.gl.ui.weather;

import rs.lib.gl.control.Control;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

import yo.lib.model.weather.model.MomentWeather;

/**
 * Shows the weather icon of a weather from an icon atlas whose frames are named by their two-digit
 * index ("00", "01" ...); see WeatherIconPicker for what each index shows. The control takes the
 * size of the frame shown.
 */
public class WeatherIcon extends Control {
	/**
	 * The frame of a weather the icons cannot show.
	 */
	public static final int UNSUPPORTED = 0;

	/**
	 * One picker for all icons; the picker keeps no state.
	 */
	private static final WeatherIconPicker ourPicker = new WeatherIconPicker();

	/**
	 * The frame shown, -1 before a weather is selected.
	 */
	public int frameIndex = -1;

	private final TextureAtlas myAtlas;
	private final TexturedShape myImage;
	private float myPrecipitationChance = Float.NaN;

	public WeatherIcon(TextureAtlas atlas) {
		myAtlas = atlas;
		// Frame 00 shows from the start while frameIndex stays -1, so the first selectWeather
		// always sets a texture.
		myImage = new TexturedShape(atlas.getTexture(frameName(UNSUPPORTED)));
		addChild(myImage);
		setSizeInternal(myImage.getWidth(), myImage.getHeight(), true);
	}

	/**
	 * Shows the icon of the weather, the unsupported icon when there is no weather, and takes its
	 * precipitation chance.
	 */
	public void selectWeather(MomentWeather weather, boolean isNight) {
		int index = ourPicker.pickForDayTime(weather, isNight);
		// The picker gives -1 when there is no weather, and that is shown as frame 0.
		if (index == -1) index = UNSUPPORTED;
		// Taken before the unchanged-frame return, so it is updated on every call; it is NaN
		// without weather.
		myPrecipitationChance = weather != null ? weather.sky.precipitation.probability : Float.NaN;
		if (frameIndex == index) return;
		frameIndex = index;
		myImage.setTexture(myAtlas.getTexture(frameName(index)));
		// After the texture swap the control takes the new frame's size.
		setSizeInternal(myImage.getWidth(), myImage.getHeight(), true);
	}

	public float getPrecipitationChance() {
		return myPrecipitationChance;
	}

	public void setPrecipitationChance(float value) {
		myPrecipitationChance = value;
	}

	public TexturedShape getImage() {
		return myImage;
	}

	/**
	 * How much an icon matters when icons crowd each other: 0 for the sky alone, then mist, light
	 * precipitation, precipitation, heavy precipitation and hail, thunderstorm.
	 */
	public static int getImportanceIndex(int frameIndex) {
		// Frames not listed, the clear and cloud frames among them, count as 0. For example, 12
		// (heavy rain) at 4 outranks 10 (light rain) at 2.
		switch (frameIndex) {
			case 18: return 1;
			case 10: case 13: case 19: case 20: return 2;
			case 11: case 14: return 3;
			case 12: case 15: case 16: return 4;
			case 17: case 21: return 5;
			default: return 0;
		}
	}

	public static String frameName(int index) {
		// Pads to two digits: 5 gives "05", and 17 gives "17".
		return index < 10 ? "0" + index : Integer.toString(index);
	}
}
