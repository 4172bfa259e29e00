/*
 * Stacks the layers of a water surface in one control. The colour sheet is resized to the control
 * on layout. The two optional wave sheets are swapped through replaceSheet and follow the water's
 * play state.
 */
package yo.lib.gl.effects.water;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.control.Control;
import rs.lib.texture.ColorQuad;

/**
 * A water surface, back to front: the colour sheet (its far vertices 0 and 1, its near vertices 2
 * and 3), the reflection of the landscape, the wave glints and the moon's (or sun's) glitter
 * path. The wave sheets play while the water plays.
 */
public class Water extends Control {
	private final ColorQuad myColorSheet = new ColorQuad();
	private final DisplayObjectContainer myReflection = new DisplayObjectContainer();
	private WaveSheet myWaveSheet;
	private WaveSheet myMoonWaveSheet;
	private boolean myIsPlay = false;

	public Water() {
		myColorSheet.name = "colorSheet";
		myReflection.name = "reflection";
		addChild(myColorSheet);
		addChild(myReflection);
	}

	@Override
	protected void doLayout() {
		// Only the colour sheet follows the control's size; the other layers keep their own sizes.
		myColorSheet.setSize(getWidth(), getHeight());
	}

	public void setPlay(boolean value) {
		// The same value is ignored, so the wave sheets' timers are never restarted needlessly.
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (myWaveSheet != null) myWaveSheet.setPlay(value);
		if (myMoonWaveSheet != null) myMoonWaveSheet.setPlay(value);
	}

	public ColorQuad getColorSheet() {
		return myColorSheet;
	}

	public DisplayObjectContainer getReflection() {
		return myReflection;
	}

	public WaveSheet getWaveSheet() {
		return myWaveSheet;
	}

	public void setWaveSheet(WaveSheet value) {
		myWaveSheet = replaceSheet(myWaveSheet, value);
	}

	public WaveSheet getMoonWaveSheet() {
		return myMoonWaveSheet;
	}

	public void setMoonWaveSheet(WaveSheet value) {
		myMoonWaveSheet = replaceSheet(myMoonWaveSheet, value);
	}

	private WaveSheet replaceSheet(WaveSheet oldSheet, WaveSheet sheet) {
		// Setting the sheet that is already in place does nothing, so it is never disposed and
		// re-added.
		if (oldSheet == sheet) return sheet;
		if (oldSheet != null) oldSheet.dispose();
		if (sheet != null) {
			// A new sheet is added after the existing children, so it draws over the colour sheet
			// and the reflection. It then takes over the water's current play state.
			addChild(sheet);
			sheet.setPlay(myIsPlay);
		}
		return sheet;
	}
}
