/*
 * Extends the simple house with four office rooms, a weekday-only lighting schedule and a tower
 * clock. Rooms w1 to w4 are created in doAddRooms. doRandomiseWakeSleep gives each room random
 * times drawn from the wake and sleep ranges on weekdays, and NaN times on weekends. The clock is
 * set once on attach, then again on every stage ticker tick until detach.
 */
package yo.lib.gl.scenes.town.hall;

import rs.lib.FloatRange;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomLight;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * The town hall: its offices behind windows w1 to w4 are lit on working days from about 8 to
 * 18, and the hands of its tower clock show the local time of the stage.
 */
public class TownHallPart extends SimpleHousePart {
	private static final float DISTANCE = 320;
	private static final FloatRange WAKE_RANGE = new FloatRange(7.5f, 8.5f);
	private static final FloatRange SLEEP_RANGE = new FloatRange(17.5f, 19);

	private final EventListener<Event> onTick = (event) -> updateClock();

	public TownHallPart(String id) {
		super(id, DISTANCE);
	}

	@Override
	protected void doAddRooms() {
		for (int i = 1; i <= 4; i++) {
			myHouse.getRoomFactory().livingClassic("w" + i);
		}
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		updateClock();
		// The tick listener is added only after the first updateClock, and doDetach removes it
		// before the base detach runs.
		stageModel.ticker.onTick.add(onTick);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(onTick);
		super.doDetach();
	}

	@Override
	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		if (stageModel.getDay().isWeekend()) {
			light.timeWake = Float.NaN;
			light.timeSleep = Float.NaN;
		} else {
			light.timeWake = RandomUtil.randomInRange(WAKE_RANGE);
			light.timeSleep = RandomUtil.randomInRange(SLEEP_RANGE);
		}
		// noSleep is reset on both branches, so an earlier value is overwritten on every
		// randomisation.
		light.noSleep = false;
	}

	/**
	 * The hour hand turns once in 12 hours, the minute hand once an hour; 0 points up.
	 */
	private void updateClock() {
		DisplayObjectContainer clock = (DisplayObjectContainer) getContentContainer().getChildByName("clock");
		if (clock == null) return;
		float hour = stageModel.momentModel.moment.getLocalRealHour();
		DisplayObject hourHand = clock.getChildByName("hour_hand");
		// Example: at 15.5 hours, 15.5 % 12 = 3.5, and 3.5 / 12 of a full turn is about 1.83
		// radians; the minute hand takes 0.5 of a turn, which is pi radians.
		if (hourHand != null) hourHand.setRotation((float) ((hour % 12) / 12 * Math.PI * 2));
		DisplayObject minuteHand = clock.getChildByName("minute_hand");
		if (minuteHand != null) minuteHand.setRotation((float) ((hour % 1) * Math.PI * 2));
	}
}
