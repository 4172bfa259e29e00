package yo.activity;

import rs.lib.DebugLog;
import rs.lib.util.Utils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.activity.BackStack.BackStackEntry;
import yo.activity.BackStack.LocationEntry;
import yo.app.AppCore;
import yo.host.YoHost;
import yo.lib.model.location.LocationManager;

public class BackStackController {
	private Object host;
	private AppCore app;
	private String rootLocationId = "#home";
	private BackStack backStack = new BackStack();
	private EventListener popListener = new EventListener() {
		
		@Override
		public void onEvent(Object e) {
			handlePop((Event)e);
		}
		
		// Only location entries or an empty stack change the selection; other entries are ignored.
		public void handlePop(Event e) {
			BackStack.PopEvent event = (BackStack.PopEvent) e;
			
			if (!(event.item instanceof BackStack.LocationEntry) && (event.item != null)) {
				return;
			}
			// An empty stack returns to the root location, "#home" by default.
			String locationId = rootLocationId;
			if (event.item != null) {
				BackStack.LocationEntry entry = (LocationEntry) event.item;
				if (entry.locationId != null) {
					locationId = entry.locationId;
				}
			}
			DebugLog.logDebugTagged("YoBackStackController", "onBackStackPop: switching location to " + locationId);
			LocationManager m = YoHost.getInstance().getModel().getLocationManager();
			m.selectLocation(locationId, true);
			m.apply();
			app.resolveCurrentLocationAndLandscape(true);
			
		}
	};
	private final EventListener clearListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			handleClear((Event) e);
		}
		
		public void handleClear(Event event) {
			backStack.clear();
		}
	};

	public BackStackController(AppCore app, Object host) {
		this.host = host;
		this.app = app;
		backStack.popDispatcher.add(popListener);
		// A home reset empties the back stack.
		this.app.onResetHome.add(clearListener);
	}

	public void dispose() {
		backStack.popDispatcher.remove(popListener);
		if (app != null) {
			app.onResetHome.remove(clearListener);
		}
		host = null;
		app = null;
		backStack = null;
	}
	
	public boolean goBack() {
		Utils.processWorkerQueue();
		return backStack.popItem();
	}

	/**
	 * Pushes the selected location onto the back stack unless it is already on top.
	 */
	public void onLocationSelect(String locationId, boolean immediate) {

		DebugLog.logDebugTagged("YoBackStackController", "onLocationSelect: " + locationId);
		Utils.processWorkerQueue();
		Utils.assertNotNull(locationId, "locationId can't be null");
		// Home is never stored on the stack; it is reached as the root.
		Utils.assertTrue(!"#home".equals(locationId), "Home not allowed here");
		
		BackStackEntry entryTop = backStack.peekTop();

		// With an empty stack an immediate selection is not recorded, so the first location stays
		// the root.
		if (immediate && entryTop == null) {
			DebugLog.logDebugTagged("YoBackStackController", "onLocationSelect: skipping");
			return;
		}

		BackStackEntry newEntry = new LocationEntry(locationId);

		if (newEntry.equals(entryTop)) 	{
			DebugLog.logDebugTagged("YoBackStackController", "onLocationSelect: skipping");
			return;
		}
		
		backStack.pushItem(newEntry);
		
	}

	/**
	 * Sets the location that is selected when the back stack has no location left to return to.
	 */
	public void changeRootLocation(String newRootLocationId) {
		DebugLog.logDebugTagged("YoBackStackController", "changeRootLocation: " + newRootLocationId);
		Utils.processWorkerQueue();
		Utils.assertNotNull(newRootLocationId, "location id can not be null");
		rootLocationId = newRootLocationId;
		if (backStack.isEmpty()) return;
		BackStackEntry nextEntry = backStack.peekBottom();
		if (nextEntry instanceof LocationEntry) {
			LocationEntry ebe = (LocationEntry) nextEntry;
			if (newRootLocationId.equals(ebe.locationId)) { // remove bottom entry if it duplicates the new root id
				backStack.removeBottomItem();
			}
		}
	}
}
