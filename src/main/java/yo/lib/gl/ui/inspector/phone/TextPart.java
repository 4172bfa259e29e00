/*
 * Adapts InspectorText to the phone part interface; the name picks the font and becomes the text
 * field's name.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;

import yo.lib.gl.ui.inspector.InspectorText;

/**
 * A phone inspector part of one text made from the moment's weather (InspectorText).
 */
public class TextPart extends PhoneInspectorPart {
	private final String myName;
	private final InspectorText myText;

	public TextPart(String name, InspectorText.Formatter formatter) {
		myName = name;
		myText = new InspectorText(formatter);
	}

	@Override
	public void doAttach() {
		// A repeated attach keeps the field already added to the page.
		if (myText.txt != null) return;
		myText.txt = myHost.createSimpleTextField(myName);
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
		// Null until the part is attached.
		return myText.txt;
	}
}
