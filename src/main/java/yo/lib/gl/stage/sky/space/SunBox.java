/*
 * Recomputes the disc on every sky model change. The disc is hidden unless the model has the sun
 * visible and observed and gives a point inside the sky. Otherwise a square of the model's sun
 * diameter is centred on that point, in the model's sun colour.
 */
package yo.lib.gl.stage.sky.space;

import rs.lib.display.Point2;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * The sun's disc where the sky model puts it, in its colour and size for its elevation; hidden
 * when it is below the horizon or behind the overcast.
 */
public class SunBox extends SkyPartBox {
	private final ColorQuad myDisc = new ColorQuad();
	private final Point2 myPoint = new Point2();

	public SunBox(Sky sky) {
		super(sky);
		name = "sun";
		myDisc.name = "sun";
		addChild(myDisc);
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (visible) invalidate();
	}

	@Override
	protected void doSkyChange(SignalEvent event) {
		invalidate();
	}

	@Override
	protected void doValidate() {
		SkyModel model = getSkyModel();
		boolean visible = model.isSunVisible() && model.isSunObserved();
		myDisc.setVisible(visible);
		if (!visible) return;
		Point2 p = model.getSunPointInsideSky(myPoint);
		if (p == null) {
			myDisc.setVisible(false);
			return;
		}
		float d = model.getSunDiameter();
		myDisc.setSize(d, d);
		myDisc.setX(p.getX() - d / 2);
		myDisc.setY(p.getY() - d / 2);
		myDisc.setColor(model.getSunColor());
		// Clouds on their way to an overcast dim the sun.
		myDisc.setAlpha(1 - getStageModel().getWeather().sky.getOvercastTransitionPhase());
	}
}
