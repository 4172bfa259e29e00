/*
 * Builds the classic sky as a stack of boxes whose add order is their draw order, and keeps every
 * SkyPartBox the same size as the sky. Size changes and play changes are passed on to each child
 * box.
 */
package yo.lib.gl.stage.sky;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.clouds.CloudsBox;
import yo.lib.gl.stage.sky.clouds.OvercastBox;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.planes.PlaneBox;
import yo.lib.gl.stage.sky.rainbow.RainbowBox;
import yo.lib.gl.stage.sky.space.MoonBox;
import yo.lib.gl.stage.sky.space.StarsBox;
import yo.lib.gl.stage.sky.space.SunBox;

/**
 * The sky of the classic landscapes, back to front: the gradient, stars, moon, sun, planes,
 * clouds, the overcast, the rainbow and lightning. Every layer is as large as the sky.
 */
public class ClassicSky extends Sky {
	/**
	 * Kept as a field so the lightning box can be reached directly.
	 */
	public final LighteningBox lightening;

	public ClassicSky(YoStage stage, SkyModel model) {
		super(stage, model);
		addChild(new SkyGradientBox(this));
		addChild(new StarsBox(this));
		addChild(new MoonBox(this));
		addChild(new SunBox(this));
		addChild(new PlaneBox(this));
		addChild(new CloudsBox(this));
		addChild(new OvercastBox(this));
		addChild(new RainbowBox(this));
		lightening = new LighteningBox(this);
		addChild(lightening);
		// This layout call is needed: the Sky constructor's updateBounds calls the overridden
		// setSize before any box is added, so that earlier layout found no children.
		layoutBoxes();
	}

	@Override
	public void setSize(float width, float height) {
		super.setSize(width, height);
		// Resizing the sky always resizes its boxes to match.
		layoutBoxes();
	}

	private void layoutBoxes() {
		int n = getChildren().size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = getChildAt(i);
			// Children that are not SkyPartBox instances keep their own size.
			if (child instanceof SkyPartBox) {
				((SkyPartBox) child).setSize(getWidth(), getHeight());
			}
		}
	}

	@Override
	protected void doContentPlay(boolean value) {
		int n = getChildren().size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = getChildAt(i);
			// Only SkyPartBox children get the play state.
			if (child instanceof SkyPartBox) {
				((SkyPartBox) child).setPlay(value);
			}
		}
	}
}
