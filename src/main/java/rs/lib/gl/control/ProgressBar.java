/*
 * Draws a background quad under a fill quad whose width is the bar width times the fill fraction.
 * Animated and instant updates both go through the fill fraction, and doLayout applies it again
 * when the bar is resized.
 */
package rs.lib.gl.control;

import rs.lib.animation.PropertyAnimator;
import rs.lib.texture.ColorQuad;

/**
 * A horizontal bar that fills from the left with the progress, in percent. setProgress() moves
 * the fill there over 300 ms; setProgressInstant() puts it there at once.
 */
public class ProgressBar extends Control {
	private final ColorQuad background = new ColorQuad();
	private final ColorQuad fill = new ColorQuad();
	private float fillFraction = 0;
	private PropertyAnimator fillAnimator;

	public ProgressBar() {
		addChild(background);
		addChild(fill);
	}

	public void setBackgroundColor(int color) {
		background.setColor(color);
	}

	public void setBackgroundAlpha(float alpha) {
		background.setAlpha(alpha);
	}

	/**
	 * The color of the fill.
	 */
	@Override
	public void setColor(int color) {
		fill.setColor(color);
	}

	@Override
	public int getColor() {
		return fill.getColor();
	}

	public void setProgress(float percent) {
		if (fillAnimator == null) {
			// Created on first use and animates this object's fillFraction property.
			fillAnimator = PropertyAnimator.create(this, "fillFraction");
			fillAnimator.setDuration(300);
		}
		// A running animation is cancelled first, so the new target replaces the old one.
		if (fillAnimator.isRunning()) fillAnimator.cancel();
		// Percent is clamped to 0..100 and turned into a fraction: 150 becomes 1 and -5 becomes 0.
		fillAnimator.setFloatValues(clamp(percent) / 100f);
		fillAnimator.start();
	}

	public void setProgressInstant(float percent) {
		// Cancelling keeps a running animation from overwriting the instant value on its next
		// frames.
		if (fillAnimator != null && fillAnimator.isRunning()) fillAnimator.cancel();
		setFillFraction(clamp(percent) / 100f);
	}

	public float getFillFraction() {
		return fillFraction;
	}

	/**
	 * The filled part, 0 to 1.
	 */
	public void setFillFraction(float value) {
		fillFraction = value;
		fill.setSize(getWidth() * value, getHeight());
	}

	private static float clamp(float percent) {
		return Math.max(0, Math.min(100, percent));
	}

	@Override
	protected void doLayout() {
		background.setSize(getWidth(), getHeight());
		fill.setSize(getWidth() * fillFraction, getHeight());
	}
}
