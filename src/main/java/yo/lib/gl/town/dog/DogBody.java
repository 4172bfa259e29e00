/*
 * Tints every child of the dog's armature with a coat colour whose index is chosen once at random,
 * and applies it again whenever the armature changes.
 */
package yo.lib.gl.town.dog;

import dragonBones.ArmatureFactory;

import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;

import yo.lib.gl.town.creature.ArmatureBody;

/**
 * A dog's body; color is the index of its coat colour, -1 until chosen.
 */
public class DogBody extends ArmatureBody {
	private static final int[] COLORS = {0x2B2B2B, 0x8B5A2B, 0xD2B48C, 0xF5F5F5};
	public int color = -1;

	public DogBody(Dog dog, ArmatureFactory factory) {
		super(dog, factory);
	}

	/**
	 * A colour set before is kept.
	 */
	public void randomise() {
		// Math.random() is below 1, so the index always falls within 0..3.
		if (color == -1) color = (int) (Math.random() * COLORS.length);
		applyColor();
	}

	@Override
	protected void doAfterArmatureChange() {
		applyColor();
	}

	private void applyColor() {
		// Nothing is tinted until an armature exists and a colour has been chosen.
		if (myArmature == null || color == -1) return;
		for (DisplayObject child : myArmature.getDisplay().getChildren()) {
			ColorTransform.setMultiplyColor(child.requestColorTransform(), COLORS[color]);
			child.applyColorTransform();
		}
	}
}
