package yo.activity;

import java.util.LinkedList;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;
import rs.lib.event.Event;

/**
 * Stack of screen entries; the last item is the top.
 */
public class BackStack {
	private List<BackStackEntry> items = new LinkedList<BackStackEntry>();
	public Signal popDispatcher = new Signal();

	
	public BackStack() {
	}
	
	public void pushItem(BackStackEntry entry) {
		// Pending worker queue tasks are run before the stack is changed.
		Utils.processWorkerQueue();
		int length = items.size();
		DebugLog.logDebugFormatted("YoBackStack", "putItem: %s", entry);

		// An entry equal to the current top is not pushed twice.
		if (!items.isEmpty() && items.get(items.size() - 1).equals(entry)) {
			return;
		}
		
		items.add(entry);
		DebugLog.logDebugFormatted("YoBackStack", "putItem: items before %d, after %d", length, items.size());
	}

	public boolean popItem() {
		Utils.processWorkerQueue();
        DebugLog.logDebugFormatted("YoBackStack", "popItem: count=%d", items.size());
        if (items.isEmpty()) return false;
        // After removing the top, listeners get the new top, or null when the stack is empty.
        items.remove(items.size() - 1);
        BackStackEntry entryTop = items.isEmpty() ? null : items.get(items.size() - 1);
        PopEvent event = new PopEvent(entryTop);
        popDispatcher.dispatch(event);
        return true;		
	}

	public void removeBottomItem() {
        DebugLog.logDebugTagged("YoBackStack", "removeBottomItem");
		// Throws on an empty stack; callers check isEmpty first.
		items.remove(0);
	}

	public void clear() {
		Utils.processWorkerQueue();
        DebugLog.logDebugTagged("YoBackStack", "clear");
		items.clear();
	}

	public BackStackEntry peekTop() {
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	public BackStackEntry peekBottom() {
		return items.isEmpty() ? null : items.get(0);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public static class PopEvent extends Event {
		public BackStackEntry item;

		public PopEvent(BackStackEntry item) {
			super(Event.Companion.getChange());
			this.item = item;
		}
	}

	public static class BackStackEntry {
		public String id;

		public BackStackEntry(String id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return id;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) return false;
			if (this == o) return true;
			
			// Equality compares ids only; a non-entry argument throws ClassCastException.
			BackStackEntry entry = (BackStackEntry) o;
			
			return this.id.equals(entry.id);
		}
		
		
	}

	public static class LocationEntry extends BackStackEntry {

		public String locationId;

		public LocationEntry(String locationId) {
			super("location");
			Utils.assertNotNull(locationId, "locationId can't be null");
			this.locationId = locationId;

		}

		@Override
		public boolean equals(Object o) {
			// Location entries also need equal location ids.
			if (!super.equals(o)) return false;
			if (!(o instanceof LocationEntry)) return false;
			
			LocationEntry entry = (LocationEntry) o;
			
			return locationId.equals(entry.locationId);
		}

		@Override
		public String toString() {
			return super.toString() + String.format(", location=%s", locationId);
		}
	}
}
