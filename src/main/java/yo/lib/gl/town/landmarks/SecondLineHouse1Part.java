/*
 * Fills this house with four living rooms, one behind each of the windows w1 to w4, and each room
 * draws its own wake and sleep hours.
 */
package yo.lib.gl.town.landmarks;

import yo.lib.gl.town.house.SimpleHousePart;

/**
 * House 1 of the second line of the town street: a living room behind each of its windows w1 to
 * w4.
 */
public class SecondLineHouse1Part extends SimpleHousePart {
	public SecondLineHouse1Part(String id, float distance) {
		super(id, distance);
	}

	@Override
	protected void doAddRooms() {
		for (int i = 1; i <= 4; i++) {
			myHouse.getRoomFactory().livingClassic("w" + i);
		}
	}
}
