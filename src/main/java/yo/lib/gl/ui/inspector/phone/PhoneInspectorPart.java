/*
 * Holds the host reference for a part's hooks, set before doAttach and cleared after doDetach, so
 * the hooks can use it throughout.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;

/**
 * One part of the phone inspector. The inspector attaches it once its fonts are known (the part
 * builds its view then), updates it when the moment's weather or the units change, and tells it
 * of colour scheme changes.
 */
public abstract class PhoneInspectorPart {
	protected PhoneInspector myHost;

	public final void attach(PhoneInspector host) {
		// Set first, so doAttach can ask the host for a text field.
		myHost = host;
		doAttach();
	}

	public final void detach() {
		doDetach();
		myHost = null;
	}

	public abstract void doAttach();

	public abstract void doDetach();

	public abstract void update();

	public abstract void onSchemeChange();

	public abstract DisplayObject getView();
}
