/*
 * Ties a sky layer's life on the stage to the sky model. Adding the box to the stage turns its
 * content visible, which subscribes to the model's onChange and starts content play if the box
 * already plays. Removal and disposal undo these steps in reverse order. Subclasses fill the empty
 * hooks doContentVisible, doSkyChange and doValidate; doLayout forwards to doValidate, so an
 * invalidate() in a subclass ends in a fresh doValidate.
 */
package yo.lib.gl.stage.sky;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.actor.Actor;
import rs.lib.signal.SignalEvent;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * One layer of a sky (sun, clouds, planes ...), as large as the sky. Its content is visible while
 * the box is on the stage; then it follows the sky model's changes, and it plays while both the
 * content is visible and the box plays.
 */
public class SkyPartBox extends Actor {
	protected final Sky mySky;
	private boolean myIsContentVisible = false;

	private final EventListener<Event> onSkyChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			doSkyChange((SignalEvent) event);
		}
	};

	public SkyPartBox(Sky sky) {
		mySky = sky;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		setContentVisible(true);
	}

	@Override
	protected void doStageRemoved() {
		setContentVisible(false);
		super.doStageRemoved();
	}

	@Override
	protected void doDispose() {
		setContentVisible(false);
		super.doDispose();
	}

	private void setContentVisible(boolean value) {
		// A repeated call with the same value returns here, so onSkyChange is never added to
		// onChange twice and is removed only once.
		if (myIsContentVisible == value) return;
		myIsContentVisible = value;
		if (value) {
			getSkyModel().onChange.add(onSkyChange);
			doContentVisible(true);
			if (isPlay()) doContentPlay(true);
			return;
		}
		getSkyModel().onChange.remove(onSkyChange);
		// Play is stopped before the content is hidden, the mirror of the show order above, so
		// subclasses never keep hidden content playing.
		if (isPlay()) doContentPlay(false);
		doContentVisible(false);
	}

	public boolean isContentVisible() {
		return myIsContentVisible;
	}

	@Override
	public void setPlay(boolean value) {
		// The base setPlay is not called. Content play follows the flag only while content is
		// visible, and setContentVisible starts or stops it later.
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (myIsContentVisible) doContentPlay(value);
	}

	@Override
	protected void doLayout() {
		doValidate();
	}

	protected void doValidate() {
	}

	protected void doContentVisible(boolean visible) {
	}

	protected void doSkyChange(SignalEvent event) {
	}

	public SkyModel getSkyModel() {
		return mySky.getModel();
	}

	public YoStageModel getStageModel() {
		return mySky.getModel().stageModel;
	}
}
