/*
 * Horizontal slider with a track, a draggable thumb and an optional text label showing the value.
 * Track and thumb are built on the first stage add and scaled by the stage's density, and pointer
 * events are subscribed only while the slider is on stage. A press jumps the value to the touched
 * point, moves shift it by the horizontal distance dragged, and a release ends the drag and fires
 * onDragEnd. setValue clamps to the min–max range and, only while on stage, repositions the thumb,
 * refreshes the label and fires onValueChange.
 */
package rs.lib.gl.control;

import rs.lib.DebugLog;
import rs.lib.display.Point2;
import rs.lib.stage.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.RsMotionEvent;
import rs.lib.texture.text.TextField;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

public class Slider extends Control {
	public static int STATE_IDLE = 1;
	public static int STATE_DRAGGING = 2;
	private static int TRACK_HEIGHT = 4;
	private static int THUMB_SIZE = 8;
	private ColorQuad track;
	private ColorQuad thumb;
	private TextFormat textFactory;
	private TextField label;
	private Point2 touchPoint;
	private float pendingValue;
	private ValueFormatter valueFormatter;
	private String prefix;
	/**
	 * Down and up events are marked handled but moves are not. When the slider is not draggable,
	 * every pointer event is ignored.
	 */
	private EventListener pointerListener = new EventListener() {
		public void onEvent(Object event) {
			handlePointer((Event)event);
		}
		public void handlePointer(Event event) {
			if (!draggable) return;
			RsMotionEvent pe = (RsMotionEvent)event;
			if (pe.isDown()) {
				pe.handled = true;
				onDragStart(pe);
			} else if (pe.isMove()) {
				onDragMove(pe);
			} else if (pe.isUp()) {
				pe.handled = true;
				onDragEnd(pe);
			}
		}
	};
	
	public Signal onValueChange = new Signal();
	public Signal onDragEnd = new Signal();
	private Point2 tmpPoint = new Point2();
	private boolean draggable = true;
	private float value = 0;
	private float minValue = 0;
	private float maxValue = 1;
	private int dragState = STATE_IDLE;
	
	public Slider() {
		super();
		setSize(200, 20);
		setInteractive(true);
	}
	
	public void doStageAdded() {
		super.doStageAdded();
		
		float density = this.getStage().getResourceManager().getScaleFactor();
		// Track and thumb are created only once, so re-adding to the stage reuses them. The motion
		// listener, though, is added on each stage add and removed in doStageRemoved.
		if (track == null) {
			track = new ColorQuad();
			track.setColor(0xeeeeee);
			// The initial width of 4 is replaced by the slider's width in doLayout.
			track.setSize(4, TRACK_HEIGHT * density);
			addChild(track);
			
			thumb = new ColorQuad();
			updateThumbColor();
			thumb.setSize(THUMB_SIZE * density, THUMB_SIZE * density);
			addChild(thumb);
		}

		updateText();
		layoutThumb();
		this.getOnMotion().add(pointerListener);
	}
	
	public void doStageRemoved() {
		this.getOnMotion().remove(pointerListener);
		super.doStageRemoved();
	}
	
	public void setPrefix(String value) {
		prefix = value;
		updateText();
	}
	
	private void updateText() {
		// The text is built even off stage but is applied to the label only when a stage exists.
		// doStageAdded calls this again to catch up.
		String text = "" + value;
		if (valueFormatter != null) text = valueFormatter.format(value);
		String prefix = (this.prefix == null) ? "" : this.prefix;
		text = prefix + text;
		if (getStage() == null) return;
		setLabelText(text);
	}

	public void setDraggable(boolean value) {
		if (draggable == value) return;
		draggable = value;
		updateThumbColor();
		invalidate();
	}

	private void updateThumbColor() {
		// Before the thumb exists, the color is applied when doStageAdded() creates it.
		if (thumb == null) return;
		thumb.setColor(draggable ? 0x5479af : 0x555555);
	}
	
	public void setTextFactory(TextFormat textFactory) {
		this.textFactory = textFactory;
	}
	
	private void onDragStart(RsMotionEvent e) {
		dragState = STATE_DRAGGING;
		touchPoint = new Point2(e.getStageX(), e.getStageY());
		globalToLocal(touchPoint, touchPoint);
		// Example: track at x 0 and 200 wide, a touch at x 50 and a range of 0 to 1 give ratio
		// 0.25 and value 0.25.
		float ratio = (touchPoint.getX() - track.getX()) / track.getWidth();
		float value = minValue + ratio * (maxValue - minValue);
		// The drag-start value is kept unclamped. Later moves add to it, not to the clamped
		// current value.
		pendingValue = value;
		setValue(value);
	}

	private void onDragMove(RsMotionEvent pe) {
		if (dragState != STATE_DRAGGING) return;
		updateValueFromPoint(pe);
	}

	private void onDragEnd(RsMotionEvent pe) {
		if (!Utils.areEqual(dragState, STATE_DRAGGING)) return;
		dragState = STATE_IDLE;
		onDragEnd.dispatch(null);
	}

	private void updateValueFromPoint(RsMotionEvent pe) {
		tmpPoint.setX(pe.getStageX());
		tmpPoint.setY(pe.getStageY());
		globalToLocal(tmpPoint, tmpPoint);
		// Example: moving 40 px right on a 200 px track with a range of 0 to 10 adds 2 to the
		// drag-start value.
		float dx = (tmpPoint.getX() - touchPoint.getX())/ track.getWidth() * (maxValue - minValue);
		setValue(pendingValue + dx);
	}
	
	public void setValue(float value) {
		if (this.value == value) return;
		if (Float.isNaN(value)) {
			DebugLog.logSevere("RsSlider.setValue(), value is Float.NaN");
			return;
		}
		if (value < minValue) value = minValue;
		if (value > maxValue) value = maxValue;
		this.value = value;
		// Off stage only the stored value changes. No thumb layout, label update or onValueChange
		// happens.
		if (getStage() == null) return;
		layoutThumb();
		updateText();
		onValueChange.dispatch(null);
	}
	
	public float getValue() {
		return value;
	}

	@Override
	protected void doLayout() {
		float density = getStage().getResourceManager().getScaleFactor();
		track.setY(8 * density);
		track.setWidth(this.getWidth());
		layoutThumb();
		if (label != null) {
			label.setX(0);
			label.setY(track.getY() + track.getHeight() + 2 * density);
		}
		// Example at density 2: the track sits at y 16 and is 8 high, so the label goes at y 28.
		// The height becomes 24 plus the label's text height, or 56 without a label.
		setHeight(track.getY() + track.getHeight() + (label != null ? label.getTextHeight() : 16 * density));
	}

	private void layoutThumb() {
		// The ratio runs from 0 at minValue to 1 at maxValue, which places the thumb's left edge
		// along the track's width.
		float ratio = (value - minValue)/(maxValue - minValue);
		thumb.setX(track.getX() + track.getWidth() * ratio);
		thumb.setY(track.getY() + track.getHeight() / 2 - thumb.getHeight() / 2);
	}
	
	public void setLabelText(String text) {
		// Without a text factory no label is ever created and the text is dropped.
		if (textFactory == null) return;
		if (label == null) {
			label = new TextField(textFactory);
			this.addChild(label);
		}
		label.setText(text);
		invalidate();
	}

	public void setMinValue(float value) {
		minValue = value;
	}

	public void setMaxValue(float value) {
		maxValue = value;
	}
	
	public void setValueFormatter(ValueFormatter value) {
		valueFormatter = value;
		updateText();
	}

	abstract public static class ValueFormatter {
		abstract public String format(float value);
	}
}
