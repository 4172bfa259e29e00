/*
 * Holds one shared id-to-info map, guarded by the instance lock. Every info that put() stores is
 * subscribed to; its change deltas are merged into one pending collection delta. apply() takes
 * that delta under the lock and dispatches it outside the lock, so listeners can call back into
 * the collection.
 */
package yo.lib.gl.stage.landscape;

import java.util.HashMap;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;

/**
 * Id-keyed store of the known LandscapeInfo objects. The changes of its infos are collected in a
 * LandscapeInfoCollectionDelta, which apply() sends in onChange (a SignalEvent carrying the
 * delta).
 */
public class LandscapeInfoCollection {
	private static LandscapeInfoCollection ourInstance;

	public Signal<Event> onChange = new Signal<Event>();
	private final Map<String, LandscapeInfo> myMap = new HashMap<String, LandscapeInfo>();
	private LandscapeInfoCollectionDelta myDelta;

	private final EventListener<Event> onInfoChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Each info change carries its LandscapeInfoDelta as the event data.
			LandscapeInfoDelta delta = (LandscapeInfoDelta) ((SignalEvent) e).data;
			synchronized (LandscapeInfoCollection.this) {
				// The collection delta is created lazily, so apply() dispatches nothing when no
				// change has arrived.
				if (myDelta == null) {
					myDelta = new LandscapeInfoCollectionDelta();
				}
				myDelta.add(delta);
			}
		}
	};

	public static synchronized LandscapeInfoCollection geti() {
		if (ourInstance == null) {
			ourInstance = new LandscapeInfoCollection();
		}
		return ourInstance;
	}

	public synchronized LandscapeInfo get(String id) {
		if (id == null) return null;
		return myMap.get(id);
	}

	public synchronized boolean contains(LandscapeInfo info) {
		return myMap.containsKey(info.getId());
	}

	/**
	 * An info put under an id already known replaces the old one.
	 */
	public synchronized void put(LandscapeInfo info) {
		String id = info.getId();
		if (id == null) throw new IllegalStateException("id is null, info=" + info);
		LandscapeInfo old = myMap.put(id, info);
		// Storing the same info again keeps its single subscription, so none of its changes are
		// counted twice.
		if (old == info) return;
		if (old != null) {
			// A replaced info is unsubscribed, so its later changes no longer reach the delta.
			old.onChange.remove(onInfoChange);
		}
		info.onChange.add(onInfoChange);
	}

	/**
	 * Sends the changes collected since the last apply(), if any.
	 */
	public void apply() {
		LandscapeInfoCollectionDelta delta;
		synchronized (this) {
			delta = myDelta;
			// Swapping the delta out under the lock means changes that arrive during the dispatch
			// go into the next apply().
			myDelta = null;
		}
		if (delta == null) return;
		onChange.dispatch(new SignalEvent(Event.Companion.getChange(), delta));
	}

	/**
	 * Called once the stored landscapes have been read: the changes made while reading them are
	 * not changes to store, so they are dropped.
	 */
	public synchronized void initComplete() {
		myDelta = null;
	}
}
