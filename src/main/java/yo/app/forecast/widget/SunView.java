/*
 * Shows the sun image taken from the shared UI atlas as this control's only child. Its pivot is
 * the image centre, so turning the view spins the sun in place.
 */
package yo.app.forecast.widget;

import rs.lib.gl.control.Control;
import rs.lib.texture.TexturedShape;

import yo.lib.gl.GlobalAssets;

/**
 * The sun that turns and fades in while the landscape is pulled down to refresh the weather.
 */
public class SunView extends Control {
	/**
	 * Stays null until doInit runs; it is made there and not in the constructor.
	 */
	public TexturedShape sunImage;
	/** Set by the theme (WidgetSkins) before doInit. */
	public TexturedShape circleIcon;
	public TexturedShape refreshIcon;

	/**
	 * Builds the image from the UI atlas; the image's centre is the pivot the view turns around.
	 */
	@Override
	protected void doInit() {
		sunImage = new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("sun"));
		sunImage.setPivotX(sunImage.getWidth() / 2);
		sunImage.setPivotY(sunImage.getHeight() / 2);
		addChild(sunImage);
	}
}
