/*
 * Named children present at construction become the bones; time goes through the animation, which
 * calls updatePose back.
 */
package dragonBones;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import dragonBones.animation.Animation;

/**
 * Stand-in for the DragonBones armature (see ArmatureFactory): a display container whose named
 * children are the bones, posed by its animation as time advances. Only the members the app calls.
 */
public class Armature {
	public final String name;
	private final DisplayObjectContainer myDisplay;
	private final ArrayList<Bone> myBones = new ArrayList<>();
	private final Animation myAnimation;

	public Armature(String name, DisplayObjectContainer display) {
		this.name = name;
		myDisplay = display;
		for (DisplayObject child : display.getChildren()) {
			if (child.name != null) myBones.add(new Bone(child.name, child));
		}
		myAnimation = new Animation(this);
	}

	public DisplayObjectContainer getDisplay() {
		return myDisplay;
	}

	public Bone findBone(String name) {
		for (Bone bone : myBones) {
			if (bone.name.equals(name)) return bone;
		}
		return null;
	}

	public Animation getAnimation() {
		return myAnimation;
	}

	/**
	 * Seconds.
	 */
	public void advanceTime(float dt) {
		myAnimation.advanceTime(dt);
	}

	/**
	 * Poses every bone at the animation's time: legs and hands swing back and forth once a
	 * second, left and right in opposite phase; other bones keep their rest pose.
	 */
	public void updatePose(float time) {
		float swing = (float) Math.sin(2 * Math.PI * time) * 0.35f;
		for (Bone bone : myBones) {
			float angle = 0;
			if (bone.name.startsWith("Leg") || bone.name.startsWith("Hand")) {
				angle = bone.name.endsWith("Left") ? swing : -swing;
			}
			bone.pose(angle);
		}
	}
}
