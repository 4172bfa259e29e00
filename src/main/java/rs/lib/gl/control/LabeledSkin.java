/*
 * Lays out an optional icon followed by a text field in one row through a HorizontalLayout, and
 * lets callers change the row gap and the text.
 */
package rs.lib.gl.control;

import rs.lib.gl.control.layout.HorizontalLayout;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;
import rs.lib.util.Utils;

public class LabeledSkin extends LayoutContainer {
	private TextField textField;
	
	public LabeledSkin (TextField textField) {
		this(null, textField);
	}
	
	public LabeledSkin(TexturedShape icon, TextField textField) {
		super(new HorizontalLayout());
		
		// The cast holds because the super call installed a HorizontalLayout; setGap relies on the
		// same.
		HorizontalLayout layout = (HorizontalLayout)layoutAlgorithm; 
		layout.setAlign(2);
		
		if (icon != null) this.addChild(icon);
		this.addChild(textField);
		this.textField = textField;
	}
	
	/**
	 * Sets the flow layout gap between icon and text.
	 */
	public void setGap(float value) {
		((HorizontalLayout)layoutAlgorithm).setGap(value);
	}
	
	/**
	 * Unchanged text skips invalidate, so no relayout is requested.
	 */
	public void setText(String value) {
		if (Utils.areEqual(textField.getText(), value)) return;
		textField.setText(value);
		invalidate();
	}
	
	public TextField getTextField () {
		return textField;
	}
}
