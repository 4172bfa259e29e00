/*
 * Makes the church a house with one living hall whose windows share a light, and gives every room
 * fixed evening hours instead of the living-room draw.
 */
package yo.lib.gl.town.landmarks;

import rs.lib.FloatRange;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomLight;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * The church: one hall behind its windows w1 to w3, lit for the evening service.
 */
public class ChurchPart extends SimpleHousePart {
	private static final FloatRange WAKE_RANGE = new FloatRange(17, 17.5f);
	private static final FloatRange SLEEP_RANGE = new FloatRange(20.5f, 21);

	public ChurchPart(String id, float distance) {
		super(id, distance);
	}

	@Override
	protected void doAddRooms() {
		// w1 creates the hall, and w2 and w3 are added to it, so all three windows light together.
		Room hall = myHouse.getRoomFactory().livingClassic("w1");
		myHouse.getRoomFactory().windowClassic(hall, "w2");
		myHouse.getRoomFactory().windowClassic(hall, "w3");
	}

	@Override
	protected void doRandomiseWakeSleep(Room room) {
		// Every room type gets these hours, with no all-night light: on between 17 and 17.5, off
		// between 20.5 and 21.
		RoomLight light = room.light;
		light.timeWake = RandomUtil.randomInRange(WAKE_RANGE);
		light.timeSleep = RandomUtil.randomInRange(SLEEP_RANGE);
		light.noSleep = false;
	}
}
