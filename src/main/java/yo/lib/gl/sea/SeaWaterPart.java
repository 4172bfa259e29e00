/*
 * Sea water surface with a looping wave sound: at init it loads the sound if a sound manager
 * exists, and doInitWater sizes the water to a fixed rectangle scaled by the vector scale and sets
 * up a perspective wave sheet, plus a moon wave sheet when moon waves are shown. The update hooks
 * set wave amplitude from squared 2D wind speed and keep the sound in step with play state and
 * temperature. Every sound call is guarded because waveSound stays null without a sound manager.
 */
package yo.lib.gl.sea;

import rs.lib.display.Rectangle;
import rs.lib.sound.Sound;
import rs.lib.sound.SoundManager;
import rs.lib.texture.Texture;
import rs.lib.util.FloatFormat;
import yo.lib.gl.effects.water.WaveSheet;
import yo.lib.gl.stage.landscape.parts.ClassicWaterPart;

public class SeaWaterPart extends ClassicWaterPart {
	
	/**
	 * Unscaled water area; with a vector scale of 2 it becomes (144, 20, 1780, 158).
	 */
	private static final Rectangle waterBounds = new Rectangle(72, 10, 890, 79);
	
	private Sound waveSound;
	
	public SeaWaterPart() {
		super("waterPart_mc", "beacon_mc");
	}

	protected void doInit () {
		super.doInit();
		
		SoundManager sman = getSoundManager();
		if (sman != null) {
			waveSound = new Sound(sman, "yolib/waves_loop_1.ogg");
			waveSound.priority = 5;
			waveSound.setVolume(0.2f);
		}
	}
	
	protected void doDispose () {
		if (waveSound != null) waveSound.dispose();
	}
	
	protected void doAttach () {
		super.doAttach();
		if (waveSound != null) {
			// Applies the temperature and play rules before the loop is started.
			updateSoundState();
			waveSound.setPlay(true);
		}
	}
	
	protected void doDetach () {
		super.doDetach();
		if (waveSound != null) waveSound.setPlay(false);
	}
	
	protected void doInitWater () {
		float s = getVectorScale();
		Rectangle r = new Rectangle(waterBounds.getX() * s, waterBounds.getY() * s, waterBounds.getWidth() * s, waterBounds.getHeight() * s);
		myWater.setBounds2(r);
		
		// Same span as the yachts' channel depths and close to the wave sheet's 400 to 1700 Z
		// range below.
		setDistanceRange(400, 1500);
		
		Texture tex = getYoStage().getTextureController().waveTextureTask.getTexture();
		WaveSheet ws = new WaveSheet(tex);
		ws.name = "sea wave sheet";
		
		myWater.setWaveSheet(ws);
		ws.setWaveIdentityScale(6 * s);
		ws.periodMs = 2000;
		ws.waveShiftXDiameter = 20;
		ws.setFocalLength(200f);
		ws.setEyeY(300 * s);
		ws.setX(500 * s);
		ws.setFrontScreenWidth(400 * s);
		ws.setFrontZ(400);
		ws.setBackZ(1700);
		
		// The moon sheet copies the main sheet, then narrows its front to 20 scaled units so it
		// forms a strip under the moon.
		if (myShowMoonWaves) {
			WaveSheet ms = createMoonWaveSheetFromSource(ws);
			ms.name = "sea Moon wave sheet";
			ms.setFrontScreenWidth(20 * s);
			ms.setBackZ(1700);
			
			myWater.setMoonWaveSheet(ms);
		}
	}
	
	protected void doUpdateWaveSheet () {
		WaveSheet ws = myWater.getWaveSheet();
		if (ws == null) return;
		
		// Squaring makes amplitude respond to wind strength regardless of direction sign.
		float windSpeed = stageModel.getWindSpeed2d();
		float sqrWind = windSpeed * windSpeed;
			
		float minDensity = 0.00005f * 2f;
		float maxDensity = 0.0001f * 2f;
		float density = FloatFormat.mapRange(sqrWind, 0, (float)Math.pow(15, 2), minDensity, maxDensity);
		float minAmplitude = 0.5f;
		float maxAmplitude = 1f;
		// Squared wind from 0 up to 400 (20 squared) maps onto amplitude 0.5 to 1, so calm water
		// keeps half-height waves.
		float amplitude = FloatFormat.mapRange(sqrWind, 0, (float)Math.pow(20, 2), minAmplitude, maxAmplitude);
		
		// Density is a fixed value; only amplitude follows the wind.
		ws.setDensity(0.00004f);
		ws.setAmplitude(amplitude);
		
		if (waveSound != null) updateSoundState();
	}
	
	protected void doUpdateMoonWaveSheet (WaveSheet ms) {
		float windSpeed = stageModel.getWindSpeed2d();
		float sqrWind = windSpeed * windSpeed;
		
		float minAmplitude = 0.4f;
		float maxAmplitude = 0.7f;
		// Moon waves use the same 0 to 400 input range but a lower 0.4 to 0.7 amplitude band.
		float amplitude = FloatFormat.mapRange(sqrWind, 0, (float)Math.pow(20, 2), minAmplitude, maxAmplitude);
		
		float minDensity = 0.01f;
		float maxDensity = 0.02f;
		float density = FloatFormat.mapRange(sqrWind, 0, (float)Math.pow(20, 2), minDensity, maxDensity);
		
		boolean isFrozen = isNoWaveTemperature();
		
		ms.setDensity(0.0005f);
		ms.setAmplitude(amplitude);
	}
	
	protected void doPlay (boolean value) {
		super.doPlay(value);
		// Re-evaluates the sound so pausing the part also silences the loop.
		if (waveSound != null) updateSoundState();
	}

	private void updateSoundState () {
		if (waveSound == null) return;
		
		float temperature = stageModel.getWeather().temperature.getValue();
		// Unknown temperature (NaN) counts as liquid water; at -3 degrees the loop stops, at -1 it
		// plays if the part is playing.
		boolean isActive = isPlay() && (Float.isNaN(temperature) || temperature > -2);
		waveSound.setPlay(isActive);
	}
}
