/*
 * Base of a room's windows and doors. It looks up its art by name in the house part's content
 * container on every call, and offers attach and detach hooks plus an abstract light update for
 * subclasses.
 */
package yo.lib.gl.town.house;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * A window or door of a room: the child of the house art named name.
 */
public abstract class RoomElement {
	public final Room room;
	public final String name;

	public RoomElement(Room room, String name) {
		this.room = room;
		this.name = name;
	}

	/**
	 * Null while the house is not attached or its art has no such child.
	 */
	public DisplayObject getDob() {
		DisplayObjectContainer c = room.house.part.getContentContainer();
		if (c == null) return null;
		return c.getChildByName(name);
	}

	public void attach() {
	}

	public void detach() {
	}

	/**
	 * on: the room's light is on.
	 */
	public abstract void updateLight(float[] dayColorTransform, float[] nightColorTransform, boolean night, boolean on);
}
