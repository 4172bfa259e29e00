/*
 * Holds the host reference for a line's hooks, set before doAttach and cleared after doDetach.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.display.DisplayObject;

/**
 * One line of the classic inspector. The inspector attaches it once its fonts are known (the line
 * builds its view then), updates it when the moment's weather or the units change, and tells it
 * of colour scheme changes.
 */
public abstract class TabletInspectorLine {
	protected ClassicInspector myHost;

	public final void attach(ClassicInspector host) {
		// The host is set first, so doAttach can read its fonts.
		myHost = host;
		doAttach();
	}

	public final void detach() {
		doDetach();
		// Cleared only after doDetach, which may still need it.
		myHost = null;
	}

	public abstract void doAttach();

	public abstract void doDetach();

	public abstract void update();

	public abstract void onSchemeChange();

	public abstract DisplayObject getView();
}
