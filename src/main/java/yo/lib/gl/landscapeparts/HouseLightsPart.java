/*
 * Shows the house's window lights at night unless the residents are asleep, and switches single
 * windows on and off at random every one to three minutes while the lights are visible. A
 * DailySchedule holds the sleep period and is rebuilt on each day change, because weekend hours
 * differ. Schedule changes and stage-model light changes both reach updateLights. updateLights
 * toggles lights_mc and starts or stops lightTimer through updateLightTimer. The timer callback
 * re-randomizes the windows and picks a new delay. The part also owns a chimney SmokePart.
 */
package yo.lib.gl.landscapeparts;

import java.util.ArrayList;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.time.DailySchedule;
import rs.lib.time.DayChangeMonitor;
import rs.lib.time.Moment;
import rs.lib.time.ScheduleEntry;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class HouseLightsPart extends LandscapePart {
	/**
	 * This is the distance used for this part's color transforms. TownLandscape reuses it as the
	 * color and parallax distance for neighbouring scenery, and SmokePart uses it for its colors.
	 */
	public static float colorDistance = 700;
	/**
	 * These are window numbers that name window{n}_mc clips. randomizeWindows walks every group
	 * and flips a separate coin for each window.
	 */
	private static final int[][] windowGroups = new int[][]{{1}, {2}, {6}, {3, 4, 5}};
	private SmokePart smokePart;
	private Timer lightTimer;
	private DayChangeMonitor momentTimer;
	private DailySchedule schedule;

	public HouseLightsPart (String name) {
		super(name);
	}

	@Override
	protected void doStart () {
		Moment moment = stageModel.momentModel.moment;
		schedule = new DailySchedule(moment);
		momentTimer = new DayChangeMonitor(moment);
		lightTimer = new Timer(1000, 1);
		lightTimer.getEventDispatcher().add(windowsCallback);
		
		smokePart = new SmokePart();
		add(smokePart);
	}

	@Override
	protected void doDispose () {
		// schedule is set only in doStart, so a part that never started skips this teardown.
		if (schedule == null) return;
		schedule.dispose();
		momentTimer.dispose();
		lightTimer.getEventDispatcher().remove(windowsCallback);
		lightTimer = null;
	}

	@Override
	protected void doAttach() {
		// The sleep points must exist before refreshBody runs, because its updateLights reads the
		// schedule value.
		updateSleepSchedule();
		schedule.onChange.add(lightCallback);
		momentTimer.onChange.add(scheduleCallback);

		refreshBody();
		randomizeWindows();
		scheduleWindowTimer();
	}
	
	@Override
	protected void doDetach() {
		schedule.onChange.remove(lightCallback);
		lightTimer.stop();
		momentTimer.onChange.remove(scheduleCallback);
	}
	
	@Override
	protected void doPlay(boolean play) {
		updateLightTimer();
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all) {
			randomizeWindows();
			refreshBody();
		}
		else if (delta.light) {
			applyBodyColor();
		}
	}
	
	private void refreshBody () {
		applyBodyColor();
	}

	private void applyBodyColor () {
		String colorScheme = EraserHost.getColorScheme(stageModel);
		setDistanceColorTransform(DisplayUtil.INSTANCE.findChild(getContentContainer(), "body_mc"), colorDistance, colorScheme);
		updateLights();
	}
	
	private EventListener<Event> lightCallback = (event) -> {
		updateLights();
	};

	private void updateLights () {
		boolean isDark = stageModel.light.isDarkForHuman();
		DailySchedule sleepSchedule = schedule;
		DisplayObjectContainer contentContainer = (DisplayObjectContainer)getDob();
		DisplayObjectContainer lightsContainer = (DisplayObjectContainer)contentContainer.getChildByName("lights_mc");
		// Lights show only when it is dark and the schedule value is not "sleep". For example, on
		// a dark weekday night 23:00 gives lights on and 23:45 gives lights off.
		boolean isOn = isDark && !Utils.areEqual(sleepSchedule.getValue(), "sleep");
		if (isOn != lightsContainer.isVisible()) {
			lightsContainer.setVisible(isOn);
		}

		// Hidden lights need no window changes, so the timer stops and the per-light color pass is
		// skipped.
		if (!isOn) {
			lightTimer.stop();
			return;
		}
		
		updateLightTimer();

		int count = lightsContainer.getChildren().size();
		for (int i = 0; i < count; i++) {
			setDistanceColorTransform(lightsContainer.getChildAt(i), colorDistance, "light");
		}
	}
	
	private EventListener<Event> windowsCallback = (event) -> {
		randomizeWindows();
		scheduleWindowTimer();
	};
	
	private void randomizeWindows () {
		DisplayObjectContainer contentContainer = (DisplayObjectContainer)getDob();
		DisplayObjectContainer lightsContainer = (DisplayObjectContainer)contentContainer.getChildByName("lights_mc");
		for (int i = 0; i < windowGroups.length; i++) {
			int[] group = windowGroups[i];
			for (int j = 0; j < group.length; j++) {
				int windowIndex = group[j];
				boolean on = Math.random() < 0.5;
				lightsContainer.getChildByName("window" + windowIndex + "_mc").setVisible(on);
			}
		}
	}
	
	private void scheduleWindowTimer() {
		// 1-3 minutes
		long delay = (long)(60 + Math.random()*2*60)*1000;
		lightTimer.setDelay(delay);
		// Cancelling and then going through updateLightTimer makes the new delay count from now,
		// and the timer runs only if the lights are visible.
		lightTimer.cancel();
		updateLightTimer();
	}
	
	private void updateLightTimer() {
		DisplayObjectContainer contentContainer = (DisplayObjectContainer)getDob();
		boolean play = isPlay();
		DisplayObjectContainer lightsContainer = (DisplayObjectContainer)contentContainer.getChildByName("lights_mc");
		// Without a lights_mc child, play depends on isPlay alone.
		if (lightsContainer != null) {
			play = play && lightsContainer.isVisible();
		}
		if (play) {
			lightTimer.start();
		}
		else {
			lightTimer.stop();
		}
	}
	
	private void updateSleepSchedule () {
		float sleepStart;
		float sleepCEnd;

		// Weekend sleep runs from 2:00 to 10:00 and weekday sleep from 23:30 to 7:00. The
		// empty-string entry marks the awake span.
		if (stageModel.momentModel.day.isWeekend()) {
			sleepStart = 2;
			sleepCEnd = 10;
		}
		else {
			sleepStart = 23.5f;
			sleepCEnd = 7f;
		}

		ArrayList<ScheduleEntry> points = new ArrayList<ScheduleEntry>();
		points.add(new ScheduleEntry(sleepStart, "sleep"));
		points.add(new ScheduleEntry(sleepCEnd, ""));
		schedule.setPoints(points);
	}

	/**
	 * A day change can cross between weekday and weekend, so the sleep points are rebuilt.
	 */
	private EventListener<Event> scheduleCallback = (event) -> {
		updateSleepSchedule();
	};
}
