/*
 * Lays out the HUD header as a horizontal row. doInit creates the landscape and more buttons at a
 * density-scaled width. doLayout gives any HeaderLocationButton child the width those buttons
 * leave, then the horizontal layout places the children.
 */
package yo.app.forecast.widget;

import rs.lib.display.DisplayObject;
import rs.lib.gl.control.HighlightSkin;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.layout.HorizontalLayout;
import rs.lib.stage.text.TextFormat;

import yo.app.AppCore;

/**
 * The HUD header: a row of square buttons. The landscape and more buttons are made here, their
 * icons and actions are set by TutorialController and MoreMenuButton.
 */
public class HeaderParent extends LayoutContainer {
	public SkinnedButton landscapeButton;
	public SkinnedButton moreButton;
	public float buttonWidth;
	/** Set by the theme (WidgetSkins) before doInit. */
	public float topMargin;
	public TextFormat textStyle;
	private DisplayObject skin;
	private final AppCore app;

	public HeaderParent(AppCore app) {
		super(new HorizontalLayout());
		this.app = app;
	}

	/**
	 * Buttons are 48 dp wide.
	 */
	@Override
	protected void doInit() {
		// Needs the app's view with its stage; with a scale factor of 2, the buttons are 96 wide.
		buttonWidth = 48 * app.getView().getStage().getResourceManager().getScaleFactor();
		landscapeButton = createButton("landscape");
		moreButton = createButton("more");
		addChild(landscapeButton);
		addChild(moreButton);
	}

	/**
	 * The location button takes the width that the visible square buttons leave.
	 */
	@Override
	protected void doLayout() {
		// Example: a 400-wide header with both buttons visible at 96 gives the location button
		// 208; a hidden button gives its width back.
		float width = getWidth() - (landscapeButton.isVisible() ? buttonWidth : 0) - (moreButton.isVisible() ? buttonWidth : 0);
		for (DisplayObject child : getChildren()) if (child instanceof HeaderLocationButton) ((HeaderLocationButton) child).setSize(width, getHeight());
		super.doLayout();
	}

	public void setSkin(DisplayObject value) {
		skin = value;
	}

	private SkinnedButton createButton(String name) {
		SkinnedButton button = new SkinnedButton();
		button.name = name;
		button.setUpSkin(new HighlightSkin());
		// textStyle is read at this point, so it must be set before doInit for the buttons to get
		// it.
		button.textFormat = textStyle;
		return button;
	}
}
