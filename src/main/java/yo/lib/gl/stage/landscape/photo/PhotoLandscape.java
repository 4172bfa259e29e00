/*
 * Sets up a landscape whose content comes from photo files and hands its view handling to a
 * PhotoViewsController. During init, a remote landscape without a local path is given one under
 * the landscape server's local root, so that later file downloads have a destination folder. The
 * controller is created once, in doInit, and the preload step passes the shared composite task on
 * to it.
 */
package yo.lib.gl.stage.landscape.photo;

import rs.lib.l.task.CompositeTask;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.server.LandscapeServer;

/**
 * A landscape made of a photo, its mask and optional depth and parallax maps, with the sky above
 * the photo's horizon. The files are in a folder or a landscape file; those of a landscape of the
 * landscape server are downloaded into landscape/&lt;short id&gt;. PhotoViewsController picks the
 * default or the night view.
 */
public class PhotoLandscape extends Landscape {
	private PhotoViewsController myViewsController;

	/**
	 * The last segment of the id, e.g. "1001" of "http://host/l/1001".
	 */
	public static String parseShortId(String id) {
		// If the id has no slash, lastIndexOf returns -1 and the whole id is returned; an id
		// ending in a slash yields an empty string.
		return id.substring(id.lastIndexOf("/") + 1);
	}

	@Override
	protected void doInit() {
		// Only remote landscapes get a derived folder, and an existing local path is never
		// overwritten.
		if (LandscapeInfo.isRemote(info.getId()) && info.getLocalPath() == null) {
			info.setLocalPath(LandscapeServer.resolveFile(LandscapeServer.LOCAL_LANDSCAPE_ROOT_PATH + "/" + parseShortId(info.getId())).getAbsolutePath());
		}
		myViewsController = new PhotoViewsController();
		// The controller is added to the root part, so doContributePreloadTask depends on doInit
		// having run first.
		getRootPart().add(myViewsController);
	}

	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
		// The controller appends its own preload steps to the composite task; the stage argument
		// is not used here.
		myViewsController.afterManifestPreload(task);
	}

	public boolean isManifestLoaded() {
		// Reads the info's manifest flag at the time of the call; nothing is cached.
		return info.hasManifest();
	}
}
