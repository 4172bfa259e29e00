/*
 * Fills this house with six living rooms, one behind each of the windows w1 to w6, and each room
 * draws its own wake and sleep hours.
 */
package yo.lib.gl.town.landmarks;

import yo.lib.gl.town.house.SimpleHousePart;

/**
 * House 2 of the second line of the town street: a living room behind each of its windows w1 to
 * w6.
 */
public class SecondLineHouse2Part extends SimpleHousePart {
	public SecondLineHouse2Part(String id, float distance) {
		super(id, distance);
	}

	@Override
	protected void doAddRooms() {
		for (int i = 1; i <= 6; i++) {
			myHouse.getRoomFactory().livingClassic("w" + i);
		}
	}
}
