/*
 * Creates STAR_COUNT small squares once, with positions kept as fractions of the sky, so every
 * doValidate rescales them to the current size. One shared alpha for all stars is recomputed on
 * each sky change from the night's darkness, the overcast transition and the air at the sky's top.
 */
package yo.lib.gl.stage.sky.space;

import java.util.Random;

import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;
import rs.lib.util.FloatFormat;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * Stars, shown once the sun is well below the horizon; clouds and mist hide them.
 */
public class StarsBox extends SkyPartBox {
	private static final int STAR_COUNT = 60;
	private final ColorQuad[] myStars = new ColorQuad[STAR_COUNT];
	/**
	 * x and y fractions in pairs: star i uses indexes 2i and 2i + 1.
	 */
	private final float[] myPositions = new float[STAR_COUNT * 2];

	public StarsBox(Sky sky) {
		super(sky);
		name = "stars";
		// A fixed seed keeps the same stars in the same places.
		Random random = new Random(7);
		for (int i = 0; i < STAR_COUNT; i++) {
			ColorQuad star = new ColorQuad();
			// Each star is a square from 1 to 2.5 px wide.
			float size = 1 + random.nextFloat() * 1.5f;
			star.setSize(size, size);
			myStars[i] = star;
			myPositions[i * 2] = random.nextFloat();
			// Stars sit in the upper four fifths of the sky.
			myPositions[i * 2 + 1] = random.nextFloat() * 0.8f;
			addChild(star);
		}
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
		// Night is 0 with the sun at -4 and 1 at -12, so -8 gives 0.5. With an overcast phase of
		// 0.5 and air alpha 0.2, the alpha is then 0.5 * 0.5 * 0.8 = 0.2.
		float night = FloatFormat.mapRange(model.getSunScreenElevation(), -4, -12, 0, 1);
		float clouds = getStageModel().getWeather().sky.getOvercastTransitionPhase();
		float alpha = night * (1 - clouds) * (1 - getStageModel().air.distanceAirAlpha(SkyModel.TOP_DISTANCE));
		// Below 1% all stars are hidden and are not moved.
		boolean visible = alpha > 0.01f;
		for (int i = 0; i < STAR_COUNT; i++) {
			ColorQuad star = myStars[i];
			star.setVisible(visible);
			if (!visible) continue;
			star.setX(myPositions[i * 2] * getWidth());
			star.setY(myPositions[i * 2 + 1] * getHeight());
			star.setAlpha(alpha);
		}
	}
}
