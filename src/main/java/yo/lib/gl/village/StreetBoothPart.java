/*
 * Renders a booth whose light is shown only when it is dark for a human and a daily schedule,
 * built from the config's sleep and wake times, is in its wake phase. The schedule follows the
 * stage moment from attach and is disposed on detach. Its change events, plus stage light or
 * moment changes, refresh the lighting. A garland child is added at construction when the config
 * asks for one.
 */
package yo.lib.gl.village;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtil;
import rs.lib.time.DailySchedule;
import rs.lib.time.ScheduleEntry;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class StreetBoothPart extends LandscapePart {
	private DailySchedule timeline;
	private EventListener<Event> timeListener;
	private BoothConfig config;
	private GarlandPart garland;
	
	public StreetBoothPart(String name, BoothConfig config) {
		super (name);
		this.config = config;
		timeListener = (e) -> onTimeEvent(e);
		if (config.hasGarland) {
			garland = new GarlandPart("garland_mc");
			this.add(garland);
		}
	}

	@Override
	protected void doAttach() {
		timeline = new DailySchedule(stageModel.moment);
		timeline.onChange.add(timeListener);
		ArrayList<ScheduleEntry> c = new ArrayList<ScheduleEntry>();
		c.add(new ScheduleEntry(config.sleepTime, "sleep"));
		c.add(new ScheduleEntry(config.wakeTime, "wake"));
		// updateLight treats the schedule value "wake" as awake and any other value as asleep.
		timeline.setPoints(c);
		
		refreshColors();
	}

	@Override
	protected void doDetach() {
		timeline.onChange.remove(timeListener);
		timeline.dispose();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all || d.light || (d.momentModelDelta != null && d.momentModelDelta.moment)) {
			refreshColors();
		}
	}
	
	private void onTimeEvent(Event e) {
		updateLight();
	}
	
	@Override
	protected void doPlay(boolean value) {
	}
	
	private void refreshColors() {
		setDistanceColorTransform(getContentContainer().getChildByName("body_mc"), 200);
		updateLight();
	}
	
	private void updateLight() {
		DisplayObject lightMc = getContentContainer().getChildByName("light_mc");
		if (lightMc == null) return;
		boolean isDark = stageModel.light.isDarkForHuman();
		boolean isAwake = Utils.areEqual(timeline.getValue(), "wake");
		boolean isLit = isDark && isAwake;
		// Tower booths add a day-of-week rule: they are lit only when DateUtil.dayOfWeek gives 7
		// or 1 for the local time.
		if ("tower".equals(config.type)) {
			int dow = DateUtil.dayOfWeek(stageModel.moment.getCurrentLocalTime());
			isLit = isLit && (dow == 7 || dow == 1);
		}
		lightMc.setVisible(isLit);
		if (!isLit)
			return;
		
		setDistanceColorTransform(lightMc, 200, "light");
	}

}
