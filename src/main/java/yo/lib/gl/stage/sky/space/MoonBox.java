/*
 * doValidate runs on visibility and on every sky model change. It hides the disc unless the moon
 * is visible, not covered with clouds, above -1 degree on screen and given a point inside the sky.
 * Otherwise it centres a square of the model's moon diameter on that point.
 */
package yo.lib.gl.stage.sky.space;

import rs.lib.color.ColorUtil;
import rs.lib.display.Point2;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;
import rs.lib.util.FloatFormat;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * The moon's disc where the sky model puts it: bright at night, pale in the day sky, hidden
 * below the horizon and behind the overcast.
 */
public class MoonBox extends SkyPartBox {
	private static final int MOON_COLOR = 0xf4f1e0;
	private final ColorQuad myDisc = new ColorQuad();
	private final Point2 myPoint = new Point2();

	public MoonBox(Sky sky) {
		super(sky);
		name = "moon";
		myDisc.name = "moon";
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
		boolean visible = model.isMoonVisible() && !model.isCoveredWithClouds() && model.getMoonScreenElevation() > -1;
		myDisc.setVisible(visible);
		if (!visible) return;
		Point2 p = model.getMoonPointInsideSky(myPoint);
		// A null point hides the disc as well.
		if (p == null) {
			myDisc.setVisible(false);
			return;
		}
		float d = model.getMoonDiameter();
		myDisc.setSize(d, d);
		myDisc.setX(p.getX() - d / 2);
		myDisc.setY(p.getY() - d / 2);
		// By day the moon takes much of the sky colour behind it.
		float day = FloatFormat.mapRange(model.getSunScreenElevation(), -6, 6, 0, 0.7f);
		myDisc.setColor(ColorUtil.blendAlpha(MOON_COLOR, day, model.createMoonDarkColor()));
	}
}
