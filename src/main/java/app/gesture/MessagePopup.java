/*
 * Shows a one-off floating text. Callers set the public fields and the scales, fill the text
 * through getTextField(), and then call show() once. show() places the text, adds it to the parent
 * and starts an Animation2; when that animation ends, its handler removes and disposes the text
 * and dispatches onClosed. Color, position and align are read only when show() runs, while alpha
 * and both scales are read on every frame, so changing them during the animation takes effect.
 */
package app.gesture;

import rs.lib.animation.Animation2;
import rs.lib.animation.AnimationListener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.signal.Signal;
import rs.lib.texture.text.TextField;
import rs.lib.view.SignalSlots;

/**
 * A text message popped up over a container at (x, y): while the duration runs it grows from the
 * start scale to the end scale and fades from alpha to nothing, then it removes itself and
 * dispatches onClosed.
 */
public class MessagePopup {
	/**
	 * Centres the text on (x, y); any other align puts the text's top left corner there.
	 */
	public static final int DEFAULT_ANCHOR = 0;

	public final Signal<Event> onClosed = new Signal<>();
	public float x;
	public float y;
	public int color = 0xffffff;
	public float alpha = 1;

	private final DisplayObjectContainer parent;
	private final TextField textField;
	private int align = DEFAULT_ANCHOR;
	private float startScale = 1;
	private float endScale = 1;
	private long duration = 3000;

	public MessagePopup(SignalSlots owner, DisplayObjectContainer parent) {
		this.parent = parent;
		// The text field is bound to the owner's first slot, so the popup lives on that slot.
		textField = new TextField(owner.getFirstSlot());
	}

	public TextField getTextField() {
		return textField;
	}

	public void setAlign(int align) {
		this.align = align;
	}

	/**
	 * The same scale from start to end.
	 */
	public void setScale(float scale) {
		startScale = scale;
		endScale = scale;
	}

	public void setStartScale(float scale) {
		startScale = scale;
	}

	public void setEndScale(float scale) {
		endScale = scale;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void show() {
		textField.setColor(color);
		if (align == DEFAULT_ANCHOR) {
			// The pivot is taken from the text's size at this moment, so the text must be set
			// before show(); a text 120 wide and 40 high gets the pivot (60, 20).
			textField.setPivotX(textField.getTextWidth() / 2);
			textField.setPivotY(textField.getTextHeight() / 2);
		}
		textField.setX(x);
		textField.setY(y);
		parent.addChild(textField);

		Animation2 animation = new Animation2() {
			@Override
			protected void animateValue(float fraction) {
				// Linear in the eased fraction: start 0.5 and end 1.5 give 1.0 halfway, and with
				// alpha 1 the alpha there is 0.5, falling to 0 at the end.
				float scale = startScale + (endScale - startScale) * fraction;
				textField.setScaleX(scale);
				textField.setScaleY(scale);
				textField.setAlpha(alpha * (1 - fraction));
			}
		};
		animation.setDuration(duration);
		animation.addListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation2 a) {
				// Animation2 also calls onAnimationEnd after a cancel, so the popup closes on
				// either path.
				close();
			}
		});
		animation.start();
	}

	private void close() {
		// The text is removed from whatever container holds it now, which need not be parent, and
		// the step is skipped when it has none.
		if (textField.parent != null) textField.parent.removeChild(textField);
		textField.dispose();
		// Listeners get a null event; the text field is already disposed by then and must not be
		// reused.
		onClosed.dispatch(null);
	}
}
