/*
 * Groups the rooms of one house part; each room adds itself to the list when it is built, and the
 * house owns the factory that builds them.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

/**
 * The rooms of a house part, built by its room factory from the windows and doors of the part's
 * art.
 */
public class House {
	public final SimpleHousePart part;
	public final ArrayList<Room> rooms = new ArrayList<>();
	private final RoomFactory myRoomFactory;

	public House(SimpleHousePart part) {
		this.part = part;
		myRoomFactory = new RoomFactory(this);
	}

	public RoomFactory getRoomFactory() {
		return myRoomFactory;
	}
}
