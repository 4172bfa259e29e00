/*
 * Turns a wind speed into the sock's pose. setWindSpeed stores the speed and calls update, which
 * mirrors the shape to face the wind and rotates it between hanging and straight. setPlay runs a
 * 50 ms Timer whose ticks advance myTimeMs and call update, so the flutter moves only while
 * playing. The constructor also calls update, so the pose is right before the first tick.
 */
package yo.lib.gl.effects.windSock;

import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.TexturedShape;

/**
 * A wind sock on its pole: it points where the wind blows, hangs down in calm air, stands out
 * straight from 10 m/s, and flutters while it plays. The sock image points to the right around
 * its pivot.
 */
public class WindSock {
	private static final long FRAME_MS = 50;
	private static final float FULL_WIND = 10;
	private static final float HANG_ANGLE = (float) Math.toRadians(70);
	private static final float FLUTTER_ANGLE = (float) Math.toRadians(4);
	private final TexturedShape mySock;
	private float myWindSpeed = 0;
	private long myTimeMs = 0;
	private Timer myTimer;

	private final EventListener<Event> onTimer = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			myTimeMs += FRAME_MS;
			update();
		}
	};

	public WindSock(DisplayObjectContainer container, TexturedShape sock) {
		mySock = sock;
		if (sock.parent != container) container.addChild(sock);
		update();
	}

	public void dispose() {
		setPlay(false);
	}

	public void setPlay(boolean value) {
		// Returns early when the wanted state already holds, so a repeated start makes no second
		// timer and a repeated stop touches no null timer.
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

	/**
	 * m/s across the screen, positive to the right.
	 */
	public void setWindSpeed(float value) {
		myWindSpeed = value;
		update();
	}

	private void update() {
		// Example: at -5 m/s, k is 0.5 and direction is -1, so the sock is mirrored and turned by
		// -(35° + flutter). The flutter swings up to 2° with a period of 2π·150 ≈ 942 ms.
		float k = Math.min(1, Math.abs(myWindSpeed) / FULL_WIND);
		float direction = myWindSpeed < 0 ? -1 : 1;
		float flutter = (float) Math.sin(myTimeMs / 150.0) * FLUTTER_ANGLE * k;
		mySock.setScaleX(direction * Math.abs(mySock.getScaleX()));
		// The sock hangs down on the side it points to.
		mySock.setRotation(direction * ((1 - k) * HANG_ANGLE + flutter));
	}
}
