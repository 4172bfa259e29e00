/*
 * Holds the style parameters that applyScheme() replaces wholesale, the list of controls waiting
 * for layout and, through createEventHub(), a UiFocusManagerImpl as the stage's event hub.
 * UiContainer queues itself here through invalidateControl(), and validate() drains the queue by
 * calling apply() on each queued control. The int and float getters convert any Number they find,
 * so a value stored as an int still reads through getFloatParam().
 */
package rs.lib.gl.ui;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.DebugLog;
import rs.lib.display.Stage;
import rs.lib.gl.skin.Applicable;
import rs.lib.view.EventHub;
import rs.lib.view.StageView;

/**
 * The UI manager of a GL stage: it keeps the style parameters of the current color scheme,
 * validates the controls that were invalidated since the last frame, and owns the focus manager.
 * An unknown int parameter reads as -1 and an unknown float parameter as NaN, which the controls
 * take as "not set".
 */
public class GlResourceManager extends StageView {
	private final HashMap<String, Object> params = new HashMap<>();
	private ArrayList<Applicable> invalid = new ArrayList<>();
	private ArrayList<Applicable> validating = new ArrayList<>();

	public GlResourceManager(Stage stage) {
		super(stage);
	}

	@Override
	protected EventHub createEventHub() {
		return new UiFocusManagerImpl(this);
	}

	/**
	 * The control is laid out in the next validate(), once however often it was invalidated.
	 */
	public void invalidateControl(Applicable control) {
		if (!invalid.contains(control)) invalid.add(control);
	}

	/**
	 * Controls invalidated while others are laid out are laid out in the same pass; a pass that
	 * never settles is cut after 100 rounds.
	 */
	@Override
	public void validate() {
		int rounds = 0;
		while (!invalid.isEmpty()) {
			if (++rounds > 100) {
				DebugLog.logSevere("GlResourceManager.validate(), invalidation does not settle, count=" + invalid.size());
				invalid.clear();
				break;
			}
			// The two lists are swapped before the batch runs, so a control invalidated during
			// apply() lands in the other list and is taken in the next round instead of being lost
			// by the clear() below. A control in the batch that invalidates itself again is
			// therefore applied once more. When the cap of 100 rounds is hit, the remaining
			// controls are dropped without being applied.
			ArrayList<Applicable> batch = invalid;
			invalid = validating;
			validating = batch;
			for (int i = 0; i < batch.size(); i++) {
				batch.get(i).apply();
			}
			batch.clear();
		}
	}

	/**
	 * Takes the scheme's values as the current parameters; listeners hear of it through
	 * clearChanged().
	 */
	@Override
	public void applyScheme(HashMap<String, Object> scheme) {
		params.clear();
		params.putAll(scheme);
	}

	@Override
	public int getIntParam(String key) {
		Object value = key == null ? null : params.get(key);
		// A Number is narrowed, so 2.7 reads as 2. A String such as "5" reads as -1, like a
		// missing key or a null key.
		return value instanceof Number ? ((Number) value).intValue() : -1;
	}

	@Override
	public float getFloatParam(String key) {
		Object value = key == null ? null : params.get(key);
		return value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
	}

	@Override
	public Object getParam(String key) {
		return key == null ? null : params.get(key);
	}
}
