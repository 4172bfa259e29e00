/*
 * Drives one garland from three inputs: the New Year monitor's flag, the stage light and the play
 * state. update() sets visibility, runs the frame timer only while the lights animate (playing,
 * glowing, style other than 1) and recolours the garland. Each timer frame adds 50 ms to myTimeMs
 * and redraws the bulb alphas from it.
 */
package yo.lib.gl.stage.landscape.parts.garland;

import java.util.ArrayList;

import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A New Year garland: its symbol shows only while the stage's New Year monitor shows garlands. In
 * the dark its bulbs (the children of the symbol, or the symbol itself) glow up to the glow alpha:
 * steadily in style 1, as a running light over period ms in style 2, all blinking together with
 * that period in any other style.
 */
public class GarlandPart extends LandscapePart {
	private static final long FRAME_MS = 50;
	/**
	 * Milliseconds of one cycle of the lights.
	 */
	public long period = 2000;
	private int myStyle = 1;
	private float myGlowAlpha = 1;
	private long myTimeMs = 0;
	/**
	 * A repeating one-frame timer. Animation time is counted in frames rather than by the clock,
	 * so a stopped timer also freezes the lights.
	 */
	private Timer myTimer = new Timer(FRAME_MS);
	private EventListener<Event> onGarlandsVisibleChange = (e) -> update();
	private EventListener<Event> onTimer = (e) -> {
		myTimeMs += FRAME_MS;
		updateBulbs();
	};

	public GarlandPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
		myTimer.getEventDispatcher().add(onTimer);
		update();
	}

	@Override
	protected void doDetach() {
		myTimer.stop();
		myTimer.getEventDispatcher().remove(onTimer);
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
	}

	@Override
	protected void doPlay(boolean value) {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day || delta.light) update();
	}

	public void setStyle(int value) {
		myStyle = value;
		// Before attach only the field changes; doAttach() applies it later.
		if (myIsAttached) update();
	}

	public void setGlowAlpha(float value) {
		myGlowAlpha = value;
		if (myIsAttached) update();
	}

	private boolean isGlowing() {
		return stageModel.newYearMonitor.toShowGarlands() && stageModel.light.isDarkForHuman();
	}

	private void update() {
		DisplayObject dob = getDob();
		// Without a dob there is nothing to show or animate.
		if (dob == null) return;
		boolean visible = stageModel.newYearMonitor.toShowGarlands();
		dob.setVisible(visible);
		myTimer.setRunning(isPlay() && isGlowing() && myStyle != 1);
		if (!visible) return;
		// A glowing garland takes the light colour; an unlit one takes the ground's.
		setDistanceColorTransform(dob, myDistance, isGlowing() ? "light" : "ground");
		updateBulbs();
	}

	private void updateBulbs() {
		ArrayList<DisplayObject> bulbs = new ArrayList<DisplayObject>();
		DisplayObject dob = getDob();
		if (dob instanceof DisplayObjectContainer && ((DisplayObjectContainer) dob).getChildren().size() != 0) {
			bulbs.addAll(((DisplayObjectContainer) dob).getChildren());
		} else {
			bulbs.add(dob);
		}
		boolean glowing = isGlowing();
		int n = bulbs.size();
		for (int i = 0; i < n; i++) {
			float alpha = 1;
			if (glowing) {
				// In style 2 each bulb lags by its index's share of the period. With 4 bulbs, bulb
				// 1 peaks a quarter period after bulb 0.
				float phase = myStyle == 2 ? i / (float) n : 0;
				// The wave runs from 0 to 1 as a cosine of elapsed time over the period. At
				// myTimeMs 500 of a 2000 period it is 0.5 for bulb 0.
				float wave = myStyle == 1 ? 1 : (float) (0.5 + 0.5 * Math.cos(2 * Math.PI * (myTimeMs / (float) period - phase)));
				alpha = myGlowAlpha * wave;
			}
			bulbs.get(i).setAlpha(alpha);
		}
	}
}
