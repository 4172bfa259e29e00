/*
 * Owns the fixed set of eggs and the hunt's enabled flag. Egg.setFound notifies onChange, and
 * setEnabled notifies onEnabledChange only when the value actually changes.
 */
package yo.lib.gl.effects.eggHunt;

import rs.lib.event.Event;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

/**
 * The Easter egg hunt: ten eggs hidden in the landscapes. onChange is dispatched when an egg is
 * found or the hunt restarts, onEnabledChange when the hunt is switched on or off.
 */
public class EggHuntModel {
	public static final int EGG_COUNT = 10;
	public final Signal<Event> onChange = new Signal<>();
	public final Signal<Event> onEnabledChange = new Signal<>();
	public boolean welcomeSeen;
	private final Egg[] myEggs = new Egg[EGG_COUNT];
	private boolean myIsEnabled;

	public EggHuntModel() {
		for (int i = 0; i < EGG_COUNT; i++) {
			myEggs[i] = new Egg(this, i);
		}
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		onEnabledChange.dispatch(null);
	}

	public Egg getEgg(int index) {
		// The index must be in 0 to EGG_COUNT - 1; the array does the bounds checking.
		return myEggs[index];
	}

	public int findMissingEggsCount() {
		int count = 0;
		for (Egg egg : myEggs) {
			if (!egg.isFound()) count++;
		}
		return count;
	}

	/**
	 * A missing egg to look for next: one already shown in another landscape than the given one,
	 * else any missing egg; null when all are found.
	 */
	public Egg findNextMissingEgg(String landscapeId) {
		Egg result = null;
		for (Egg egg : myEggs) {
			if (egg.isFound()) continue;
			// Example: egg 0 is missing and not yet shown, and egg 2 is missing and shown in "a".
			// Asking from "b" returns egg 2. Asking from "a" skips egg 2 and falls back to the
			// first missing egg, egg 0.
			if (egg.landscapeId != null && !Utils.areEqual(egg.landscapeId, landscapeId)) return egg;
			if (result == null) result = egg;
		}
		return result;
	}

	/**
	 * Hides all the eggs again.
	 */
	public void restart() {
		for (Egg egg : myEggs) {
			egg.setFound(false);
		}
		// Each egg that changes has already dispatched onChange; this final dispatch makes sure
		// listeners hear of the restart even when no egg was found.
		onChange.dispatch(null);
	}
}
