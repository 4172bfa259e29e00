package rs.lib.gl.control;

import android.view.MotionEvent;

import rs.lib.calendar.Strings;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.stage.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.signal.Signal;
import rs.lib.texture.RsKeyEvent;
import rs.lib.texture.RsMotionEvent;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;
import rs.lib.util.Utils;

/**
 * Button that swaps up, down and focused skins, positions an optional icon and label, and styles
 * them from stage params.
 */
public class SkinnedButton extends Control {
	static public int LEFT_ALIGN = 0;
	static public int CENTER_ALIGN = 1;
	static public int RIGHT_ALIGN = 2;
	
	static public int STATE_UP = 1;
	static public int STATE_DOWN = 2;
	
	private TexturedShape pendingIcon;
	private DisplayObjectContainer iconContainer;
	private String textAlphaKey;
	private String textColorKey;
	private HudReadConflict scrollHost;
	public TextFormat textFormat;
	private DisplayObject currentSkin;
	private DisplayObject upSkin;
	private DisplayObject downSkin;
	private DisplayObject focusedSkin;
	private TextField label;
	private String labelText;

	private TexturedShape displayedIcon;
	private EventListener pressListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			onPressEvent((Event)event);
		}
		
		public void onPressEvent(Event event) {
			RsMotionEvent pe = (RsMotionEvent)event;

			// Down presses, a move cancels by rechecking the pressed look, and up completes the
			// press; when not interactive the event is only marked handled per enabled.
			if (interactive) {
				if (pe.isDown()) {
					pe.consumed = true;
					onPressDown(pe);
				} else if (pe.isMove()) {
					onPressCancel(pe);
				} else if (pe.isUp()) {
					pe.consumed = true;
					onPressMove(pe);
				}
			}
			pe.handled = enabled;
		}
		
	};
	
	private EventListener textChangeListener = (EventListener<Event>) event -> onRefreshEvent(event);
	private EventListener scrollListener = (EventListener<Event>) event -> onScrollEvent(event);
	
	public boolean enabled = false;
	private boolean skinDirty = false;
	private boolean iconDirty = false;
	private int state = STATE_UP;
	private int labelAlign = CENTER_ALIGN;
	private int labelColor = 0xffffffff;
	private float labelAlpha = Float.NaN;
	private boolean flipped = false;
	private float iconGap = 0.0f;
	private float paddingLeft = 0.0f;
	private float paddingTop = 0.0f;
	private float paddingRight = 0.0f;
	private float paddingBottom = 0.0f;
	
	private boolean interactive = true;
	private int textKeyCount = 0;
	
	public Signal pressDispatcher = new Signal<>();
	public Signal stateDispatcher = new Signal<>();

	public SkinnedButton() {
		super();

		this.setInteractive(true);
	}
	
	@Override
	public void doStageAdded () {
		StageView stage = getStage().getResourceManager();

		// Subscribes before the superclass stage setup so text keys set while off stage take
		// effect.
		if (this.textKeyCount != 0) stage.getChanged().add(textChangeListener);

		super.doStageAdded();

		getOnMotion().add(pressListener);

		refresh();
	}

	@Override
	public void doStageRemoved () {
		StageView stage = getStage().getResourceManager();

		if (this.textKeyCount != 0) stage.getChanged().remove(textChangeListener);

		getOnMotion().remove(pressListener);

		super.doStageRemoved();
	}

	@Override
	protected void updateWorldTransform () {
		super.updateWorldTransform();
		updateSkinAlpha();
	}

	private void onPressDown (RsMotionEvent pe) {
		this.setState(STATE_DOWN);
		pe.handled = true;
	}

	private void onPressCancel (RsMotionEvent pe) {
		updatePressedState();
	}

	private void onPressMove (RsMotionEvent pe) {
		if (!Utils.areEqual(state,STATE_DOWN)) {
			pe.handled = true;
			return;
		}
		setState(STATE_UP);
		// a cancelled gesture does not count as a press
		if (pe.getMotionEvent().getAction() == MotionEvent.ACTION_CANCEL) return;

		// Only a release over the button counts as a press.
		if (this.isHit()) pressDispatcher.dispatch(null);
	}

	@Override
	protected void doKeyAction (RsKeyEvent e) {
		super.doKeyAction(e);
		e.consumed = true;
		pressDispatcher.dispatch(null);
	}

	@Override
	public void dragged () {
		super.dragged();
		resetPressed();
	}

	private void resetPressed () {
		// A drag started on the button drops the pressed state without dispatching a press.
		if (Utils.areEqual(this.state, STATE_DOWN)) this.setState(STATE_UP);
	}

	private void updatePressedState () {
		DisplayObject skin = currentSkin;
		if (skin instanceof PressableSkin) ((PressableSkin)skin).setPressed(state == STATE_DOWN && this.isHit());
	}

	@Override
	public void doLayout () {
		if (myIsAllInvalid || skinDirty) updateSkin();
		if (iconDirty) updateIcon();

		updateSize();

		float x = 0, y = 0;
		DisplayObject skin = currentSkin;
		if (skin != null) {
			DisplayUtil.INSTANCE.setSize(skin, actualWidth, actualHeight);
			
			if (skin instanceof HighlightSkin) {
				HighlightSkin hSkin = (HighlightSkin)skin;
				hSkin.apply();
			}
			
			// A flipped button shows its down state by rotating the up skin 180 degrees about its
			// center instead of using downSkin.
			if (flipped && Utils.areEqual(this.state,STATE_DOWN)) {
				skin.setX((float)Math.floor(getWidth() / 2f));
				skin.setY((float)Math.floor(getHeight() / 2f));
				skin.setPivotX((float)Math.floor(getWidth() / 2f));
				skin.setPivotY((float)Math.floor(getHeight() / 2f));
				skin.setRotation((float)Math.PI);
			}
			else {
				skin.setX(0);
				skin.setY(0);
				skin.setPivotX(0);
				skin.setPivotY(0);
				skin.setRotation(0);
			}
		}
		boolean isRtl = supportsRtl && Strings.rtl; 
		TexturedShape icon = displayedIcon;
		if (icon != null) {
			if (!Utils.areEqual(labelAlign,LEFT_ALIGN)) {
				if (Utils.areEqual(labelAlign,CENTER_ALIGN)) x = getWidth() / 2f - icon.getWidth() / 2f;
			}
			else {
				x = paddingLeft;
				if (isRtl) {
					x = getWidth() - icon.getWidth() - paddingRight;
				}
			}

			if (Utils.areEqual(labelAlign,RIGHT_ALIGN)) {
				// Right align puts the icon after the text, so the label below starts at
				// paddingLeft.
				x = paddingLeft + (label != null ? label.getTextWidth() : 0) + iconGap;
			}

			y = getHeight() / 2f - icon.getHeight() / 2f;

			icon.setX((float)Math.floor(x));
			icon.setY((float)Math.floor(y));
		}

		TextField label = this.label;
		if (label != null) {
			if (icon != null) {
				if (!Utils.areEqual(labelAlign, LEFT_ALIGN)) {
					if (Utils.areEqual(labelAlign, RIGHT_ALIGN)) x = paddingLeft;
				} else {
					x = icon.getX() + icon.getWidth() + iconGap;
					if (isRtl) {
						x = icon.getX() - iconGap - label.getTextWidth();
					}
				}
			} else {
				x = paddingLeft;

				if (Utils.areEqual(labelAlign,CENTER_ALIGN)) {
					x = getWidth() / 2f - label.getTextWidth() / 2f;
				}

				if (Utils.areEqual(labelAlign, RIGHT_ALIGN)) x = getWidth() - label.getTextWidth();
			}

			// Vertically centres the text within the padded content area.
			y = paddingTop + (actualHeight - label.getTextHeight() - paddingTop - paddingBottom) / 2f;

			label.setX((float)Math.floor(x));
			label.setY((float)Math.floor(y));
		}
	}

	private boolean updateSize () {
		float w = 0, h = 0;
		
		boolean autoWidth = Float.isNaN(explicitWidth);
		boolean autoHeight = Float.isNaN(explicitHeight);
		
		// With both dimensions explicit nothing is measured and the size is left unchanged.
		if (!autoWidth && !autoHeight) return false;
		TexturedShape icon = displayedIcon;
		if (icon != null) {
			// The icon's width counts only when width is automatic; its height counts either way.
			if (autoWidth) w += icon.getWidth() + iconGap;
			h = icon.getHeight();
		}

		TextField textField = label;
		if (textField != null) {
			if (autoWidth) w += textField.getTextWidth();
			if (autoHeight) h = Math.max(h, textField.getTextHeight());
		}

		w += paddingLeft + paddingRight;
		h += paddingTop + paddingBottom;
		
		return setSizeInternal(w, h, false);
	}

	private void setState (int value) {
		if (state == value) return;
		state = value;
		skinDirty = true;
		
		updatePressedState();
		stateDispatcher.dispatch(null);
		invalidate();
	}

	public void setUpSkin (DisplayObject value) {
		if (upSkin == value) return;

		upSkin = value;
		skinDirty = true;

		invalidate();
	}

	public DisplayObject getUpSkin () {
		return upSkin;
	}
	
	public void setFocusedSkin (DisplayObject value) {
		focusedSkin = value;
		skinDirty = true;
		invalidate();
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		refresh();
	}
	
	private void updateSkin () {
		skinDirty = false;
		// downSkin is used only when not flipped; a focused skin wins over both.
		DisplayObject skin = state == STATE_DOWN && !flipped && downSkin != null ? downSkin : upSkin;

		if (myIsFocused && focusedSkin != null) skin = focusedSkin;

		if (currentSkin == skin) return;

		if (currentSkin != null) removeChild(currentSkin);
		currentSkin = skin;
		// Index 0 keeps the skin behind the label and icon.
		if (skin != null) this.addChildAt(skin, 0);
	}

	public TextField getOrCreateLabel () {
		if (label == null) {
			label = new TextField(textFormat);
			this.addChild(label);
			this.updateLabelStyle();
			this.invalidate();
		}
		return label;
	}

	public void setLabel (TextField value) {
		TextField old = label;
		if (old != null) this.removeChild(old);
		label = value;
		String t = labelText;
		if (t != null && value != null) value.setText(t);
		if (value != null) this.addChild(value);

		this.invalidateAll();
	}

	public TextField getLabel () {
		return label;
	}

	public void setLabelText (String value) {
		if (labelText == value) return;
		labelText = value;
		// Without a label or a text format there is nothing to create, so the text is only stored
		// and applied later by setLabel.
		if (label == null && textFormat == null) return;
		getOrCreateLabel().setText(value);
		invalidate();
	}

	public void setIcon (TexturedShape value) {
		pendingIcon = value;
		iconDirty = true;
		invalidate();
	}

	public TexturedShape getIcon () {
		return pendingIcon;
	}

	private void updateIcon () {
		iconDirty = false;
		TexturedShape icon = pendingIcon;
		TexturedShape current = displayedIcon;
		if (current != null) iconContainer.removeChild(current);

		displayedIcon = icon;

		if (icon != null) {
			if (iconContainer == null) {
				iconContainer = new DisplayObjectContainer();
				this.addChild(iconContainer);
			}

			iconContainer.addChild(icon);

			updateIconStyle();
		}
	}

	public void setLabelAlign (int value) {
		if (labelAlign == value) return;
		labelAlign = value;
		invalidate();
	}

	public void setLabelColor (int value) {
		if (labelColor == value) return;
		labelColor = value;
		// Only restyles the icon; the label color comes from stage params in updateLabelStyle.
		updateIconStyle();
	}

	public void setIconGap (float value) {
		if (iconGap == value) return;
		iconGap = value;
		invalidate();
	}

	public void setPaddingLeft (float value) {
		if (paddingLeft == value) return;
		paddingLeft = value;
		invalidate();
	}

	public void setPaddingTop (float value) {
		if (paddingTop == value) return;
		paddingTop = value;
		invalidate();
	}

	public void setPaddingRight (float value) {
		if (paddingRight == value) return;
		paddingRight = value;
		invalidate();
	}

	public void setPaddingBottom (float value) {
		if (paddingBottom == value) return;
		paddingBottom = value;
		invalidate();
	}

	public void setStartPadding (float value) {
		boolean isRtl = supportsRtl && Strings.rtl;
		if (isRtl) {
			setPaddingRight(value);
		}
		else {
			setPaddingLeft(value);
		}
	}

	public void setEndPadding (float value) {
		boolean isRtl = supportsRtl && Strings.rtl;
		if (isRtl) {
			setPaddingLeft(value);
		}
		else {
			setPaddingRight(value);
		}
	}

	public void setTouchable (boolean value) {
		if (interactive == value) return;
		interactive = value;
		this.setInteractive(value);
		this.invalidate();
	}

	public void setTextAlphaKey (String key) {
		if (Utils.areEqual(textAlphaKey, key)) return;
		textAlphaKey = key;

		updateTextKeyCount(key);
	}

	public void setTextColorKey (String key) {
		if (Utils.areEqual(textColorKey, key)) return;
		textColorKey = key;
		updateTextKeyCount(key);
	}

	private void updateTextKeyCount (String key) {
		this.textKeyCount += key == null ? -1 : 1;
		if (getStage() == null) return;
		StageView stage = getStage().getResourceManager();

		// Subscribes on the first key only; key must be non-null so a removal that lands on 1 does
		// not add again.
		if (textKeyCount == 1 && key != null) stage.getChanged().add(textChangeListener);
		else if (textKeyCount == 0) stage.getChanged().remove(textChangeListener);
	}

	private void onRefreshEvent (Event e) {
		refresh();
	}

	private void refresh () {
		updateIconStyle();
		updateLabelStyle();
	}

	private void updateIconStyle () {
		if (displayedIcon == null) return;

		if (getStage() == null) return;
		StageView stage = getStage().getResourceManager();

		int color = labelColor;
		float alpha = labelAlpha;

		String textColorKey = this.textColorKey;
		if (textColorKey != null) {
			int c = stage.getIntParam(textColorKey);
			// labelColor takes priority; the stage color is used only while labelColor is -1.
			if (color == -1 && c != -1) color = c;
		}

		String textAlphaKey = this.textAlphaKey;
		if (textAlphaKey != null) {
			float a = stage.getFloatParam(textAlphaKey);
			if (Float.isNaN(alpha) && !Float.isNaN(a)) alpha = a;
		}

		// Focused state forces opaque white, overriding both fields and stage params.
		if (myIsFocused) {
			color = 0xffffff;
			alpha = 1;	
		}
		
		if (color != -1) iconContainer.setColorLight(color);
		if(!Float.isNaN(alpha)) displayedIcon.setAlpha(alpha);
	}

	private void updateLabelStyle () {
		TextField label = this.label;
		if (label == null) return;

		if (getStage() == null) return;
		StageView stage = getStage().getResourceManager();

		int color = stage.getIntParam(textColorKey);
		float a = stage.getFloatParam(textAlphaKey);

		if (myIsFocused) {
			color = 0xffffff;
			a = 1;	
		}
		
		if (color != -1) label.setColor(color);
		if (!Float.isNaN(a)) label.setAlpha(a);
	}

	public void setScrollHost (HudReadConflict value) {
		HudReadConflict old = scrollHost;
		if (old == value) return;

		if (old != null) old.conflictSignal.remove(scrollListener);

		scrollHost = value;

		if (value == null) return;

		value.conflictSignal.add(scrollListener);

		updateSkinAlpha();
	}
	
	private void onScrollEvent(Event e) {
		updateSkinAlpha();
	}
	
	private void updateSkinAlpha () {
		HudReadConflict scrollHost = this.scrollHost;
		if (scrollHost == null) return;
		DisplayObject skin = upSkin;
		if (!(skin instanceof HighlightSkin)) return;
	
		HighlightSkin bgSkin = (HighlightSkin)skin;
		// An explicit zero alpha override hides the background, so dense switching is skipped.
		if (bgSkin.getAlphaOverride() == 0) return;
		
		// Dense when the button's bottom edge, from world y plus height, lies below the scroll
		// host's top; -1 means no top is set.
		boolean dense = scrollHost.getConflictY() != -1 && myWorldTransform[5] + getHeight() > scrollHost.getConflictY();
		
		((HighlightSkin)skin).setDense(dense);
	}

	public int getState() {
		return state;
	}


}
