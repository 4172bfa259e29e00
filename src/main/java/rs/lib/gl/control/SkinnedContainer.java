/*
 * Control that wraps an optional content Control and draws a skin behind it, picking among
 * default, pressed and focused skins. The container sizes itself to the content, or leaves sizing
 * to doContentLayout when there is no content. It then stretches the chosen skin across its width
 * plus the horizontal padding. Skin changes only set a flag and invalidate, and the skin is
 * swapped during the next layout or when getSkin is called. When a HudReadConflict is set, a
 * HighlightSkin default skin turns dense whenever the control reaches past the conflict line.
 */
package rs.lib.gl.control;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.skin.Applicable;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.calendar.Strings;

public class SkinnedContainer extends Control {
	private Control myContent;
	protected DisplayObject myDefaultSkin;
	protected DisplayObject myDownSkin;
	protected DisplayObject myFocusedSkin;
	private HudReadConflict myHudReadConflict;
	protected DisplayObject mySkin;
	/**
	 * Ignores content resizes caused by this container's own doLayout, which sets the content's
	 * size and validates it.
	 */
	private EventListener onContentResize = new EventListener() {
		public void onEvent(Object event) {
			onContentResized((Event)event);
		}
		public void onContentResized(Event e) {
			if (myIsInLayout) return;
			invalidate();
		}
	};
	private EventListener onConflictChange = (event) -> reflectHudConflict();
	
	SkinnedContainer() {
		this(null);
	}
	
	public SkinnedContainer(Control content) {
		super();
		if (content != null) setContent(content);
	}
	
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		reflectHudConflict();
	}

	/**
	 * Invalidation is pushed down to the content so both lay out again together.
	 */
	public void invalidate() {
		super.invalidate();
		Control content = this.getContent();
		if (content != null) content.invalidate();
	}
	
	public float paddingLeft = 0;
	public float paddingRight = 0;
	protected boolean myIsPressed = false;
	public boolean myIsInvalidSkin = false;
	private boolean myIsInLayout = false;
	
	@Override
	protected void doLayout() {
		myIsInLayout = true;
		// NaN means no explicit size, so the content keeps its own size on that axis.
		float width = Float.NaN;
		float height = Float.NaN;
		if (!Float.isNaN(explicitWidth)) width = explicitWidth;
		if (!Float.isNaN(explicitHeight)) height = explicitHeight;
		
		if (myContent != null) {
			if (!Float.isNaN(width)) myContent.setWidth(width);
			if (!Float.isNaN(height)) myContent.setHeight(height);
			myContent.validate();

			// The container's size follows the content's validated size, even when an explicit
			// size was set.
			width = myContent.getWidth();
			setSizeInternal(width, myContent.getHeight(), false);
		}
		else {
			doContentLayout();
		}
		
		if (myIsInvalidSkin) updateSkin();
		
		boolean isRtl = (supportsRtl && Strings.rtl); 		
		if (mySkin != null) {
			// The skin extends past the content by the padding on both sides; under RTL the
			// paddings are mirrored.
			float skinX = -paddingLeft;
			if (isRtl) {
				skinX = -paddingRight;
			}
			mySkin.setX(skinX);
			// Example: actualWidth 100, paddingLeft 10 and paddingRight 6 give a skin 116 wide at
			// x -10, or at x -6 under RTL.
			DisplayUtil.INSTANCE.setSize(mySkin, actualWidth + (paddingLeft + paddingRight), actualHeight);
			if (mySkin instanceof Applicable) ((Applicable)mySkin).apply();
		}
		
		myIsInLayout = false;
	}

	protected void doContentLayout() {
		
	}
	
	public Control getContent() {
		return myContent;
	}

	public void setContent(Control value) {
		Control content = myContent;
		if (content == value) return;
		if (content != null) {
			content.onResize.remove(onContentResize);
			removeChild(myContent);
		}
		
		myContent = value;
		if (value != null) {
			addChild(value);
			myContent.onResize.add(onContentResize);
		}

		invalidate();
	}
	
	public void setDefaultSkin(DisplayObject value) {
		if (myDefaultSkin == value) return;
		myDefaultSkin = value;

		myIsInvalidSkin = true;
		invalidate();
	}
	
	public DisplayObject getDefaultSkin() {
		return myDefaultSkin;
	}
	
	public void setDownSkin(DisplayObject value) {
		myDownSkin = value;

		myIsInvalidSkin = true;
		invalidate();
	}

	public void setFocusedSkin(DisplayObject value) {
		myFocusedSkin = value;

		myIsInvalidSkin = true;
		invalidate();
	}

	protected void updateSkin() {
		// The flag is cleared first, so it stays cleared even when the same skin is picked again
		// and the method returns early.
		myIsInvalidSkin = false;
		DisplayObject skin = doPickSkin();
		if (mySkin == skin) return;
		if (mySkin != null) removeChild(mySkin);
		
		mySkin = skin;
		if (skin instanceof PressableSkin) {
			((PressableSkin)skin).setPressed(myIsPressed);
		}
		
		// Index 0 puts the skin beneath the content and every other child.
		if (skin != null) addChildAt(skin, 0);
	}

	protected DisplayObject doPickSkin() {
		// Priority runs focused over pressed over default, and a missing state skin falls back to
		// the next one down.
		DisplayObject skin = myDefaultSkin;
		if (myIsPressed && myDownSkin != null) skin = myDownSkin;
		if (myIsFocused && myFocusedSkin != null) skin = myFocusedSkin;
		return skin;
	}
	
	public boolean isPressed() {
		return myIsPressed;
	}

	public void setPressed(boolean value) {
		if (myIsPressed == value) return;
		myIsPressed = value;
		
		// Forwarded at once so a skin that stays the same still shows the pressed state before the
		// next layout.
		if (mySkin instanceof PressableSkin) {
			((PressableSkin)mySkin).setPressed(value);
		}
		
		invalidateSkin();
	}
	
	public DisplayObject getSkin() {
		if (myIsInvalidSkin) updateSkin();
		return mySkin;
	}
	
	public void invalidateAll() {
		super.invalidateAll();
		invalidateSkin();
	}
	
	public void invalidateSkin() {
		myIsInvalidSkin = true;
		invalidate();
	}
		
	public void setHudReadConflict(HudReadConflict value) {
		HudReadConflict conflict = myHudReadConflict;
		if (conflict == value) return;
		if (conflict != null) conflict.conflictSignal.remove(onConflictChange);
		myHudReadConflict = value;
		if (value == null) return;
		
		myHudReadConflict.conflictSignal.add(onConflictChange);
		reflectHudConflict();
	}

	/**
	 * Runs whenever the world transform updates and whenever the conflict signal fires. It acts
	 * only on a HighlightSkin default skin whose alpha override is nonzero. A conflict Y of -1
	 * clears the dense state. Otherwise the skin is dense when myWorldTransform[5] plus the
	 * control's height passes the conflict Y.
	 */
	private void reflectHudConflict() {
		if (myHudReadConflict == null) return;
		DisplayObject defaultSkin = myDefaultSkin;
		if (!(defaultSkin instanceof HighlightSkin)) return;
		HighlightSkin skin = (HighlightSkin)defaultSkin;
		if (skin.getAlphaOverride() == 0) return;
		skin.setDense(myHudReadConflict.getConflictY() != -1 && myWorldTransform[5] + this.getHeight() > myHudReadConflict.getConflictY());
	}
	
}
