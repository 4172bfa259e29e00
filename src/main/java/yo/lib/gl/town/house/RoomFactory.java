/*
 * Creates rooms of one house and gives each its window element; the rooms add themselves to the
 * house.
 */
package yo.lib.gl.town.house;

import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * Builds the usual rooms of a house from the names of their windows.
 */
public class RoomFactory {
	private final House myHouse;

	public RoomFactory(House house) {
		myHouse = house;
	}

	/**
	 * A living room lit in the evening and the morning, with one window.
	 */
	public Room livingClassic(String windowName) {
		// The living room keeps the default RoomLight hours.
		Room room = new Room(myHouse, Room.LIVING);
		windowClassic(room, windowName);
		return room;
	}

	public SimpleWindow windowClassic(Room room, String windowName) {
		SimpleWindow window = new SimpleWindow(room, windowName);
		room.addChild(window);
		return window;
	}

	/**
	 * An attic, seldom visited: its window is lit now and then.
	 */
	public Room atticClassic(String windowName) {
		Room room = new Room(myHouse, Room.ATTIC);
		// A 0.2 chance of being visited, drawn again every 1800000 ms, which is 30 minutes.
		room.light.setVisitedStyle(0.2f, 1800000);
		windowClassic(room, windowName);
		return room;
	}
}
