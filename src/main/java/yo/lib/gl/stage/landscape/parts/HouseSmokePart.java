/*
 * On attach, builds a Smoke effect from the "Puff2" texture of the shared landscape sprite tree,
 * placed and scaled by the vector scale; on detach, disposes it. Weather changes refresh wind,
 * temperature and colour, while light changes update only the colour.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.texture.TextureRegion;

import yo.lib.gl.effects.smoke.Smoke;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

/**
 * Smoke from a chimney at a location in vector units; size scales the puffs. The plume follows the
 * wind and the temperature, and is tinted like the snow in winter and like the ground otherwise.
 */
public class HouseSmokePart extends LandscapePart {
	private float mySize;
	private float myX = 0;
	private float myY = 0;
	private Smoke mySmoke;

	public HouseSmokePart(float size) {
		mySize = size;
	}

	public void setLocation(float x, float y) {
		myX = x;
		myY = y;
	}

	@Override
	protected void doAttach() {
		float s = getVectorScale();
		TextureRegion[] puffTextures = {getYoStage().getTextureController().landscapeShareTask.getSpriteTree().getTexture("Puff2")};
		mySmoke = new Smoke();
		mySmoke.setPuffTextures(puffTextures);
		mySmoke.setX(myX * s);
		mySmoke.setY(myY * s);
		mySmoke.setScaleX(s * mySize);
		mySmoke.setScaleY(s * mySize);
		getContentContainer().addChild(mySmoke);
		// Weather is applied before play is set, so the smoke starts with the current wind and
		// temperature.
		refreshWeather();
		mySmoke.setPlay(isPlay());
	}

	@Override
	protected void doDetach() {
		mySmoke.dispose();
		mySmoke = null;
	}

	@Override
	protected void doPlay(boolean value) {
		// Play can toggle while the part is detached, when there is no smoke to tell.
		if (mySmoke != null) mySmoke.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather) {
			refreshWeather();
		} else if (delta.light) {
			updateColor();
		}
	}

	private void refreshWeather() {
		float windSpeed = stageModel.getWindSpeed2d();
		// Missing wind counts as calm and a missing temperature as 10, so the smoke always gets
		// numbers.
		if (Float.isNaN(windSpeed)) windSpeed = 0;
		float temperature = stageModel.getWeather().temperature.getValue();
		if (Float.isNaN(temperature)) temperature = 10;
		mySmoke.setTemperature(temperature);
		// The wind speed is set only when it differs from the smoke's current one.
		if (mySmoke.getWindSpeed() != windSpeed) mySmoke.setWindSpeed(windSpeed);
		updateColor();
	}

	private void updateColor() {
		boolean winter = SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
		float[] ct = mySmoke.requestColorTransform();
		stageModel.findColorTransform(ct, myDistance, winter ? "snow" : "ground");
		mySmoke.applyColorTransform();
	}
}
