/*
 * An Event of type "change" that carries the item whose state changed, so one listener can serve
 * all items.
 */
package app.worldcup;

import rs.lib.event.Event;

/**
 * Tells the WorldCupContainer that an item's state changed.
 */
public class ItemEvent extends Event {
	public final WorldCupItem item;

	public ItemEvent(WorldCupItem item) {
		super("change");
		this.item = item;
	}
}
