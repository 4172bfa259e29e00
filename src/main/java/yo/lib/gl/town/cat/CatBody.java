/*
 * Tints every child of the cat's armature display with the colour of its style, both when the
 * style is set and whenever a new armature is selected.
 */
package yo.lib.gl.town.cat;

import dragonBones.ArmatureFactory;

import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;

import yo.lib.gl.town.creature.ArmatureBody;

/**
 * A cat's body, its fur coloured by its style.
 */
public class CatBody extends ArmatureBody {
	public static final int BLACK = 0;
	public static final int GINGER = 1;
	public static final int GRAY = 2;
	public static final int WHITE = 3;
	/**
	 * Indexed by the style constants above; a style outside 0..3 throws when it is applied.
	 */
	private static final int[] COLORS = {0x333333, 0xE08A3C, 0x9A9A9A, 0xF4F4F4};
	private int myStyle = GINGER;

	public CatBody(Cat cat, ArmatureFactory factory) {
		super(cat, factory);
	}

	public void setStyle(int style) {
		myStyle = style;
		applyStyle();
	}

	@Override
	protected void doAfterArmatureChange() {
		applyStyle();
	}

	private void applyStyle() {
		// With no armature there is nothing to tint yet; selectArmature applies the style later
		// through doAfterArmatureChange.
		if (myArmature == null) return;
		for (DisplayObject child : myArmature.getDisplay().getChildren()) {
			ColorTransform.setMultiplyColor(child.requestColorTransform(), COLORS[myStyle]);
			child.applyColorTransform();
		}
	}
}
