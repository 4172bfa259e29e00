/*
 * Runs the house's chimney smoke, which puffs only during fixed daily periods. Its behaviour and
 * color follow wind, temperature, season and light from the stage model. Schedule changes reach
 * updatePlay through scheduleCallback, and weather changes reach it through refreshWeather.
 * updatePlay fades the Smoke in or out only when its play state must change.
 */
package yo.lib.gl.landscapeparts;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.TextureRegion;
import rs.lib.time.DailySchedule;
import rs.lib.time.ScheduleEntry;
import rs.lib.util.Utils;
import rs.lib.util3.DebugFlags;

import yo.lib.gl.effects.smoke.Smoke;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class SmokePart extends LandscapePart {
	/**
	 * Debug builds keep the smoke on regardless of the schedule.
	 */
	private static boolean alwaysOn = DebugFlags.debug;
	private Smoke smoke;
	private DailySchedule schedule;

	public SmokePart() {
		super("smoke");
	}

	@Override
	protected void doStart () {
		schedule = new DailySchedule();
		// Smoke is on from 7:00 to 10:00, from 14:00 to about 16:05 and from 19:00 to 20:00, and
		// off otherwise.
		schedule.setPoints(new ArrayList<ScheduleEntry>(Arrays.asList(
			new ScheduleEntry(7, "on"),
			new ScheduleEntry(10, "off"),
			new ScheduleEntry(14, "on"),
			new ScheduleEntry(16.083f, "off"),
			new ScheduleEntry(19, "on"),
			new ScheduleEntry(20, "off"))));

		schedule.setMoment(stageModel.momentModel.moment);

		float scale = getVectorScale();

		TextureRegion[] puffTextures = new TextureRegion[]{getYoStage().getTextureController().landscapeShareTask.getSpriteTree().getTexture("Puff2")};
		Smoke smoke = new Smoke();
		smoke.setPuffTextures(puffTextures);
		// The offset of 153 vector units is multiplied by the vector scale, like the smoke's own
		// size.
		smoke.setX(153 * scale);
		smoke.setY(0);
		smoke.setScaleX(scale);
		smoke.setScaleY(scale);

		this.smoke = smoke;
	}
	
	@Override
	protected void doDispose() {
		if (schedule != null) {
			schedule.dispose();
			schedule = null;
		}
		if (smoke != null) {
			smoke.dispose();
			smoke = null;
		}
	}
	
	private void onMomentChanged (Event event) {
		updatePlay();
	}

	@Override
	protected void doAttach() {
		getContentContainer().addChild(smoke);
		schedule.onChange.add(scheduleCallback);
		refreshWeather();
		smoke.setPlay(isPlay());
	}
	
	@Override
	protected void doDetach() {
		getContentContainer().removeChild(smoke);
		schedule.onChange.remove(scheduleCallback);
	}
	
	@Override
	protected void doPlay(boolean play) {
		smoke.setPlay(play);
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all || delta.weather) {
			refreshWeather();
		}
		else if (delta.light) {
			applySeasonColorTransform();
		}
	}
	
	private void onScheduleChanged (Event event) {
		updatePlay();
	}

	private void refreshWeather () {
		float windSpeed = stageModel.getWindSpeed2d();
		// Missing wind reads as calm and a missing temperature as 10 degrees, so the smoke gets a
		// number either way.
		if (Float.isNaN(windSpeed)) windSpeed = 0;

		float temperature = stageModel.getWeather().temperature.getValue();
		if (Float.isNaN(temperature)) temperature = 10;
		
		if (DebugFlags.debug) temperature = 5;
		
		smoke.setTemperature(temperature);
		applySeasonColorTransform();

		boolean windChanged = smoke.getWindSpeed() != windSpeed;
		if (windChanged) smoke.setWindSpeed(windSpeed);
		
		// When the wind changes while smoke is on, clearPuffs drops the puffs emitted under the
		// old wind before saturate runs.
		if (isOn() && windChanged) {
			smoke.clearPuffs();
			smoke.saturate();
		}
		
		updatePlay();
	}
	
	private void applySeasonColorTransform () {
		String seasonId = stageModel.getDay().getSeasonId();
		boolean winter = seasonId == SeasonMap.SEASON_WINTER;
		// Winter uses the snow color scheme and other seasons use ground, both at
		// HouseLightsPart.colorDistance.
		String colorScheme = winter ? "snow" : "ground";
		float[] colorTransform = smoke.requestColorTransform();
		stageModel.findColorTransform(colorTransform, HouseLightsPart.colorDistance, colorScheme);
		smoke.applyColorTransform();
	}

	private void updatePlay () {
		boolean on = isOn();
		// Returning when the state already matches avoids restarting a smooth start or stop on
		// every update.
		if (smoke.isPlay() == on) return;
		
		if (on) {
			smoke.smoothPlay();
		}
		else {
			smoke.smoothStop();
		}
	}
	
	private boolean isOn () {
		return Utils.areEqual(schedule.getValue(), "on") || alwaysOn;
	}

	private EventListener<Event> momentCallback = (event) -> {
		onMomentChanged(event);
	};
	
	private EventListener<Event> scheduleCallback = (event) -> {
		onScheduleChanged(event);
	};
}
