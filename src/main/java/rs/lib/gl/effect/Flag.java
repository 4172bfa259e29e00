/*
 * Draws a waving flag as 16 textured quads whose corner heights follow a travelling sine wave. The
 * constructor cuts the texture into strips and subscribes update() to a Timer that runs only while
 * the flag is on a stage. setSize and setWindSpeed redraw at once, and each update advances the
 * phase by the time elapsed since the last one.
 */
package rs.lib.gl.effect;

import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

/**
 * A flag waving in the wind, cut from its texture into vertical strips. A wave runs along the
 * flag away from the pole: it is flat at the pole and grows toward the free edge. The stronger
 * the wind (m/s), the higher and faster the wave, up to 10 m/s; with no wind the flag is flat.
 */
public class Flag extends DisplayObjectContainer {
	private static final int STRIPS = 16;
	private final TexturedShape[] strips = new TexturedShape[STRIPS];
	private final Timer timer = new Timer(16);
	private final EventListener<Event> tick = e -> update();
	private float width;
	private float height;
	private float windSpeed;
	private float phase;
	private long lastTime = -1;

	public Flag(Texture texture) {
		float stripWidth = texture.getWidth() / (float) STRIPS;
		for (int i = 0; i < STRIPS; i++) {
			TextureRegion region = new TextureRegion(texture, new Rectangle(i * stripWidth, 0, stripWidth, texture.getHeight()));
			strips[i] = new TexturedShape(region, true);
			addChild(strips[i]);
		}
		timer.getEventDispatcher().add(tick);
		setSize(texture.getWidth(), texture.getHeight());
	}

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
		update();
	}

	public void setWindSpeed(float value) {
		windSpeed = value;
		update();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Resetting lastTime makes the first update after attachment skip the phase step, so time
		// spent off stage doesn't make the wave jump.
		lastTime = -1;
		timer.start();
	}

	@Override
	protected void doStageRemoved() {
		timer.stop();
		super.doStageRemoved();
	}

	private void update() {
		long now = System.currentTimeMillis();
		float strength = Math.min(1, Math.abs(windSpeed) / 10f);
		// Phase advances 0.002 per millisecond, scaled by 1 + 4 * strength: at 5 m/s the strength
		// is 0.5, so 16 ms adds 0.096.
		if (lastTime != -1) phase += (now - lastTime) * 0.002f * (1 + 4 * strength);
		lastTime = now;
		// The wave is at most 8% of the flag height, e.g. 4 px for a 100 px flag at 5 m/s.
		float amplitude = height * 0.08f * strength;
		float stripWidth = width / STRIPS;
		for (int i = 0; i < STRIPS; i++) {
			float left = wave(i * stripWidth, amplitude);
			float right = wave((i + 1) * stripWidth, amplitude);
			TexturedShape s = strips[i];
			s.setX(i * stripWidth);
			// Vertices 0 to 3 are top-left, top-right, bottom-right and bottom-left of the strip;
			// neighbouring strips compute their shared edge from the same x, so they meet without
			// gaps.
			s.setVertexPosition(0, 0, left);
			s.setVertexPosition(1, stripWidth, right);
			s.setVertexPosition(2, stripWidth, height + right);
			s.setVertexPosition(3, 0, height + left);
		}
	}

	private float wave(float x, float amplitude) {
		// Guards the division by width; x / width also scales the amplitude, so x = 0 at the pole
		// stays flat.
		if (width == 0) return 0;
		return amplitude * (x / width) * (float) Math.sin(x / width * 2 * Math.PI - phase);
	}
}
