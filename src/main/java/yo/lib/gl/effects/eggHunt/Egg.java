/*
 * Holds the found state of one egg and notifies the owning model's onChange.
 */
package yo.lib.gl.effects.eggHunt;

/**
 * One egg of the hunt. landscapeId is the landscape where the egg was last shown, null until
 * then.
 */
public class Egg {
	public final int index;
	public String landscapeId;
	private final EggHuntModel myModel;
	private boolean myIsFound;

	Egg(EggHuntModel model, int index) {
		myModel = model;
		this.index = index;
	}

	public boolean isFound() {
		return myIsFound;
	}

	public void setFound(boolean value) {
		// Setting the same value again dispatches nothing, so onChange fires only on a real
		// change.
		if (myIsFound == value) return;
		myIsFound = value;
		myModel.onChange.dispatch(null);
	}
}
