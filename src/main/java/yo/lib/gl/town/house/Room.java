/*
 * Holds a room's type, its light schedule and its window and door elements; constructing a room
 * adds it to its house's room list.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

/**
 * A room of a house: its windows and doors, lit together by its light.
 */
public class Room {
	public static final int LIVING = 0;
	public static final int ENTRANCE = 1;
	public static final int ATTIC = 2;

	public final House house;
	public final int type;
	public final RoomLight light = new RoomLight();
	public final ArrayList<RoomElement> children = new ArrayList<>();

	public Room(House house, int type) {
		this.house = house;
		this.type = type;
		house.rooms.add(this);
	}

	public void addChild(RoomElement child) {
		children.add(child);
	}
}
