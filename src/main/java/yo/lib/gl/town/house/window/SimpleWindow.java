/*
 * Tints one room window: a lit room shows the night ("light") transform and an unlit room shows
 * the day transform, whatever the night flag says.
 */
package yo.lib.gl.town.house.window;

import rs.lib.display.DisplayObject;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomElement;

/**
 * A window of a room: in the night colours while the room is lit, else in the day colours.
 */
public class SimpleWindow extends RoomElement {
	public SimpleWindow(Room room, String name) {
		super(room, name);
	}

	@Override
	public void updateLight(float[] dayColorTransform, float[] nightColorTransform, boolean night, boolean on) {
		DisplayObject dob = getDob();
		// Nothing is tinted until the element has its display object.
		if (dob == null) return;
		dob.setColorTransform(on ? nightColorTransform : dayColorTransform);
	}
}
