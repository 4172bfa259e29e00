/*
 * Every method body is empty, so an anonymous subclass overrides only the callbacks it needs;
 * MessagePopup overrides just onAnimationEnd.
 */
package rs.lib.animation;

/**
 * Listener of an Animation2 that hears nothing until a method is overridden.
 */
public abstract class AnimationListener implements Animation2.AnimationListener {
	@Override
	public void onAnimationStart(Animation2 animation) {
	}

	@Override
	public void onAnimationEnd(Animation2 animation) {
	}

	@Override
	public void onAnimationCancel(Animation2 animation) {
	}

	@Override
	public void onAnimationRepeat(Animation2 animation) {
	}
}
