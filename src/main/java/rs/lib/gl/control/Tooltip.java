/*
 * Text balloon with an arrow skin that places itself next to an anchor rectangle and fades in and
 * out. On stage add it builds a padded LabeledSkin around a TextField as its content, starts a
 * one-shot hide timer if a delay is set, and listens for pointer motion. Pointer motion or the
 * timer fade it out. When a fade ends at alpha 0, or when it leaves the stage, it removes itself
 * from its parent and fires onDismiss with a TooltipEvent that points back to it.
 */
package rs.lib.gl.control;

import rs.lib.animation.Animation2;
import rs.lib.animation.AnimationListener;
import rs.lib.animation.PropertyAnimator;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.stage.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.texture.text.TextField;
import rs.lib.signal.Signal;

public class Tooltip extends SkinnedContainer {
	public static int ALIGN_ABOVE = 1;
	public static int ALIGN_BELOW = 2;
	private BalloonArrow arrow;
	private String text;
	private LabeledSkin label;
	private TextFormat textFactory;
	private Rectangle anchor;
	public boolean dismissed;
	private PropertyAnimator fadeTween;
	private rs.lib.core.time.Timer hideTimer;
	/**
	 * Any motion event delivered to the tooltip marks it dismissed and starts the fade-out.
	 */
	private EventListener onMotionListener = (EventListener<Event>) (event) -> onPointerLeave(event);
	private EventListener onTimerListener = (EventListener<Event>) (event) -> onTimerElapsed(event);
	private TooltipEvent tooltipEvent = new TooltipEvent();
	public Signal onDismiss = new Signal();

	private int align = ALIGN_BELOW;
	private int horizontalPadding = 8;
	private int margin = 8;
	private int arrowGap = 2;
	private long fadeDuration = 1000;
	/**
	 * A value of -1 means no auto-hide timer is created.
	 */
	private long hideDelay = -1;
	private Point2 anchorPoint = new Point2();
	
	@Override
	protected void doInit() {
		super.doInit();
		setVisible(false);
		setInteractive(true);
	}
	
	protected void doStageAdded() {
		super.doStageAdded();
		float density = this.getStage().getResourceManager().getScaleFactor();
		TextField textField = new TextField(textFactory);
		label = new LabeledSkin(textField);
		LayoutAlgorithm bk = label.getLayoutAlgorithm();
		bk.setPadding(horizontalPadding * density);
		if (text != null) label.setText(text);
		setContent(label);
		// The max width covers the whole tooltip, so both horizontal paddings are subtracted to
		// get the width left for the text.
		if (!Float.isNaN(myMaxWidth)) {
			label.getTextField().setMaxWidth(myMaxWidth - 2 * horizontalPadding * density);
		}
		if (hideDelay != -1) {
			// The timer fires a single tick after hideDelay.
			hideTimer = new rs.lib.core.time.Timer(hideDelay, 1);
			hideTimer.getEventDispatcher().add(onTimerListener);
			hideTimer.start();
		}
		this.getOnMotion().add(onMotionListener);
	}
	
	protected void doStageRemoved() {
		this.getOnMotion().remove(onMotionListener);
		rs.lib.core.time.Timer timer = this.hideTimer;
		if (timer != null) {
			timer.getEventDispatcher().remove(onTimerListener);
			this.hideTimer = null;
		}
		PropertyAnimator tween = this.fadeTween;
		if (tween != null) {
			tween.cancel();
		}
		super.doStageRemoved();
		dismiss();
	}
	
	private void onPointerLeave(Event event) {
		dismissed = true;
		setShownAnimated(false);
	}

	private void onTimerElapsed(Event event) {
		setShownAnimated(false);
	}

	public void setTextFactory(TextFormat textFactory) {
		this.textFactory = textFactory;
	}
	
	public void setArrowColor(int value) {
		arrow.setColor(value);
	}

	private void dismiss() {
		if (this.parent != null) this.parent.removeChild(this);
		onDismiss.dispatch(tooltipEvent);
	}
	
	public void setText(String value) {
		text = value;
		if (label != null) label.setText(value);
	}

	public void setArrow(BalloonArrow value) {
		arrow = value;
		setDefaultSkin(value);
	}
	
	/**
	 * Needs the tooltip on stage and an arrow set. It centers horizontally on the anchor and sits
	 * below or above it with room for the arrow body plus the gap, then is clamped inside the
	 * stage margins. Example: anchor x 100 and width 40 with a tooltip 60 wide give x 90 and an
	 * arrow offset of 30.
	 */
	public void showAt(Rectangle value) {
		anchor = value;
		float density = this.getStage().getResourceManager().getScaleFactor();
		int margin = (int)(this.margin * density); 
		this.validate();
		
		int x = (int)(value.getX() + value.getWidth() / 2 - getWidth() / 2);
		int y;
		if (align == ALIGN_BELOW) y = (int)((int)(value.getY() + value.getHeight()) + (arrow.getBody().getHeight() + arrowGap * density));
		else if (align == ALIGN_ABOVE) y = (int)((int)(value.getY() - getHeight()) - (arrow.getBody().getHeight() + arrowGap * density));
		else throw new Error("Unexpected align="+align);
		if (x < margin) x = margin;
		if (x > (int)(getStage().getWidth() - getWidth() - margin)) {
			x = (int)(getStage().getWidth() - getWidth() - margin);
		}
		if (y < margin) y = margin;
		if (y > (int)(getStage().getHeight() - getHeight() - margin)) {
			y = (int)(getStage().getHeight() - getHeight() - margin);
		}
		
		// The offset is taken after clamping, so the arrow still points at the anchor's center
		// when the body is pushed sideways.
		arrow.setOffsetX(anchor.getX() + anchor.getWidth() / 2 - x);
		arrow.setAlign(align);
		setX(x);
		setY(y);
	}

	public void setMargin(int value) {
		if (margin == value) return;
		margin = value;
		invalidate();
	}

	public void setAlign(int value) {
		if (align == value) return;
		align = value;
		invalidate();
	}
	
	public void setShownAnimated(boolean value) {
		// Hiding an already invisible tooltip does nothing.
		if (!this.isVisible() && !value) return;
		if (fadeTween == null) {
			fadeTween = PropertyAnimator.create(this, "alpha");
			fadeTween.setDuration(fadeDuration);
			fadeTween.addListener(new AnimationListener() {
				public void onAnimationEnd(Animation2 animation) {
					// Visibility follows the final alpha. A finished fade-out hides and dismisses
					// the tooltip, while a finished fade-in keeps it shown.
					Tooltip.this.setVisible(Tooltip.this.getAlpha() != 0);
					if (!Tooltip.this.isVisible()) dismiss();
				}
			});
		}
		float y = value ? 1f : 0f;
		fadeTween.setFloatValues(y);
		if (fadeTween.isRunning()) fadeTween.cancel();
		// setVisible resets alpha to 1, so the current alpha is restored to let the fade start
		// from where it is.
		if (value) { float a = getAlpha(); setVisible(true); setAlpha(a); }
		fadeTween.start();
	}
	
	public void setHideDelay(long value) {
		if (hideDelay == value) return;
		hideDelay = value;
	}

	public class TooltipEvent extends Event {
		public Tooltip owner = Tooltip.this;
		public TooltipEvent() {
			super("RsTooltip");
		}
	}

	/**
	 * Every visibility change also sets alpha to fully opaque or fully transparent.
	 */
	public void setVisible(boolean value) {
		super.setVisible(value);
		setAlpha(value ? 1 : 0);
	}
}
