/*
 * Draws a colored background for a pressable control using one content object, a ColorQuad by
 * default. Its color and alpha come from override fields, then from stage parameters looked up by
 * key, then from fallbacks, depending on the pressed and dense flags. setPressed and the setTween
 * methods animate changes through two PropertyAnimators built on first use, while refresh applies
 * the resolved values at once. Key setters keep a count that adds the refresh listener to the
 * resource manager's changed signal when it reaches one and removes it at zero. highlight() starts
 * a timer whose ticks pulse color and alpha toward the highlightColor parameter until
 * unhighlight().
 */
package rs.lib.gl.control;

import rs.lib.DebugLog;
import rs.lib.animation.ColorEvaluator;
import rs.lib.animation.PropertyAnimator;
import rs.lib.color.ColorUtil;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.core.time.Timer;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.gl.ui.UiContainer;
import rs.lib.texture.ColorQuad;
import rs.lib.util.Utils;

public class HighlightSkin extends UiContainer implements PressableSkin {
	private PropertyAnimator colorTween;
	private PropertyAnimator alphaTween;
	private String alphaKey;
	private String colorKey;
	private String pressedAlphaKey;
	private String pressedColorKey;
	/**
	 * Last resolved color and alpha; updateHighlight blends from these, so they must be resolved
	 * by refresh before a pulse frame is drawn.
	 */
	private int currentColor;
	private float currentAlpha;
	private boolean highlighting;
	private Timer highlightTimer;
	private EventListener refreshListener = (EventListener<Event>) event -> onRefreshEvent(event);
	private EventListener highlightListener = (EventListener<Event>) event -> onHighlightEvent(event);
	private boolean pressed = false;
	private boolean dense = false;
	private int tweenDuration = 250;
	/**
	 * -1 for colors and NaN for alphas mean no override; resolveColor and resolveAlpha then fall
	 * back to the keyed stage parameters.
	 */
	private int pressedColorOverride = -1;
	private float pressedAlphaOverride = Float.NaN;
	private int colorOverride = -1;
	private float alphaOverride = Float.NaN;
	/**
	 * Targets last handed to the tweens; setTweenColor and setTweenAlpha start nothing when asked
	 * for the same value again.
	 */
	private int color = 0xffffff;
	private float alpha = 0;
	/**
	 * Non-null key assignments minus null ones; the refresh listener stays attached while this is
	 * non-zero.
	 */
	private int activeKeyCount = 0;
	private long lastTime = 0L;
	private long highlightStart = 0L;
	/**
	 * Length of one highlight pulse in milliseconds, measured against System.currentTimeMillis.
	 */
	private long highlightPeriod = 1500L;
	private DisplayObject content;

	public HighlightSkin() {
		this(new ColorQuad());
	}

	public HighlightSkin (DisplayObject content) {
		this.content = content;
		addChild(content); 
	}
	
	@Override
	protected void doDispose() {
		// Stopping the timer before content is cleared keeps later ticks from reaching
		// updateHighlight.
		if (highlightTimer != null) {
			highlightTimer.stop();
			highlightTimer = null;
		}
		
		content = null;
		super.doDispose();
	}

	@Override
	protected void doLayout () {
		DisplayUtil.INSTANCE.setSize(content, myWidth, myHeight);
		// A scale of -1 mirrors the content around its x origin so it draws to the left of it;
		// shifting it by its width puts it back over the same area.
		if (content.getScaleX() == -1) {
			content.setX(DisplayUtil.INSTANCE.getWidth(content));
		}
	}

	@Override
	public void setPressed (boolean value) {
		// The flag is stored even off stage; doStageAdded calls refresh, which resolves it then.
		if (pressed == value) return;
		pressed = value;
		if (getStage() == null) return;
		int newColor = resolveColor();
		float newAlpha = resolveAlpha();

		// currentColor and currentAlpha are kept in step so a highlight started later blends from
		// the pressed-state values.
		currentColor = newColor;
		currentAlpha = newAlpha;
		
		if (colorTween != null && colorTween.isRunning()) colorTween.cancel();
		if (alphaTween != null && alphaTween.isRunning()) alphaTween.cancel();

		setTweenAlpha(newAlpha);
		setTweenColor(newColor);
	}

	@Override
	public void doStageAdded () {
		super.doStageAdded();

		StageView stage = getStage().getResourceManager();

		// Re-attaches the listener that doStageRemoved detached; the refresh at the end catches up
		// on anything changed meanwhile.
		if (this.activeKeyCount != 0) stage.getChanged().add(refreshListener);

		// Resetting highlightStart restarts the pulse at phase zero whenever the skin returns to
		// the stage.
		if (highlighting) {
			highlightTimer.start();
			highlightStart = System.currentTimeMillis();
		}

		refresh();
	}

	@Override
	public void doStageRemoved () {
		StageView stage = getStage().getResourceManager();

		if (this.activeKeyCount != 0) stage.getChanged().remove(refreshListener);

		if (highlighting) highlightTimer.stop();

		super.doStageRemoved();
	}

	public void setTweenAlpha (float value) {
		// Compared with the last requested target, not the content's live alpha, so a value
		// refresh already set directly can still skip the tween here.
		if (this.alpha == value) return;
		this.alpha = value;

		PropertyAnimator tween = alphaTween;
		if (tween == null) {
			tween = PropertyAnimator.ofFloat(content, "alpha");
			tween.setTarget(content);
			tween.setDuration(tweenDuration);
			this.alphaTween = tween;
		}

		tween.setFloatValues(value);

		if (tween.isRunning()) tween.cancel();

		tween.start();
	}

	public void setPressedAlphaOverride (float value) {
		pressedAlphaOverride = value;
	}

	public void setAlphaOverride (float value) {
		this.alphaOverride = value;
	}
	
	public float getAlphaOverride () {
		return alphaOverride;
	}

	public void setTweenColor (int color) {
		// With no current ControllerRegistry nothing is started and this.color is left unchanged,
		// so a later call with the same color tries again.
		if (ControllerRegistry.getCurrent() == null) return;
		if (this.color == color) return;
		this.color = color;

		PropertyAnimator tween = colorTween;
		if (tween == null) {
			tween = PropertyAnimator.ofObject(content, "color", new ColorEvaluator());
			tween.setTarget(content);
			tween.setDuration(tweenDuration);
			this.colorTween = tween;
		}

		tween.setObjectValues(Integer.valueOf(color));

		if (tween.isRunning()) tween.cancel();

		tween.start();
	}
	
	public void setPressedColorOverride (int colorOverride) {
		this.pressedColorOverride = colorOverride;
	}

	public void setColorOverride (int colorOverride) {
		this.colorOverride = colorOverride;
	}

	public void setAlphaKey (String key) {
		if (Utils.areEqual(alphaKey, key)) return;
		alphaKey = key;
		updateKeyCount(key);
	}

	public void setColorKey (String key) {
		if (Utils.areEqual(colorKey, key)) return;
		colorKey = key;
		updateKeyCount(key);
	}

	public void setPressedAlphaKey (String key) {
		if (Utils.areEqual(pressedAlphaKey, key)) return;
		pressedAlphaKey = key;
		updateKeyCount(key);
	}

	public void setPressedColorKey (String key) {
		if (Utils.areEqual(pressedColorKey, key)) return;
		pressedColorKey = key;
		updateKeyCount(key);
	}

	/**
	 * Each non-null key adds one and each null key subtracts one. Off stage only the count changes
	 * and doStageAdded attaches the listener later.
	 */
	private void updateKeyCount (String key) {
		this.activeKeyCount += key == null ? -1 : 1;

		if (this.getStage() == null) return;

		StageView stage = this.getStage().getResourceManager();

		if (activeKeyCount == 1) stage.getChanged().add(refreshListener);
		else if (activeKeyCount == 0) stage.getChanged().remove(refreshListener);
	}

	private void onRefreshEvent (Event e) {
		refresh();
	}

	/**
	 * Outside a highlight, the resolved values are set on content at once rather than tweened, and
	 * the tween setters are then called so their stored targets match what is shown. While
	 * highlighting, only the base values change and the pulse frame is redrawn from them.
	 */
	public void refresh () {
		if (getStage() == null) return;
		int newColor = resolveColor();
		float newAlpha = resolveAlpha();

		this.currentColor = newColor;
		this.currentAlpha = newAlpha;

		if (highlighting) {
			updateHighlight();
			return;
		}

		if (colorTween != null && colorTween.isRunning()) colorTween.cancel();
		if (alphaTween != null && alphaTween.isRunning()) alphaTween.cancel();

		content.setAlpha(newAlpha);
		content.setColor(newColor);
		
		setTweenAlpha(newAlpha);
		setTweenColor(newColor);
	}

	private int resolveColor () {
		StageView s = getStage().getResourceManager();
		int color = -1;

		if (pressed) {
			if (pressedColorOverride != -1) color = pressedColorOverride;
			else if ((color = s.getIntParam(pressedColorKey)) == -1) color = 0xffffff;
		} else {
			if (colorOverride != -1) color = colorOverride;
			else if ((color = s.getIntParam(colorKey)) == -1) color = 0xffffff;
		}
		return color;
	}

	private float resolveAlpha () {
		StageView s = getStage().getResourceManager();
		float a = Float.NaN;

		if (pressed) {
			if (!Float.isNaN(a = pressedAlphaOverride)) return a;
			if (dense) a = s.getFloatParam("denseBackgroundAlpha");
			else a = s.getFloatParam(pressedAlphaKey);
			if (!Float.isNaN(a)) return a;
			return 1;
		} else {
			if (!Float.isNaN(a = alphaOverride)) return a;
			if (dense) a = s.getFloatParam("denseBackgroundAlpha");
			else a = s.getFloatParam(alphaKey);
			if (!Float.isNaN(a)) return a;
			return 1;
		}
	}

	public void setDense (boolean value) {
		if (dense == value) return;
		// refresh re-resolves alpha so switching between denseBackgroundAlpha and the keyed alpha
		// shows immediately.
		dense = value;
		refresh();
	}

	public void highlight () {
		if (highlighting) {
			DebugLog.logSevere("already highlighting");
			return;
		}
		highlighting = true;
		// The timer and its listener are created once and kept across unhighlight calls; off stage
		// the timer waits for doStageAdded to start it.
		if (highlightTimer == null) {
			highlightTimer = new Timer(16);
			highlightTimer.getEventDispatcher().add(highlightListener);
		}
		if (getStage() != null) highlightTimer.start();
		highlightStart = System.currentTimeMillis();
		// refresh sees highlighting set and draws the first pulse frame straight away.
		refresh();
	}

	public void unhighlight () {
		if (!highlighting) {
			DebugLog.logSevere("Not highlighting yet");
			return;
		}
		highlighting = false;
		highlightTimer.stop();
		// refresh now takes the non-highlight path and restores the plain resolved color and
		// alpha.
		refresh();
	}

	public boolean isHighlighting () {
		return highlighting;
	}

	private void onHighlightEvent (Event e) {
		updateHighlight();
	}

	private void updateHighlight () {
		StageView s = getStage().getResourceManager();
		int color = s.getIntParam("highlightColor");
		long timePassed = System.currentTimeMillis() - highlightStart;
		// With timePassed 375 and period 1500, t is 0.25 and a is 0.5, so a currentAlpha of 0.4
		// becomes 0.4 + (0.8 - 0.4) * 0.5 = 0.6 and the color lands halfway to highlightColor.
		float t = (float) (timePassed % highlightPeriod) / (float) highlightPeriod;
		// triangle wave: 1 at the ends of a period, 0 in the middle
		float a = Math.abs(t - 0.5f) * 2f;
		float oa = currentAlpha;
		oa = oa + (0.8f - oa) * a;
		int blendedColor = ColorUtil.lerp(currentColor, color, a);
		content.setAlpha(oa);
		content.setColor(blendedColor);
	}

}
