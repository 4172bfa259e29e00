package yo.lib.gl.stage.landscape.parts;

import rs.lib.color.ColorInterpolator;
import rs.lib.color.ColorUtil;
import rs.lib.color2.ColorTransform;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.Texture;
import rs.lib.gl.TextureUtil;
import rs.lib.util.FloatFormat;
import rs.lib.util.Utils;

import yo.lib.gl.effects.water.Water;
import yo.lib.gl.effects.water.WaveSheet;
import yo.lib.gl.effects.water.WindToWaterColorInterpolatorForSea;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * Water part whose waves, colour sheet and reflection follow temperature, wind, light and the
 * position of the sun or moon. Subclasses fill in the hook methods to set up the water and its
 * waves.
 */
public class ClassicWaterPart extends LandscapePart {
	private static final int ICE_COLOR = 0xffffff;
	/**
	 * Ice starts below -2 degrees and is complete at -10 degrees.
	 */
	public static final float MAX_ICE_WATER_TEMPERATURE = -2f;
	public static final float MIN_ICE_WATER_TEMPERATURE = -10f;
	protected Water myWater;

	/**
	 * Refreshes the water only on a full or size change of the sky model. Other sky changes are
	 * ignored.
	 */
	private EventListener<Event> onSkyChange = (e)->{
		SignalEvent event = (SignalEvent)e;
		SkyModelDelta delta = (SkyModelDelta)event.data;
		boolean some = delta.all || delta.size;
		if (!some) return;

		update();
	};
	
	protected boolean myShowMoonWaves = true; 
	/**
	 * NaN means the reflection uses the average of the front and back distances.
	 */
	private float myReflectionDistance = Float.NaN;
	private float myFrontDistance = 0;
	private float myBackDistance = 0;
	private Point2 myTempPoint = new Point2();
	private ColorInterpolator myWindToWaterColorInterpolator = new WindToWaterColorInterpolatorForSea();
	
	public ClassicWaterPart() {
		this(null, null);
	}
	
	public ClassicWaterPart(String waveManifest, String reflectionTextureUrl) {
		super(waveManifest, reflectionTextureUrl);
	}
	
	protected void doInitWater() {
		
	}
	
	@Override
	protected void doDispose() {
		
		
	}

	@Override
	protected void doAttach() {
		// A new Water is created on every attach and disposed on detach. Any call that reads
		// myWater between those two points throws.
		myWater = new Water();
		myWater.name = "water_mc";
		
		doInitWater();
		
		getContentContainer().addChild(myWater);	
		update();
		myWater.setPlay(isPlay());
		
		// The sky listener is added after the first update and removed on detach, so the sky model
		// must be the same object at both points.
		SkyModel sky = getLandscapeView().getSkyModel();
		if (sky != null) sky.onChange.add(onSkyChange);
	}
	
	@Override
	protected void doStart() {
	}
	
	@Override
	protected void doDetach() {
		getContentContainer().removeChild(myWater);
		myWater.dispose();
		myWater = null;
		SkyModel sky = getLandscapeView().getSkyModel();
		if (sky != null) sky.onChange.remove(onSkyChange);
	}
	
	@Override 
	protected void doPlay(boolean value) {
		myWater.setPlay(value);
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) {
			update();
		}
	}
	
	/**
	 * Wave sheets are updated before the light so that the light pass colours the current sheets.
	 */
	private void update() {
		doUpdateWaveSheet();
		updateMoonWaveSheet();
		updateLight();
	}
	
	protected void doUpdateWaveSheet() {
		
	}

	private void updateLight() {

		float temperature = stageModel.getWeather().temperature.getValue();
		float windNorma = stageModel.getWindSpeed2d();
		float d = getDistanceAverage();
		
		updateWavesLight(d, temperature);
		updateSheetLight(temperature, windNorma);
		updateReflectionLight(d, temperature, windNorma);
	}
	
	private void updateWavesLight(float distance, float temperature) {
		if (myWater.getWaveSheet() == null) return;
		String clouds = stageModel.getWeather().sky.clouds.getValue();
		String pathSegment = Utils.areEqual(clouds, "overcast") ? "ground" : "snow"; 
		stageModel.findColorTransform(myWater.getWaveSheet().ctVector, distance, pathSegment);
		boolean visible = true;
		// Waves are hidden where ice starts, below -2 degrees. An unknown temperature (NaN) keeps
		// them visible.
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE) visible = false;
		myWater.getWaveSheet().setVisible(visible);
		if (!visible) return;
		
		myWater.getWaveSheet().ctVectorUpdated();
	}

	private void updateSheetLight(float temperature, float windNorma) {
	    float iceCover = 0;
		// ice cover grows from 0 to 1 as the temperature falls from MAX to MIN ice water temperature
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE) {
			// Ice cover grows from 0 to 1 as the temperature falls. For example, at -6 degrees it
			// is 1 - (-6 + 10) / 8 = 0.5, and at -10 or below it is 1.
			iceCover = 1 - (Math.max(MIN_ICE_WATER_TEMPERATURE, Math.min(MAX_ICE_WATER_TEMPERATURE, temperature)) - MIN_ICE_WATER_TEMPERATURE) / (MAX_ICE_WATER_TEMPERATURE - MIN_ICE_WATER_TEMPERATURE);
		}

		// Wind strength picks the base sea colour. The sign of the wind is dropped.
		int seaColor = (Integer) myWindToWaterColorInterpolator.get(Math.abs(windNorma));

		if (iceCover != 0) {
			seaColor = ColorUtil.blendAlpha(seaColor, iceCover, ICE_COLOR);
		}

		// Ice is blended in before the ambient light is applied, so the ice colour is darkened
		// along with the sea.
		seaColor = ColorUtil.multiply(seaColor, stageModel.light.getAmbientLightColor());
		
		int coverColor = stageModel.air.mistColor;

		// During a lightning flash, both the sea and the mist are pushed towards white by the same
		// amount.
		if (stageModel.thunder.isFlash()) {
			float a = stageModel.thunder.findFlashCoverAlpha();
			coverColor = ColorUtil.blendAlpha(coverColor, a, 0xffffff);
			seaColor = ColorUtil.blendAlpha(seaColor, a, 0xffffff);
		}
		
		float sheetCoverAlphaFront = stageModel.air.distanceAirAlpha(myFrontDistance);
		int sheetCoverColorFront = ColorUtil.blendAlpha(seaColor, sheetCoverAlphaFront, coverColor);

		float sheetCoverAlphaBack = stageModel.air.distanceAirAlpha(myBackDistance);
		int sheetCoverColorBack = ColorUtil.blendAlpha(seaColor, sheetCoverAlphaBack, coverColor);

		ColorQuad sheet = myWater.getColorSheet();
		// Vertices 0 and 1 take the back colour and vertices 2 and 3 take the front colour, each
		// blended with mist by its own distance.
		sheet.setVertexColor(0, sheetCoverColorBack);
		sheet.setVertexColor(1, sheetCoverColorBack);
		sheet.setVertexColor(2, sheetCoverColorFront);
		sheet.setVertexColor(3, sheetCoverColorFront);
	}

	private void updateReflectionLight(float distance, float temperature, float windNorma) {
		
		float waterReflectionDistance = myReflectionDistance;
		if (Float.isNaN(waterReflectionDistance)) waterReflectionDistance = distance;

		float scale;
	
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE) {
			// Below the ice limit the output range is 0.2 to 0.2, so the scale is always 0.2.
			scale = FloatFormat.mapRange(temperature, MIN_ICE_WATER_TEMPERATURE, MAX_ICE_WATER_TEMPERATURE, 0.2f, 0.2f);	
		} else {
			// The reflection fades with wind. It is full at wind 4 or less and gone at 10. For
			// example, wind 7 gives 0.5.
			scale = FloatFormat.mapRange(Math.abs(windNorma), 4f, 10f, 1f, 0f);
		}

		float[] colorTransform = ColorTransform.instance.createIdentity();
		stageModel.findColorTransform(colorTransform, waterReflectionDistance);
		ColorTransform.scale(colorTransform, scale);
		TextureUtil.applyColorTransform(myWater.getReflection(), colorTransform);
	}
	
	private void updateMoonWaveSheet() {
		WaveSheet sheet = myWater.getMoonWaveSheet();
		if (sheet == null) return;
		
		SkyModel sky = getLandscapeView().getSkyModel();
		if (sky == null) return;
		
		// Uses the sun while it is above the horizon and the moon otherwise.
		if (stageModel.getAstro().sunMoonState.sunPosition.elevation > 0) {
			sky.getSunPointInsideStage(myTempPoint);
		} else {
			sky.getMoonPointInsideStage(myTempPoint);
		}
		YoStage stage = getYoStage();
		stage.localToGlobal(myTempPoint, myTempPoint);
		float globalSunDiameter = stage.distanceLocalToGlobal(sky.getSunDiameter() / 2);
		float sunShineThroughFactor = getLandscapeView().getSunShineThroughLevel(myTempPoint.getX(), myTempPoint.getY(), globalSunDiameter);
		// The sheet is hidden when no light from the sun or moon reaches the point.
		if (sunShineThroughFactor == 0) {
			sheet.setVisible(false);
			return;
		}
		
		myWater.globalToLocal(myTempPoint, myTempPoint);
		float x = myTempPoint.getX();
		
		boolean visible = true;
		// Unlike the other temperature checks there is no NaN test here, and NaN compares false,
		// so an unknown temperature keeps the sheet visible.
		if (stageModel.getWeather().temperature.getValue() <= MAX_ICE_WATER_TEMPERATURE) visible = false;
		String clouds = stageModel.getWeather().sky.clouds.getValue();
		if (Utils.areEqual(clouds, "mostlyCloudy") || Utils.areEqual(clouds, "overcast")) visible = false;
		
		sheet.setVisible(visible);
		if (!visible) return;
		
		sheet.setX(x);
		doUpdateMoonWaveSheet(sheet);
		ColorTransform.instance.setRgbAlpha(sheet.ctVector, 0xffffff, 0);
		
		sheet.ctVectorUpdated();
	}

	protected void doUpdateMoonWaveSheet(WaveSheet waveSheet) {
		
	}

	public void setShowMoonWaves(boolean value) {
		if (myShowMoonWaves == value) return;
		myShowMoonWaves = value;
	}
	
	/**
	 * Builds a moon wave sheet on the shared wave texture. It copies the source sheet's scale,
	 * period, shift, camera geometry and density so the two sheets line up.
	 */
	public WaveSheet createMoonWaveSheetFromSource(WaveSheet sourceSheet) {
		Texture wavesTexture = getYoStage().getTextureController().waveTextureTask.getTexture();
		
		WaveSheet waveSheet = new WaveSheet(wavesTexture);
		waveSheet.name = "moonWaves_mc";
		
		waveSheet.setWaveIdentityScale(sourceSheet.getWaveIdentityScale());
		
		waveSheet.periodMs = sourceSheet.periodMs;
		waveSheet.waveShiftXDiameter = sourceSheet.waveShiftXDiameter;
		waveSheet.setEyeY(sourceSheet.getEyeY());
		waveSheet.setFocalLength(sourceSheet.getFocalLength());
		waveSheet.setFrontZ(sourceSheet.getFrontZ());
		waveSheet.setBackZ(sourceSheet.getBackZ());
		waveSheet.setDensity(sourceSheet.getDensity());
		
		return waveSheet;
	}

	protected float getDistanceAverage() {
		// The midpoint of the two distances. For example, front 100 and back 300 give 200.
		return myFrontDistance + (myBackDistance - myFrontDistance) / 2;
	}

	protected boolean isNoWaveTemperature() {
		float temperature = stageModel.getWeather().temperature.getValue();
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE) return true;
		return false;
	}

	public void setWindToWaterColorInterpolator(ColorInterpolator value) {
		myWindToWaterColorInterpolator = value;
	}

	public void setReflectionDistance(float value) {
		myReflectionDistance = value;
	}
	
	public void setDistanceRange(float fd, float bd) {
		myFrontDistance = fd;
		myBackDistance = bd;
	}

	@Override
	protected boolean doSpecialEvent(String event) {
		// Handles the "waterSwitchVisible" event by toggling the water's visibility and reporting
		// it as handled.
		if (Utils.areEqual(event, "waterSwitchVisible")) {
			myWater.setVisible(!myWater.isVisible());
			return true;
		}
		return false;
	}

	public Water getWater() {
		return myWater;
	}
	
	
}
