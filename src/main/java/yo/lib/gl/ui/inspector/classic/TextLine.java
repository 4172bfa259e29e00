/*
 * Adapts InspectorText to the classic line interface, choosing the temperature font for large
 * lines.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.texture.text.TextField;

import yo.lib.gl.ui.inspector.InspectorText;

/**
 * An inspector line of one text made from the moment's weather (InspectorText).
 */
public class TextLine extends TabletInspectorLine {
	private final InspectorText myText;
	private final boolean myIsLarge;

	public TextLine(InspectorText.Formatter formatter, boolean large) {
		myText = new InspectorText(formatter);
		myIsLarge = large;
	}

	@Override
	public void doAttach() {
		// A repeated attach keeps the existing field instead of making a new one that the page
		// does not hold.
		if (myText.txt != null) return;
		myText.txt = new TextField(myIsLarge ? myHost.temperatureFontStyle : myHost.fontStyle);
	}

	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		myText.update(myHost);
	}

	@Override
	public void onSchemeChange() {
		myText.onSchemeChange(myHost);
	}

	@Override
	public DisplayObject getView() {
		// Null until the line is attached.
		return myText.txt;
	}
}
