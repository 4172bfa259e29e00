/*
 * Lays out glinting wave shapes in perspective rows and animates them on a 40 ms timer. Any
 * geometry setter calls invalidate(), which rebuilds every wave at once through validate() and
 * then positions them. animate() sets each wave's sway and alpha from the shared time, the period
 * and the wave's own random phase. The colour transform applies to the whole sheet.
 */
package yo.lib.gl.effects.water;

import java.util.ArrayList;

import rs.lib.color2.ColorTransform;
import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

/**
 * Wave glints on a water surface seen in perspective. The eye is eyeY above the water; a row of
 * waves at depth z lies eyeY * focalLength / z below the horizon (the sheet's y 0), and is
 * frontScreenWidth * frontZ / z wide, centred on the sheet's x. Rows go from frontZ to backZ.
 * While playing, each wave glints with the period and sways by waveShiftXDiameter.
 */
public class WaveSheet extends DisplayObjectContainer {
	private static final int ROW_COUNT = 8;
	private static final int MAX_WAVES_PER_ROW = 40;
	private static final long FRAME_MS = 40;
	/**
	 * The colour transform of the waves; call ctVectorUpdated() after changing it.
	 */
	public float[] ctVector = ColorTransform.instance.createIdentity();
	/**
	 * periodMs is read on every frame, so a change shows at the next timer event.
	 */
	public long periodMs = 2000;
	public float waveShiftXDiameter = 0;
	private final TextureRegion myRegion;
	private final ArrayList<TexturedShape> myWaves = new ArrayList<TexturedShape>();
	/**
	 * Each entry holds base x, row y, phase in 0 to 1 and perspective factor, matching the wave at
	 * the same index.
	 */
	private final ArrayList<float[]> myWaveStates = new ArrayList<float[]>();
	private float myWaveIdentityScale = 1;
	private float myEyeY = 100;
	private float myFocalLength = 100;
	private float myFrontZ = 100;
	private float myBackZ = 1000;
	private float myDensity = 0.0001f;
	private float myAmplitude = 1;
	private float myFrontScreenWidth = 100;
	private boolean myIsValid = false;
	/**
	 * Time advances by exactly 40 ms per timer event, whatever the real interval.
	 */
	private long myTimeMs = 0;
	private Timer myTimer;

	private final EventListener<Event> onTimer = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			myTimeMs += FRAME_MS;
			animate();
		}
	};

	public WaveSheet(Texture texture) {
		// The region covers the whole texture, at least 1 x 1 pixels.
		myRegion = new TextureRegion(texture, new Rectangle(0, 0, Math.max(1, texture.getWidth()), Math.max(1, texture.getHeight())));
	}

	@Override
	protected void doDispose() {
		setPlay(false);
		super.doDispose();
	}

	void setPlay(boolean value) {
		// A timer exists exactly while the sheet plays, so a repeated value returns early.
		if ((myTimer != null) == value) return;
		if (value) {
			myTimer = new Timer(FRAME_MS);
			myTimer.getEventDispatcher().add(onTimer);
			myTimer.start();
			return;
		}
		myTimer.stop();
		myTimer.getEventDispatcher().remove(onTimer);
		myTimer = null;
	}

	public void ctVectorUpdated() {
		setColorTransform(ctVector);
	}

	private void invalidate() {
		myIsValid = false;
		// Every setter rebuilds all waves immediately, so setting five parameters rebuilds five
		// times.
		validate();
	}

	/**
	 * Lays the waves out in their rows again.
	 */
	private void validate() {
		if (myIsValid) return;
		myIsValid = true;
		for (TexturedShape wave : myWaves) {
			wave.dispose();
		}
		myWaves.clear();
		myWaveStates.clear();
		// If backZ is not behind frontZ, or frontZ is not positive, the sheet stays empty.
		if (myBackZ <= myFrontZ || myFrontZ <= 0) return;
		// Rows are evenly spread in 1/z, so they are evenly spread on the screen.
		float inverseFront = 1 / myFrontZ;
		float inverseBack = 1 / myBackZ;
		for (int row = 0; row < ROW_COUNT; row++) {
			// With frontZ 100 and backZ 1000, row 0 is at z 100, row 7 at z 1000, and row 1 at 1 /
			// (0.01 - 0.009 / 7), about 114.8.
			float z = 1 / (inverseFront + (inverseBack - inverseFront) * row / (ROW_COUNT - 1));
			float perspective = myFocalLength / z;
			float rowY = myEyeY * perspective;
			float rowWidth = myFrontScreenWidth * myFrontZ / z;
			// At frontZ 100, a front screen width of 100 and density 0.0001, row 0 is 100 wide and
			// gets round(2.5) = 3 waves. The back row is 10 wide, rounds to 0, and is raised to 1
			// wave.
			int count = Math.max(1, Math.min(MAX_WAVES_PER_ROW, Math.round(rowWidth * myDensity * 250)));
			// The size scales with perspective: at focal length 100, a wave at z 100 is 10 x 2.5,
			// and one at z 1000 is 1 x 0.25.
			float waveSize = myWaveIdentityScale * 10 * perspective;
			for (int i = 0; i < count; i++) {
				TexturedShape wave = new TexturedShape(myRegion);
				wave.setSize(waveSize, waveSize / 4);
				// Each wave falls at a random spot within its own slot of width rowWidth / count,
				// so the spacing stays even but irregular.
				float x = -rowWidth / 2 + rowWidth * (i + (float) Math.random()) / count;
				// base x, base y, phase, perspective
				myWaveStates.add(new float[] {x - waveSize / 2, rowY, (float) Math.random(), perspective});
				myWaves.add(wave);
				addChild(wave);
			}
		}
		// The new waves get their sway and alpha at once, even when the sheet is not playing.
		animate();
	}

	private void animate() {
		int n = myWaves.size();
		for (int i = 0; i < n; i++) {
			float[] state = myWaveStates.get(i);
			// With periodMs 2000, myTimeMs 500 and phase 0, the angle is pi / 2 and the sine is 1.
			double angle = 2 * Math.PI * ((double) myTimeMs / periodMs + state[2]);
			TexturedShape wave = myWaves.get(i);
			// The sway scales with perspective, so distant waves move less; at sine 1, a wave sits
			// waveShiftXDiameter / 2 * perspective right of its base.
			wave.setX(state[0] + (float) Math.sin(angle) * waveShiftXDiameter / 2 * state[3]);
			wave.setY(state[1]);
			// Alpha swings between 0 and the amplitude; at sine 1, it equals the amplitude.
			wave.setAlpha(myAmplitude * (0.5f + 0.5f * (float) Math.sin(angle)));
		}
	}

	public float getWaveIdentityScale() {
		return myWaveIdentityScale;
	}

	public void setWaveIdentityScale(float value) {
		myWaveIdentityScale = value;
		invalidate();
	}

	public float getEyeY() {
		return myEyeY;
	}

	public void setEyeY(float value) {
		myEyeY = value;
		invalidate();
	}

	public float getFocalLength() {
		return myFocalLength;
	}

	public void setFocalLength(float value) {
		myFocalLength = value;
		invalidate();
	}

	public float getFrontZ() {
		return myFrontZ;
	}

	public void setFrontZ(float value) {
		myFrontZ = value;
		invalidate();
	}

	public float getBackZ() {
		return myBackZ;
	}

	public void setBackZ(float value) {
		myBackZ = value;
		invalidate();
	}

	public float getDensity() {
		return myDensity;
	}

	public void setDensity(float value) {
		// An unchanged density skips the rebuild.
		if (myDensity == value) return;
		myDensity = value;
		invalidate();
	}

	/**
	 * How strongly the waves glint, 0 to 1.
	 */
	public void setAmplitude(float value) {
		myAmplitude = value;
		// Only alpha depends on the amplitude, so the waves are redrawn without a rebuild.
		animate();
	}

	public void setFrontScreenWidth(float value) {
		myFrontScreenWidth = value;
		invalidate();
	}
}
