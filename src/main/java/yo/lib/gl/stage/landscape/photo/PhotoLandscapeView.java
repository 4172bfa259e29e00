/*
 * Builds a landscape view from a ClassicSkyPart and a PhotoLand, and can download the landscape's
 * files from the landscape server. For debug parallax, a listener on the stage ticker advances a
 * phase angle each frame and sets two parallax rotations from it. The listener is attached only
 * while debug animation is on and is removed on dispose.
 */
package yo.lib.gl.stage.landscape.photo;

import java.io.File;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.filecache.FileTask;
import rs.lib.l.task.Task2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.model.server.LandscapeServer;

/**
 * A view of a photo landscape: the sky and the photo's land. For debugging, the view can turn its
 * parallax by itself, one turn per 1/speed seconds.
 */
public class PhotoLandscapeView extends LandscapeView {
	private final PhotoLand myPhotoLand;
	/**
	 * Guards setDebugParallaxAnimation, so that the tick listener is added or removed only once.
	 */
	private boolean myIsDebugParallaxAnimation = false;
	/**
	 * NaN means that no override is set, and the manifest or default speed applies.
	 */
	private float myDebugParallaxSpeed = Float.NaN;
	/**
	 * The angle in radians. It only grows, and each frame adds delta / 1000 * speed * 2π.
	 */
	private double myParallaxPhase = 0;

	private final EventListener<Event> onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The speed is in turns per second.
			float speed = myDebugParallaxSpeed;
			if (Float.isNaN(speed)) {
				ParallaxInfo parallaxInfo = getInfo().getManifest().getParallaxInfo();
				// If the manifest has no parallax info, the class default ParallaxInfo.SPEED_RPS
				// is used.
				speed = parallaxInfo != null ? parallaxInfo.getSpeedRps() : ParallaxInfo.SPEED_RPS;
			}
			// For example, a 16 ms frame at 0.5 turns per second adds 0.016 * 0.5 * 2π, about 0.05
			// rad.
			myParallaxPhase += getStageModel().ticker.delta / 1000.0 * speed * 2 * Math.PI;
			// The second rotation runs a quarter turn ahead of the first.
			setParallaxRotation((float) myParallaxPhase, (float) (myParallaxPhase + Math.PI / 2));
		}
	};

	public PhotoLandscapeView(Landscape landscape, LandscapeViewInfo info) {
		super(landscape, info);
		// The sky part is added before the land part.
		addSkyPart(new ClassicSkyPart("sky"));
		myPhotoLand = new PhotoLand("land");
		addLandPart(myPhotoLand);
	}

	@Override
	protected void doDispose() {
		// Detaches the tick listener from the stage ticker, so it no longer calls into a disposed
		// view.
		setDebugParallaxAnimation(false);
		super.doDispose();
	}

	public PhotoLand getPhotoLand() {
		return myPhotoLand;
	}

	/**
	 * Downloads a file of the landscape from the landscape server into the landscape's folder. On
	 * the main thread.
	 */
	public Task2 createFileDownloadTask(String fileName) {
		String id = getInfo().getLandscapeInfo().getId();
		// The server URL is built from the short id, which is the last segment of the landscape
		// id, and the file name.
		String url = LandscapeServer.resolvePhotoFileUrl(PhotoLandscape.parseShortId(id), fileName);
		// The destination is the landscape's local path, which PhotoLandscape.doInit sets for
		// remote landscapes.
		return new FileTask(url, new File(getInfo().getLandscapeInfo().getLocalPath()));
	}

	public void setDebugParallaxAnimation(boolean value) {
		// Calling with the current value does nothing, which prevents the listener from being
		// added twice.
		if (myIsDebugParallaxAnimation == value) return;
		myIsDebugParallaxAnimation = value;
		// Own parallax animation is switched together with the ticker listener.
		setOwnParallaxAnimation(value);
		if (value) {
			getStageModel().ticker.onTick.add(onTick);
		}
		else {
			getStageModel().ticker.onTick.remove(onTick);
		}
	}

	/**
	 * NaN means the speed of the view manifest.
	 */
	public void setDebugParallaxSpeed(float value) {
		myDebugParallaxSpeed = value;
	}
}
