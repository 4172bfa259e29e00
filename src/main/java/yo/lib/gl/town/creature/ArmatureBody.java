/*
 * Owns one armature at a time, built by name from the factory. It attaches the armature's display
 * to the creature's container and disposes it on replacement or dispose. The animation name and
 * the play flag are kept apart from the armature, so a newly selected armature starts the stored
 * animation and advanceTime honours the flag. Subclasses react to a new armature through
 * doAfterArmatureChange.
 */
package yo.lib.gl.town.creature;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.display.DisplayObjectContainer;

/**
 * The body of a creature: one armature at a time, chosen by name (Profile, Front, Back ...), shown
 * in the creature's container and playing the current animation while the body plays.
 */
public class ArmatureBody {
	protected Creature myCreature;
	protected ArmatureFactory myArmatureFactory;
	protected Armature myArmature;
	private String myAnimationName = "default";
	private boolean myIsPlay = true;

	public ArmatureBody(Creature creature, ArmatureFactory factory) {
		myCreature = creature;
		myArmatureFactory = factory;
	}

	public void dispose() {
		removeArmature();
	}

	public Armature buildArmature(String name) {
		return myArmatureFactory.buildArmature(name);
	}

	/**
	 * Selecting the current armature again keeps it.
	 */
	public void selectArmature(String name) {
		if (myArmature != null && myArmature.name.equals(name)) return;
		removeArmature();
		myArmature = buildArmature(name);
		if (myArmature != null) {
			myCreature.getContainer().addChild(myArmature.getDisplay());
			// The new armature starts the stored animation at once, so the animation carries over
			// when the view changes.
			startAnimation();
		}
		// Called even when the build returned null, so subclasses can re-apply their styling.
		doAfterArmatureChange();
	}

	private void removeArmature() {
		if (myArmature == null) return;
		DisplayObjectContainer display = myArmature.getDisplay();
		// The display is detached from its parent before disposal, so the container never keeps a
		// disposed child.
		if (display.parent != null) display.parent.removeChild(display);
		display.dispose();
		myArmature = null;
	}

	public Armature getCurrentArmature() {
		return myArmature;
	}

	public void setAnimationName(String name) {
		myAnimationName = name;
	}

	public void startAnimation() {
		if (myArmature == null) return;
		myArmature.getAnimation().gotoAndPlay(myAnimationName);
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	/**
	 * Seconds.
	 */
	public void advanceTime(float dt) {
		if (myArmature == null || !myIsPlay) return;
		myArmature.advanceTime(dt);
	}

	protected void doAfterArmatureChange() {
	}
}
