/*
 * Builds the time bar's cursor from pieces the theme hands in through the setters. Every setter
 * restacks the children. Layout then shows the glow only while focused and the dot only while
 * live, and pins each piece's pivot at its centre. Focus changes invalidate the cursor first and
 * are then passed on to the TimeBar host.
 */
package yo.lib.gl.ui.timeBar;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.control.Control;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.texture.TexturedShape;

/**
 * The time bar's cursor at the selected time: a body over its shadow, a dot while the time is
 * live, a glow while focused. All pieces are centred on the cursor's position; the theme gives
 * them.
 */
public class TimeBarCursor extends Control {
	private final TimeBar myHost;
	private TexturedShape myBody;
	private DisplayObjectContainer myShadow;
	private DisplayObjectContainer myDot;
	private TexturedShape myGlow;
	/**
	 * Starts true, so the dot shows until setLive(false) is called.
	 */
	private boolean myIsLive = true;

	public TimeBarCursor(TimeBar host) {
		myHost = host;
		name = "timeBarCursor";
	}

	public void setBody(TexturedShape value) {
		myBody = value;
		arrange();
	}

	public void setShadow(DisplayObjectContainer value) {
		myShadow = value;
		arrange();
	}

	public void setDot(DisplayObjectContainer value) {
		myDot = value;
		arrange();
	}

	public void setGlow(TexturedShape value) {
		myGlow = value;
		arrange();
	}

	/**
	 * The glow goes under the shadow, the shadow under the body, the dot on top.
	 */
	private void arrange() {
		// Every piece is removed and the non-null ones are re-added, so the stacking order holds
		// whatever order the setters run in.
		removeChildren();
		DisplayObject[] pieces = {myGlow, myShadow, myBody, myDot};
		for (DisplayObject piece : pieces) {
			if (piece != null) addChild(piece);
		}
	}

	public void setLive(boolean value) {
		if (myIsLive == value) return;
		myIsLive = value;
		invalidate();
	}

	/**
	 * The glow follows the phase of a transition the screen runs, while it shows.
	 */
	public void setAlphaPhase(float phase) {
		// Clamped to 0..1: a phase of 1.3 gives alpha 1, and -0.2 gives 0.
		if (myGlow != null) myGlow.setAlpha(Math.max(0, Math.min(1, phase)));
	}

	@Override
	public void setFocused(boolean value) {
		// Returns early on an unchanged value, so the host hears only real focus changes.
		if (isFocused() == value) return;
		super.setFocused(value);
		invalidate();
		myHost.afterCursorFocused(value);
	}

	@Override
	protected void doLayout() {
		if (myGlow != null) myGlow.setVisible(isFocused());
		if (myDot != null) myDot.setVisible(myIsLive);
		center(myGlow);
		center(myShadow);
		center(myBody);
		center(myDot);
	}

	private void center(DisplayObject piece) {
		if (piece == null) return;
		// The measured size is divided by the piece's scale so the pivot lands in the piece's own
		// units: a piece measured 40 wide at scale 2 gets a pivot x of 10.
		piece.setPivotX(DisplayUtil.INSTANCE.getWidth(piece) / 2 / piece.getScaleX());
		piece.setPivotY(DisplayUtil.INSTANCE.getHeight(piece) / 2 / piece.getScaleY());
	}
}
