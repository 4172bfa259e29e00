/*
 * Creates its sky model and ClassicSky when attached and disposes both when detached, so the sky
 * exists only while the part is attached.
 */
package yo.lib.gl.stage.sky;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * The landscape part that shows a ClassicSky behind everything else of its landscape view, with
 * a sky model of its own that the view lays out.
 */
public class ClassicSkyPart extends LandscapePart {
	private SkyModel myModel;
	private ClassicSky mySky;

	public ClassicSkyPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		// The model is built from the stage model that is current at attach time.
		myModel = new SkyModel(getStageModel());
		mySky = new ClassicSky(getYoStage(), myModel);
		// The new sky starts in the part's current play state.
		mySky.setPlay(isPlay());
		// Index 0 places the sky beneath all other content of the container.
		getContentContainer().addChildAt(mySky, 0);
	}

	@Override
	protected void doDetach() {
		// The sky is disposed before its model, since the sky listens to the model.
		mySky.dispose();
		mySky = null;
		myModel.dispose();
		myModel = null;
	}

	@Override
	protected void doPlay(boolean value) {
		// Play can change while detached, when there is no sky.
		if (mySky != null) mySky.setPlay(value);
	}

	public Sky getView() {
		// Returns null while the part is not attached.
		return mySky;
	}
}
