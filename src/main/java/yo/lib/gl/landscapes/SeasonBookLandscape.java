/*
 * doInit builds the shared scene for subclasses: a view with focal length 1 and the land distance
 * passed to the constructor, a ClassicSkyPart, a LandPart holding one SpriteTreeSeasonBook, and a
 * DynamicWindModel bound to the stage model. Only after that does it call addParts, so subclasses
 * can use myWindModel and the book there. It then calls createSound, but only when the stage has a
 * sound manager. doContentPlay passes the play state to the wind model and the sound, and
 * doDispose releases both before the base dispose.
 */
package yo.lib.gl.landscapes;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.LandscapeSound;

/**
 * A native landscape whose parts stand in a season book on the land under the classic sky, moved by
 * a dynamic wind model, with its own sounds while the stage has a sound manager.
 */
public abstract class SeasonBookLandscape extends Landscape {
	/**
	 * Example values: VillageLandscape passes 300, ValleyLandscape 400 and AmericanaLandscape 500.
	 */
	private final float myParallaxDistanceToLand;
	protected DynamicWindModel myWindModel;
	private LandscapeSound mySound;

	protected SeasonBookLandscape(float parallaxDistanceToLand) {
		myParallaxDistanceToLand = parallaxDistanceToLand;
	}

	protected abstract LandscapeSound createSound();

	protected abstract void addParts(LandscapeView view, SpriteTreeSeasonBook book);

	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(myParallaxDistanceToLand);
		setView(view);
		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);

		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		land.add(book);

		myWindModel = new DynamicWindModel();
		myWindModel.setStageModel(getStageModel());
		myWindModel.setPlay(isPlay());

		addParts(view, book);

		if (getStageModel().soundManager != null) {
			mySound = createSound();
			mySound.setPlay(isPlay());
			mySound.start();
		}
	}

	@Override
	protected void doDispose() {
		myWindModel.dispose();
		myWindModel = null;
		if (mySound != null) {
			mySound.dispose();
			mySound = null;
		}
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean value) {
		super.doContentPlay(value);
		myWindModel.setPlay(value);
		if (mySound != null) mySound.setPlay(value);
	}
}
