/*
 * Builds a school building with a garland, ten classic lit rooms, an attic and a room holding a
 * front door and a side door. Room lights follow a weekday timetable: each room wakes between 8
 * and 8.1 hours and goes dark between 15 and 17 hours. On weekends both times are cleared.
 */
package yo.lib.gl.town.landmarks;

import rs.lib.FloatRange;
import rs.lib.display.Point2;
import rs.lib.util.RandomUtil;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.RoomLight;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class SchoolPart extends SimpleHousePart  {
	private static FloatRange WAKE_RANGE = new FloatRange(8, 8.1f);
	private static FloatRange SLEEP_RANGE = new FloatRange(15, 17);

	public SimpleDoor frontDoor;
	public SimpleDoor sideDoor;
	
	public SchoolPart(String id, float distance) {
		super(id, distance);
		
		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(310);
		garland.setStyle(2);
		garland.period = 5000;
		float glowAlpha = 0.6f;
		garland.setGlowAlpha(glowAlpha);
		add(garland);
	}
	
	@Override
	protected void doAddRooms () {
		// Rooms get window names w1 to w13 and the attic gets w14. Rooms 1 and 8 also get a simple
		// window, and room 7 gets a classic one.
		RoomFactory factory = myHouse.getRoomFactory();
		
		Room room;

		// 1
		room = addLivingRoom("w1");
		room.addChild(new SimpleWindow(room, "w2"));
		
		// 2
		room = addLivingRoom("w3");
		
		// 3
		room = addLivingRoom("w4");
		
		// 4
		room = addLivingRoom("w5");
		
		// 5
		room = addLivingRoom("w6");
		
		// 6
		room = addLivingRoom("w7");
		
		// 7
		room = addLivingRoom("w8");
		factory.windowClassic(room, "w9");
		
		// 8
		room = addLivingRoom("w10");
		room.addChild(new SimpleWindow(room, "w11"));
		
		// 9
		room = addLivingRoom("w12");
		
		// 10
		room = addLivingRoom("w13");
		
		factory.atticClassic("w14");

		// Both doors share this one room, which has no window.
		room = new Room(myHouse, 1);
		frontDoor =  new SimpleDoor(room, "door1");
		frontDoor.openSoundName = "door_open-01";
		frontDoor.closeSoundName = "door_close-03";
		// Entry points are given in vector units and scaled like the rest of the artwork.
		frontDoor.enterScreenPoint = new Point2(798 * getVectorScale(), 1040 * getVectorScale());
		frontDoor.enterRadius = 4;
		frontDoor.getController().setMaxAngle(120);
		frontDoor.getController().setPivotAxis(1);
		room.addChild(frontDoor);
		
		sideDoor =  new SimpleDoor(room, "door2");
		sideDoor.openSoundName = "door_open-02";
		sideDoor.closeSoundName = "door_close-02";
		sideDoor.enterScreenPoint = new Point2(834 * getVectorScale(), 1040 * getVectorScale());
		sideDoor.enterRadius = 4;
		sideDoor.getController().setMaxAngle(120);
		sideDoor.getController().setPivotAxis(2);
		room.addChild(sideDoor);
	}
	
	/**
	 * Every living room is built the same way and gets the same visited light style.
	 */
	private Room addLivingRoom(String windowName) {
		RoomFactory factory = myHouse.getRoomFactory();
		Room r = factory.livingClassic(windowName);
		r.light.setVisitedStyle(0.9f, 1500000);
		return r;
	}
	
	@Override
	protected void doRandomiseWakeSleep (Room room) {
		RoomLight light = room.light;
		if (stageModel.getDay().isWeekend()) {
			// On weekend days both times are set to NaN instead of being drawn from the ranges.
			light.timeWake = Float.NaN;
			light.timeSleep = Float.NaN;
			light.noSleep = false;
		}
		else {
			// The modulo keeps hours within a day. These ranges stay below 24, so values pass
			// through unchanged: a draw of 8.05 stays 8.05, about 8:03.
			light.timeWake = RandomUtil.randomInRange(WAKE_RANGE) % 24;
			light.timeSleep = RandomUtil.randomInRange(SLEEP_RANGE) % 24;
			// About one room in twenty is marked noSleep on a weekday.
			light.noSleep = Math.random() < 0.05f;
		}
	}
}
