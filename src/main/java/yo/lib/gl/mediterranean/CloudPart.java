/*
 * update shows the cloud only when the weather's cloud value equals "mostlyCloudy" or "overcast",
 * and then colours it for distance 1500 with the snow scheme. Any other value hides it. update
 * runs on attach and on changes flagged all, weather or light, and does nothing while the display
 * object is absent.
 */
package yo.lib.gl.mediterranean;

import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A cloud lying on the hills: there when the sky is mostly cloudy or overcast.
 */
public class CloudPart extends LandscapePart {
	public CloudPart() {
		super("cloud_mc");
		myDistance = 1500;
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) update();
	}

	private void update() {
		if (getDob() == null) return;
		String clouds = stageModel.getWeather().sky.clouds.getValue();
		boolean visible = Utils.areEqual(clouds, "mostlyCloudy") || Utils.areEqual(clouds, "overcast");
		getDob().setVisible(visible);
		if (visible) setDistanceColorTransform(getDob(), myDistance, "snow");
	}
}
