/*
 * Serves as the event hub of a GlResourceManager and tracks focus among the controls registered
 * through updateFocusable(). handleKeyEvent() turns a d-pad press into a direction and picks the
 * target with firstFocusable() or findNext(). It hands the target to setFocusedControl(), which
 * keeps the focused field and the controls' own focus flags in step.
 */
package rs.lib.gl.ui;

import android.view.KeyEvent;

import java.util.ArrayList;

import rs.lib.display.Point2;
import rs.lib.gl.control.Control;
import rs.lib.texture.RsKeyEvent;
import rs.lib.view.EventHub;
import rs.lib.view.StageView;

/**
 * Keeps the focusable controls of a stage and the one focused control. The d-pad moves the focus
 * to the nearest focusable control that lies in the pressed direction; a d-pad press with nothing
 * focused focuses the first focusable control.
 */
public class UiFocusManagerImpl extends EventHub {
	private final ArrayList<Control> focusables = new ArrayList<>();
	private Control focused;
	private final Point2 tempPoint = new Point2();

	public UiFocusManagerImpl(StageView host) {
		super(host);
	}

	public void updateFocusable(Control control, boolean focusable) {
		if (focusable) {
			if (!focusables.contains(control)) focusables.add(control);
			return;
		}
		focusables.remove(control);
		if (focused == control) setFocusedControl(null);
	}

	/**
	 * The old control loses its focus before the new one gets it; a control that drops its own
	 * focus clears the focus here.
	 */
	public void setFocusedControl(Control control) {
		if (focused == control) return;
		Control old = focused;
		// focused is cleared first, so if old.setFocused(false) calls back here with null, the
		// early return ends that call. Likewise isFocused() is checked, so a control that is
		// already focused is not told again.
		focused = null;
		if (old != null && old.isFocused()) old.setFocused(false);
		focused = control;
		if (control != null && !control.isFocused()) control.setFocused(true);
	}

	public Control getFocusedControl() {
		return focused;
	}

	/**
	 * Drops the focus.
	 */
	public void reset() {
		setFocusedControl(null);
	}

	/**
	 * Returns true when the key moved the focus.
	 */
	public boolean handleKeyEvent(RsKeyEvent e) {
		KeyEvent keyEvent = e.getKeyEvent();
		// Only key-down events move the focus, so a key-up returns false.
		if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) return false;
		int dx = 0, dy = 0;
		switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT: dx = -1; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: dx = 1; break;
			case KeyEvent.KEYCODE_DPAD_UP: dy = -1; break;
			case KeyEvent.KEYCODE_DPAD_DOWN: dy = 1; break;
			default: return false;
		}
		Control next = focused == null ? firstFocusable() : findNext(focused, dx, dy);
		if (next == null) return false;
		setFocusedControl(next);
		e.handled = true;
		return true;
	}

	private Control firstFocusable() {
		for (int i = 0; i < focusables.size(); i++) {
			Control c = focusables.get(i);
			if (c.isWorldVisible()) return c;
		}
		return null;
	}

	/**
	 * The nearest visible focusable control whose center lies in the direction (dx, dy) from the
	 * current one's center; distance across the direction counts twice.
	 */
	private Control findNext(Control from, int dx, int dy) {
		float[] c0 = center(from);
		Control best = null;
		float bestScore = Float.MAX_VALUE;
		for (int i = 0; i < focusables.size(); i++) {
			Control c = focusables.get(i);
			if (c == from || !c.isWorldVisible()) continue;
			float[] c1 = center(c);
			// along is the offset projected on the direction, and across is the offset on the
			// other axis. From (100, 100) pressing right, a control at (200, 100) scores 100 and
			// one at (150, 140) scores 50 + 2 × 40 = 130, so the first wins. Controls with along ≤
			// 0, level with or behind, are skipped, and on equal scores the one registered earlier
			// stays.
			float along = (c1[0] - c0[0]) * dx + (c1[1] - c0[1]) * dy;
			if (along <= 0) continue;
			float across = Math.abs((c1[0] - c0[0]) * dy) + Math.abs((c1[1] - c0[1]) * dx);
			float score = along + 2 * across;
			if (score < bestScore) {
				bestScore = score;
				best = c;
			}
		}
		return best;
	}

	private float[] center(Control c) {
		// The center is copied out of tempPoint because the next call reuses that point.
		tempPoint.setXY(c.getWidth() / 2, c.getHeight() / 2);
		c.localToGlobal(tempPoint, tempPoint);
		return new float[]{tempPoint.getX(), tempPoint.getY()};
	}
}
