/*
 * Draws and animates a grazing or walking animal from texture frames. createHorseSource gathers
 * one TextureSet per entry of TRACK_NAMES, in that order, and the constructor receives those sets.
 * Callers queue tracks by name on the TrackStack. tick() advances the front track, moves the
 * animal while that track walks, and drops the front track when it finishes and another one waits
 * behind it. showFrame() draws the current frame with its bottom centre on the origin.
 * updateLocation() maps (worldX, worldY) to the on-screen position, and updateScale() applies the
 * scale and the mirroring.
 */
package yo.lib.gl.animals.horse;

import java.util.ArrayList;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.movieclip.HorseSource;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSet;
import rs.lib.texture.TexturedShape;

/**
 * A horse (role 0) or a cow (role 1) of a meadow: a frame animation that plays its tracks one
 * after another. Tracks are drawn facing left; direction 2 mirrors them. The walking tracks move
 * the animal along x at WALK_SPEED (pixels per second at scale 1) in its direction. Its position
 * is (worldX, worldY), in the ground's plane when a location transform is set.
 */
public class Horse extends DisplayObjectContainer {
	/**
	 * The index of a name here is the index of its set in myTextureSets, so
	 * TrackStack.add("walk_left") uses set 3. Set 0 ("stand_left") is also what shows while the
	 * stack is empty.
	 */
	public static final String[] TRACK_NAMES = {"stand_left", "graze_left", "start_walk_left", "walk_left",
			"stop_walk_left", "start_walk_head_down_left", "walk_head_down_left"};
	/**
	 * At 20 frames per second, one frame lasts 50 ms of tick time.
	 */
	public static final float FPS = 20;
	public static final float WALK_SPEED = 30;

	/**
	 * The tracks of an atlas: track "graze_left" is the frames "graze_left_1", "graze_left_2"
	 * ... Null when the atlas lacks a track.
	 */
	public static HorseSource createHorseSource(int role, TextureAtlas atlas) {
		TextureSet[] sets = new TextureSet[TRACK_NAMES.length];
		for (int i = 0; i < TRACK_NAMES.length; i++) {
			ArrayList<TextureRegion> frames = new ArrayList<TextureRegion>();
			// Frames are numbered from 1, and the loop stops at the first gap. With "graze_left_1"
			// to "graze_left_3" present and "graze_left_4" absent, the track gets 3 frames, even
			// if a "graze_left_5" exists.
			while (atlas.hasFrame(TRACK_NAMES[i] + "_" + (frames.size() + 1))) {
				frames.add(atlas.getTexture(TRACK_NAMES[i] + "_" + (frames.size() + 1)));
			}
			// A single track with no frames makes the whole source null, so there is never a
			// source with an empty set.
			if (frames.size() == 0) return null;
			sets[i] = new TextureSet(frames.toArray(new TextureRegion[0]));
		}
		return new HorseSource(sets);
	}

	public static class Animation {
		private final TextureSet mySet;
		/**
		 * The frame is kept as a float so that fractional progress adds up across short ticks;
		 * getFrame() truncates it.
		 */
		private float myFrame = 0;

		Animation(TextureSet set) {
			mySet = set;
		}

		public void setFrame(int frame) {
			// The frame is clamped to the valid range: with 5 frames, setFrame(9) gives 4 and
			// setFrame(-1) gives 0.
			myFrame = Math.max(0, Math.min(frame, getFrameCount() - 1));
		}

		public int getFrame() {
			return (int) myFrame;
		}

		public int getFrameCount() {
			return mySet.getFrames().length;
		}
	}

	public class Track {
		public final String name;
		private final Animation myAnimation;
		private boolean myIsFinished = false;

		Track(String name, TextureSet set) {
			this.name = name;
			myAnimation = new Animation(set);
		}

		public Animation getAnimation() {
			return myAnimation;
		}

		/**
		 * Jumps to the last frame and ends the track; the next one in the stack starts.
		 */
		public void finish() {
			myAnimation.setFrame(myAnimation.getFrameCount() - 1);
			myIsFinished = true;
			showFrame();
		}

		/**
		 * Walking, grazing and standing go on until another track follows.
		 */
		public boolean isLooping() {
			// "stand_left", "graze_left", "walk_left" and "walk_head_down_left" loop. The start
			// and stop transitions play once.
			return !name.startsWith("start_") && !name.startsWith("stop_");
		}

		public boolean isWalking() {
			// This is true for the start, walk and head-down walk tracks, but not for
			// "stop_walk_left". A start track therefore already moves the animal.
			return name.contains("walk") && !name.startsWith("stop_");
		}
	}

	public class TrackStack {
		private final ArrayList<Track> myTracks = new ArrayList<Track>();

		public Track add(String name) {
			int index = -1;
			for (int i = 0; i < TRACK_NAMES.length; i++) {
				// An unknown name leaves index at -1 and throws below; nothing is added to the
				// stack.
				if (TRACK_NAMES[i].equals(name)) index = i;
			}
			if (index == -1) throw new IllegalArgumentException("Unknown horse track, name=" + name);
			Track track = new Track(name, myTextureSets[index]);
			myTracks.add(track);
			// Only the first track is drawn at once. Later tracks wait until tick() reaches them.
			if (myTracks.size() == 1) showFrame();
			return track;
		}

		public void clear() {
			myTracks.clear();
		}

		/**
		 * The track that plays, or the last one, finished, whose last frame stays on; null before
		 * the first track.
		 */
		public Track getCurrent() {
			return myTracks.size() == 0 ? null : myTracks.get(0);
		}

		public int size() {
			return myTracks.size();
		}

		void next() {
			// The last track is never removed, so a finished track at the bottom of the stack
			// keeps showing its last frame.
			if (myTracks.size() > 1) {
				myTracks.remove(0);
			}
		}
	}

	private final int myRole;
	private final TextureSet[] myTextureSets;
	private final TexturedShape myShape;
	private final TrackStack myTrackStack = new TrackStack();
	private float myWorldX = 0;
	private float myWorldY = 0;
	private float[] myLocationTransform;
	private int myDirection = 1;
	private float myScale = 1;

	public Horse(int role, TextureSet[] textureSets) {
		myRole = role;
		myTextureSets = textureSets;
		// textureSets[0] must hold at least one frame, because the shape starts on it before any
		// track exists.
		myShape = new TexturedShape(textureSets[0].getFrames()[0]);
		addChild(myShape);
		showFrame();
	}

	public int getRole() {
		return myRole;
	}

	public TrackStack getTrackStack() {
		return myTrackStack;
	}

	/**
	 * Plays the current track for dt milliseconds: a track that ends hands over to the next one,
	 * and a looping track does so at the end of a loop.
	 */
	public void tick(long dt) {
		Track track = myTrackStack.getCurrent();
		// With an empty stack, tick does nothing: no frame change and no movement.
		if (track == null) return;
		if (!track.myIsFinished) {
			Animation a = track.myAnimation;
			// With dt 50 ms, the frame advances by 50 * 20 / 1000 = 1.
			a.myFrame += dt * FPS / 1000;
			if (a.myFrame >= a.getFrameCount()) {
				// A looping track wraps around only while nothing is queued behind it. With a
				// track waiting, it finishes at the end of its current loop instead, so the
				// handover happens on a loop boundary.
				if (track.isLooping() && myTrackStack.size() == 1) {
					a.myFrame %= a.getFrameCount();
				} else {
					a.myFrame = a.getFrameCount() - 1;
					track.myIsFinished = true;
				}
			}
			if (track.isWalking()) {
				// Direction 1 subtracts and moves the animal left; direction 2 moves it right. At
				// scale 1 and dt 100 ms, the animal moves 30 * 1 * 100 / 1000 = 3 pixels. A
				// finished track does not move it.
				setWorldX(myWorldX - WALK_SPEED * myScale * dt / 1000 * (myDirection == 2 ? -1 : 1));
			}
		}
		// The next track becomes current in the same tick, and showFrame below draws its first
		// frame.
		if (track.myIsFinished && myTrackStack.size() > 1) {
			myTrackStack.next();
		}
		showFrame();
	}

	private void showFrame() {
		Track track = myTrackStack.getCurrent();
		// With no track, the first frame of set 0 is drawn, as in the constructor.
		TextureSet set = track != null ? track.myAnimation.mySet : myTextureSets[0];
		int frame = track != null ? track.myAnimation.getFrame() : 0;
		TextureRegion region = set.getFrames()[frame];
		myShape.setTexture(region);
		// the feet stand on the location, in the middle
		myShape.setX(-region.getFrame().getWidth() / 2);
		myShape.setY(-region.getFrame().getHeight());
	}

	public float getWorldX() {
		return myWorldX;
	}

	public void setWorldX(float value) {
		myWorldX = value;
		updateLocation();
	}

	public float getWorldY() {
		return myWorldY;
	}

	public void setWorldY(float value) {
		myWorldY = value;
		updateLocation();
	}

	/**
	 * An affine matrix {a, b, c, d, e, f}: x = a * worldX + b * worldY + c, y = d * worldX + e *
	 * worldY + f. Null puts the animal at (worldX, worldY).
	 */
	public void setLocationTransform(float[] value) {
		myLocationTransform = value;
		updateLocation();
	}

	private void updateLocation() {
		float[] m = myLocationTransform;
		if (m == null) {
			setX(myWorldX);
			setY(myWorldY);
			return;
		}
		// With m = {1, 0, 0, 0, 0.5, 10}, worldX 4 and worldY 20, the animal is placed at (4, 20).
		setX(m[0] * myWorldX + m[1] * myWorldY + m[2]);
		setY(m[3] * myWorldX + m[4] * myWorldY + m[5]);
	}

	public int getDirection() {
		return myDirection;
	}

	/**
	 * 1 faces left, 2 faces right.
	 */
	public void setDirection(int value) {
		myDirection = value;
		updateScale();
	}

	public float getScale() {
		return myScale;
	}

	public void setScale(float value) {
		myScale = value;
		updateScale();
	}

	private void updateScale() {
		// A negative scaleX mirrors the left-facing frames: scale 0.5 with direction 2 gives
		// scaleX -0.5 and scaleY 0.5.
		setScaleX(myDirection == 2 ? -myScale : myScale);
		setScaleY(myScale);
	}
}
