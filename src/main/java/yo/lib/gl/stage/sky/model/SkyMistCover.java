/*
 * Caches the mist gradient for SkyModel. It listens to the stage model, and on weather or air
 * changes it marks itself invalid and tells the sky model through invalidateMist. The next
 * getAlphaGradient rebuilds the gradient lazily. dispose detaches the listener from the stage
 * model.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.color.spec.ColorFill;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;

import yo.lib.gl.stage.model.AirModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The air seen against the sky: thin overhead, where the sky is TOP_DISTANCE away, and thick at
 * the horizon, HORIZON_DISTANCE away. Its gradient holds the air colour with the air's alpha at
 * each stop, null while the air is clear.
 */
public class SkyMistCover {
	private static final float MIN_VISIBLE_ALPHA = 0.01f;
	private final SkyModel mySkyModel;
	private ArrayList<ColorFill> myAlphaGradient;
	private boolean myIsValid = false;

	private final EventListener<Event> onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((SignalEvent) event).data;
			if (delta.all || delta.weather || delta.air) invalidate();
		}
	};

	public SkyMistCover(SkyModel skyModel) {
		mySkyModel = skyModel;
		skyModel.stageModel.onChange.add(onStageModelChange);
	}

	public void dispose() {
		mySkyModel.stageModel.onChange.remove(onStageModelChange);
	}

	public void invalidate() {
		// Only a valid cache reports, so the sky model hears once per change until the gradient is
		// read again. Before the first read, nothing is reported.
		if (!myIsValid) return;
		myIsValid = false;
		mySkyModel.invalidateMist();
	}

	public ArrayList<ColorFill> getAlphaGradient() {
		if (myIsValid) return myAlphaGradient;
		myIsValid = true;
		AirModel air = mySkyModel.stageModel.air;
		float top = air.distanceAirAlpha(SkyModel.TOP_DISTANCE);
		float horizon = air.distanceAirAlpha(SkyModel.HORIZON_DISTANCE);
		// Below 1% at the horizon the result is null, and that null is cached as valid like a
		// gradient.
		if (horizon < MIN_VISIBLE_ALPHA) {
			myAlphaGradient = null;
			return null;
		}
		// The middle stop lies half way in distance between the top and the horizon.
		float middle = air.distanceAirAlpha((SkyModel.TOP_DISTANCE + SkyModel.HORIZON_DISTANCE) / 2);
		ArrayList<ColorFill> gradient = new ArrayList<ColorFill>();
		// Alpha is in percent, so an air alpha of 0.35 becomes 35. The ratios 0, 170 and 255 match
		// the sky gradient's stops.
		gradient.add(new ColorFill(air.mistColor, 0, top * 100));
		gradient.add(new ColorFill(air.mistColor, 170, middle * 100));
		gradient.add(new ColorFill(air.mistColor, 255, horizon * 100));
		myAlphaGradient = gradient;
		return gradient;
	}
}
