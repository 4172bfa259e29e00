/*
 * Switches between a compact temperature indicator and the full inspector inside one pressable
 * container. Touches turn into onAction taps. The owner then either calls setOpen, or wraps an
 * animated change in startManualMorph, setMorphingPhase and finishManualMorph. Every state change
 * goes through applyPhase for visibility and alpha, and doContentLayout turns the same phase into
 * the container height.
 */
package yo.lib.gl.ui.inspector;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.HighlightSkin;
import rs.lib.gl.control.SkinnedContainer;
import rs.lib.signal.Signal;
import rs.lib.texture.RsMotionEvent;

import yo.lib.gl.ui.TemperatureIndicator;

/**
 * Folds the inspector: closed it shows the temperature indicator, open the full inspector over
 * the skin. A tap asks to fold or unfold (onAction); the owner opens and closes it, at once or by
 * driving a morph phase from 0 (closed) to 1 (open), during which the two views cross-fade and the
 * height moves between theirs.
 */
public class InspectorFolder extends SkinnedContainer {
	/**
	 * The background of the open inspector, set by the theme.
	 */
	public HighlightSkin skin;
	/**
	 * Dispatched with no data on each completed tap; the folder never opens or closes itself.
	 */
	public Signal<Event> onAction = new Signal<>();

	private final Inspector myFullView;
	private final TemperatureIndicator myIndicator;
	private boolean myIsOpen = false;
	/**
	 * While this is set, setOpen records the target state but leaves the phase to
	 * setMorphingPhase.
	 */
	private boolean myIsMorphing = false;
	private float myPhase = 0;
	private int myStageHorizontalMargin = 0;

	private final EventListener<Event> onMotion = e -> {
		RsMotionEvent event = (RsMotionEvent) e;
		if (event.isDown()) {
			setPressed(true);
		} else if (event.isMove()) {
			// During a move, the skin shows pressed only while the finger stays over the folder.
			if (skin != null) skin.setPressed(myIsPressed && isHit());
		} else if (event.isUp()) {
			// The tap is decided before the press is released. It counts only if the press began
			// here, the finger is still over the folder and the gesture was not cancelled.
			boolean tap = myIsPressed && isHit() && !event.isCancel();
			setPressed(false);
			if (tap) onAction.dispatch(null);
		}
	};

	public InspectorFolder(Inspector fullView, TemperatureIndicator indicator) {
		super(null);
		name = "inspectorFolder";
		myFullView = fullView;
		myIndicator = indicator;
		setInteractive(true);
		addChild(indicator);
		addChild(fullView);
		// The phase is 0 here, so the folder starts closed: indicator shown, inspector hidden.
		applyPhase();
	}

	@Override
	protected void doInit() {
		// The theme sets skin after construction, so it is handed to the container only here.
		if (skin != null) setDefaultSkin(skin);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		getOnMotion().add(onMotion);
	}

	@Override
	protected void doStageRemoved() {
		getOnMotion().remove(onMotion);
		super.doStageRemoved();
	}

	@Override
	public void setPressed(boolean value) {
		super.setPressed(value);
		if (skin != null) skin.setPressed(value);
	}

	public void cancelPress() {
		setPressed(false);
	}

	public boolean isOpen() {
		return myIsOpen;
	}

	public void setOpen(boolean value) {
		myIsOpen = value;
		// Outside a morph, the phase jumps straight to 1 or 0.
		if (!myIsMorphing) myPhase = value ? 1 : 0;
		applyPhase();
		invalidate();
	}

	public void startManualMorph(boolean open) {
		myIsMorphing = true;
		// The phase starts on the side being left: opening starts from 0, closing from 1.
		myPhase = open ? 0 : 1;
		applyPhase();
		invalidate();
	}

	public void setMorphingPhase(float phase) {
		myPhase = phase;
		applyPhase();
		invalidate();
	}

	public void finishManualMorph() {
		myIsMorphing = false;
		// The phase snaps to the stored open state, so the owner's setOpen decides where the morph
		// ends, not the last phase it gave.
		myPhase = myIsOpen ? 1 : 0;
		applyPhase();
		invalidate();
	}

	/**
	 * After the screen turned the views are laid out anew.
	 */
	public void wasRotated() {
		myFullView.invalidateAll();
		myIndicator.invalidateAll();
		invalidateAll();
	}

	public void setStageHorizontalMargin(int value) {
		if (myStageHorizontalMargin == value) return;
		myStageHorizontalMargin = value;
		invalidate();
	}

	public Inspector getFullView() {
		return myFullView;
	}

	/**
	 * The view the folder shows: the inspector while open, the indicator while closed.
	 */
	public Control getView() {
		return myIsOpen ? myFullView : myIndicator;
	}

	private void applyPhase() {
		// The two views cross-fade with alphas that sum to 1. Each view is hidden at the end where
		// its alpha is 0, and the skin shows only while some of the inspector does.
		myIndicator.setVisible(myPhase < 1);
		myIndicator.setAlpha(1 - myPhase);
		myFullView.setVisible(myPhase > 0);
		myFullView.setAlpha(myPhase);
		if (skin != null) skin.setVisible(myPhase > 0);
	}

	/**
	 * The inspector spans the width between the stage margins; the indicator keeps its own size
	 * at the left margin. The folder is as high as the indicator closed and as the inspector open.
	 */
	@Override
	protected void doContentLayout() {
		float w = getWidth();
		myIndicator.validate();
		myIndicator.setX(myStageHorizontalMargin);
		myIndicator.setY(0);
		// For example, width 400 with margin 16 gives the inspector width 368 at x 16.
		myFullView.setWidth(w - 2 * myStageHorizontalMargin);
		myFullView.validate();
		myFullView.setX(myStageHorizontalMargin);
		myFullView.setY(0);
		float closedHeight = myIndicator.getHeight();
		float openHeight = myFullView.getHeight();
		// Height is interpolated by the phase: with the indicator 40 high, the inspector 200 and
		// phase 0.5, the height is 40 + 160 * 0.5 = 120.
		setSizeInternal(w, closedHeight + (openHeight - closedHeight) * myPhase, false);
		paddingLeft = -myStageHorizontalMargin;
		paddingRight = -myStageHorizontalMargin;
	}
}
