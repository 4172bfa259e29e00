/*
 * Keeps a weather- and daylight-dependent number of yachts on the sea. A daily schedule switches
 * between "wake" from the sunrise hour and "sleep" from the hour after sunset; yachts sail only in
 * "wake" with a non-zero target count from temperature and thunderstorms. On attach or when those
 * inputs change, all yachts are cleared and the target count placed mid-channel; a timer then adds
 * yachts from the edges while fewer children exist than the target, and each finished yacht is
 * disposed and replaced while below the target. doStart must run before attach because it creates
 * the schedule.
 */
package yo.lib.gl.sea;

import java.util.ArrayList;

import rs.lib.astro.SunRiseSetTime;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.time.DateUtil;
import rs.lib.time.DailySchedule;
import rs.lib.time.ScheduleEntry;
import rs.lib.util.FloatFormat;
import rs.lib.util.Utils;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.MomentWeather;

public class YachtSpawnerPart extends LandscapePart {

	private DailySchedule dayPeriods;

	private EventListener<Event> spawnListener = (e) -> onTimerSpawn(e);
	private EventListener<Event> refreshListener = (e) -> onTimerRefresh(e);

	private boolean hasWake = false;
	private int yachtCount = 0;

	private Timer spawnTimer = new Timer(1000, 1);

	
	public YachtSpawnerPart () {
	}
	
	@Override
	protected void doStart () {
		dayPeriods = new DailySchedule(stageModel.moment);
	}
	
	@Override
	protected void doDispose() {
		if (dayPeriods != null) dayPeriods.dispose();
	}

	@Override
	protected void doAttach () {

		updateDayPeriods();
		// The count is set before isWakeWeather, which reads it.
		yachtCount = getYachtCount();
		hasWake = isWakeWeather();

		if (hasWake) {
			spawnInitialYachts();
		}

		dayPeriods.onChange.add(refreshListener);

		spawnTimer.getEventDispatcher().add(spawnListener);
		scheduleTimer();
	}

	@Override
	protected void doDetach () {
		removeAll();
		dayPeriods.onChange.remove(refreshListener);
		spawnTimer.getEventDispatcher().remove(spawnListener);
		spawnTimer.stop();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			updateDayPeriods();
			refresh();
		}
	}

	private void refresh () {
		
		boolean dirty = false;
		
		boolean w = isWakeWeather();
		if (hasWake != w) {
			hasWake = w;
			dirty = true;
		}
		
		int yc = getYachtCount();
		if (yachtCount != yc) {
			yachtCount = yc;
			dirty = true;
		}
		
		// Nothing is rebuilt when neither the wake state nor the count changed, so unrelated day
		// updates keep the yachts sailing.
		if (!dirty) return;

		removeAll();
		if (hasWake) spawnInitialYachts();
		scheduleTimer ();
	}

	private boolean isWakeWeather () {
		return Utils.areEqual(dayPeriods.getValue(), "wake") && yachtCount != 0;
	}

	private void onTimerSpawn (Event e) {
		YachtPart yp = addRandomYacht();
		if (yp != null) yp.respawn();
		scheduleTimer ();
	}

	private void scheduleTimer () {
		
		// Spawning needs play, wake time and fewer child yachts than the target.
		boolean shouldSpawn = isPlay() && hasWake && yachtCount > myChildren.size();
		
		spawnTimer.stop();
		if (!shouldSpawn) return;

		float scale = getVectorScale();
		// Seconds for a yacht to cross the channel. Example: wind factor 5 at scale 1 gives 50 / 5
		// = 10 s; with 3 yachts the interval is 3333 ms.
		float transitSec  = 1/Math.abs(getWindFactor() * scale) * 50;
		long timerInterval = (long)(transitSec * 1000 / yachtCount);

		spawnTimer.setDelay(timerInterval);
		spawnTimer.cancel();
		spawnTimer.start();
	}

	private int getYachtCount () {
		
		MomentWeather e = stageModel.getWeather();

		float t = e.temperature.getValue();
		// Unknown temperature is treated as 10 degrees.
		if (Float.isNaN(t)) t = 10;

		if (t <= 0) return 0;
		
		float minT = 1;
		float maxT = 30;

		int yc = 0;
		// 1 degree maps to 1 yacht and 30 degrees to 7, rounded to the nearest whole yacht.
		yc = Math.round(FloatFormat.mapRange(t, minT, maxT, 1, 7));
		if (e.sky.thunderstorm.have()) yc = 0;

		return yc;
	}

	private void updateDayPeriods () {
		SunRiseSetTime svc = stageModel.getDay().getSunRiseSetTime();
		long sunriseTime = svc.getSunrise();
		long sunsetTime = svc.getSunset();
		
		ArrayList<ScheduleEntry> dayPeriods = new ArrayList<ScheduleEntry>();
		// A zero sunrise or sunset leaves the schedule with no points.
		if (sunriseTime != 0 && sunsetTime != 0) {
			// Example: sunset at 20:xx makes "sleep" start at hour 21.
			dayPeriods.add(new ScheduleEntry(DateUtil.hoursOfDay(sunsetTime) + 1, "sleep"));
			dayPeriods.add(new ScheduleEntry(DateUtil.hoursOfDay(sunriseTime), "wake"));
		}
		this.dayPeriods.setPoints(dayPeriods);
	}

	protected void doPlay (boolean value) {
		scheduleTimer();
	}

	private void onTimerRefresh (Event e) {
		refresh();
	}
	
	/**
	 * Called from YachtPart when its sail script finishes uncancelled.
	 */
	void onYachtFinished(YachtPart yacht) {
		yacht.dispose();
		if (yachtCount > myChildren.size()) {
			YachtPart yp = addRandomYacht();
			if (yp != null) yp.respawn();
		}
	}
	
	private YachtPart addRandomYacht() {
		return addYacht(-1);
	}
	
	private YachtPart addYacht(int channel) {
		if (channel == -1) channel = randomChannel();

		YachtPart yp = new YachtPart(channel);
		add(yp);

		// A yacht whose shape could not be built is removed and null returned, so every caller
		// checks for null.
		if (yp.getDob() == null) {
			remove(yp);
			return null;
		}
		
		return yp;
	}

	private void spawnInitialYachts () {

		for(int i = 0, l  = yachtCount; i < l; i++) {
			YachtPart yp = addRandomYacht();
			if (yp != null) yp.startSail(true);
		}
	}

	private int randomChannel() {
		// Math.random is uniform in [0, 1): channel 2 gets 20% of yachts, channel 1 40%, channel 0
		// 40%.
		float r = (float)Math.random();
		if (r < 0.2f) {
			return 2;
		} else if (r < 0.6f) {
			return 1;
		}
		return 0;
	}

	protected boolean doSpecialEvent(String param) {
		if (Utils.areEqual(param, "q")) {
			// A "q" event adds one yacht from an edge regardless of the target count.
			YachtPart yp = addYacht(-1);
			if (yp != null) yp.respawn();
			return true;
		}
		return false;
	}

	float getWindFactor () {
		float windSpeed = stageModel.getWindSpeed2d();
		float absWindSpeed = (float)Math.abs(windSpeed);
		float minWindSpeed = 4f;
		// Speeds under 4 in magnitude are raised to 4 keeping the sign; exactly 0 becomes -4.
		if (absWindSpeed < minWindSpeed) {
			windSpeed = (windSpeed > 0) ? minWindSpeed : -minWindSpeed;
		}
		float k = 0.05f;
		// Squared speed with sign kept: wind 10 gives 5, wind 2 gives 0.8, and the factor is never
		// 0, so the divide in scheduleTimer stays finite at scale 1.
		float windFactor = (windSpeed * Math.abs(windSpeed)) * k;
		
		return windFactor;
	}
	
	public SeaLandscapePart getSeaPart () {
		// Requires this part to be a child of SeaLandscapePart, as that class's constructor
		// arranges.
		return (SeaLandscapePart)myParent;
	}
}
