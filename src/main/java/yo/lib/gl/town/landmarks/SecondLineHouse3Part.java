/*
 * Fills this house with five living rooms behind w1 to w5 and an attic behind w6; in
 * SimpleHousePart only the living rooms draw wake and sleep hours.
 */
package yo.lib.gl.town.landmarks;

import yo.lib.gl.town.house.SimpleHousePart;

/**
 * House 3 of the second line of the town street: a living room behind each of its windows w1 to
 * w5, and an attic behind w6.
 */
public class SecondLineHouse3Part extends SimpleHousePart {
	public SecondLineHouse3Part(String id, float distance) {
		super(id, distance);
	}

	@Override
	protected void doAddRooms() {
		for (int i = 1; i <= 5; i++) {
			myHouse.getRoomFactory().livingClassic("w" + i);
		}
		myHouse.getRoomFactory().atticClassic("w6");
	}
}
