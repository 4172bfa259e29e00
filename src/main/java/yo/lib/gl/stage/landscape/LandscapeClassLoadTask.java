/*
 * Makes a landscape from a LandscapeInfo. An id must either be in the LandscapeInfoCollection or
 * be a remote id. Creation uses the info's class, or PhotoLandscape when the info has no class.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.LibException;
import rs.lib.calendar.Strings;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

/**
 * Loads a landscape by its id: a native landscape is an instance of the class its info names; a
 * landscape of the landscape server, which has no class, is a photo landscape. An id that is
 * neither in the LandscapeInfoCollection nor of the landscape server fails the task.
 */
public class LandscapeClassLoadTask extends LandscapeLoadTask {

	public LandscapeClassLoadTask(YoStage stage, String id) {
		super(stage, id);
	}

	@Override
	protected void doInit() {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(myLandscapeId);
		// A remote id is allowed without an info here, because loadLandscape() loads the manifest
		// and creates the info.
		if (info == null && !LandscapeInfo.isRemote(myLandscapeId)) {
			errorFinish(new LibException("error", Strings.get("Landscape load error"), "unknown landscape id=" + myLandscapeId));
			return;
		}
		loadLandscape(myLandscapeId);
	}

	@Override
	protected Landscape doCreateLandscape(LandscapeInfo info) {
		Class<Landscape> landscapeClass = info.getLandscapeClass();
		if (landscapeClass == null) {
			return new PhotoLandscape();
		}
		try {
			// A class without an accessible no-argument constructor fails with an unchecked
			// exception, because this method may not throw checked ones.
			return landscapeClass.newInstance();
		}
		catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException("can't create landscape, class=" + landscapeClass, e);
		}
	}
}
