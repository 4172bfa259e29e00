/*
 * A timer toggles the beacon's lamp, and update decides whether that timer runs: only when it is
 * dark and the part plays. When it is light, the lamp is forced off; when it is dark but paused,
 * the lamp is held on, so a paused night scene still shows the beam. The body is recoloured for
 * distance 800 on every update, and the lamp gets the "light" colour only while it is on.
 */
package yo.lib.gl.sea;

import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The lighthouse: in the dark its lamp flashes, one second on and three off.
 */
public class NotificationHost extends LandscapePart {
	private Timer myTimer = new Timer(1000);
	private boolean myIsLampOn = false;
	private EventListener<Event> onTimerTick = (e) -> {
		// The flag is flipped before the delay is chosen, so the delay set is the length of the
		// phase just entered.
		myIsLampOn = !myIsLampOn;
		myTimer.setDelay(myIsLampOn ? 1000 : 3000);
		updateLamp();
	};

	public NotificationHost() {
		super("beacon_mc");
		myDistance = 800;
	}

	@Override
	protected void doAttach() {
		myTimer.getEventDispatcher().add(onTimerTick);
		update();
	}

	@Override
	protected void doDetach() {
		myTimer.stop();
		myTimer.getEventDispatcher().remove(onTimerTick);
	}

	@Override
	protected void doPlay(boolean value) {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) update();
	}

	private void update() {
		if (getDob() == null) return;
		setDistanceColorTransform(getContentContainer().getChildByName("body_mc"), myDistance);
		boolean dark = stageModel.light.isDarkForHuman();
		// The timer runs only when dark and playing, so pausing in the dark stops the flashing.
		myTimer.setRunning(dark && isPlay());
		if (!dark) myIsLampOn = false;
		else if (!isPlay()) myIsLampOn = true;
		updateLamp();
	}

	private void updateLamp() {
		DisplayObject lamp = getContentContainer().getChildByName("light_mc");
		lamp.setVisible(myIsLampOn);
		if (myIsLampOn) setDistanceColorTransform(lamp, myDistance, "light");
	}
}
