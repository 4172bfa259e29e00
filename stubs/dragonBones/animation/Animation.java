/*
 * Both goto methods restart at time zero and pose at once; the time scale applies only while
 * playing.
 */
package dragonBones.animation;

import dragonBones.Armature;

/**
 * Stand-in for the DragonBones animation state (see dragonBones.ArmatureFactory): the named
 * animation that plays or stands still, its time in seconds and its time scale; advancing time
 * poses the armature's bones. Only the members the app calls.
 */
public class Animation {
	private final Armature myArmature;
	private String myAnimationName;
	private float myTime = 0;
	private float myTimeScale = 1;
	private boolean myIsPlaying = false;

	public Animation(Armature armature) {
		myArmature = armature;
	}

	public void gotoAndPlay(String name) {
		myAnimationName = name;
		myTime = 0;
		myIsPlaying = true;
		myArmature.updatePose(myTime);
	}

	public void gotoAndStop(String name) {
		myAnimationName = name;
		myTime = 0;
		myIsPlaying = false;
		myArmature.updatePose(myTime);
	}

	/**
	 * Seconds; a stopped animation keeps its pose.
	 */
	public void advanceTime(float dt) {
		if (!myIsPlaying) return;
		myTime += dt * myTimeScale;
		myArmature.updatePose(myTime);
	}

	public void setTimeScale(float value) {
		myTimeScale = value;
	}
}
