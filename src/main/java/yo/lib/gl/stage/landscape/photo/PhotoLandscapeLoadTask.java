/*
 * Connects a Uri to the generic landscape loading flow, using the Uri's string as the landscape id
 * and always creating a PhotoLandscape.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;

/**
 * Loads a photo landscape from a landscape file or folder (file: Uri) or a document (content:
 * Uri); its manifest is read from there when the LandscapeInfoCollection does not have it.
 */
public class PhotoLandscapeLoadTask extends LandscapeLoadTask {

	public PhotoLandscapeLoadTask(YoStage stage, Uri uri) {
		// The full Uri string, scheme included, becomes the landscape id that doInit loads.
		super(stage, uri.toString());
	}

	@Override
	protected void doInit() {
		// myLandscapeId holds the Uri string that the constructor passed to the super class.
		loadLandscape(myLandscapeId);
	}

	@Override
	protected Landscape doCreateLandscape(LandscapeInfo info) {
		// The info argument is ignored, so every landscape this task loads is a photo landscape.
		return new PhotoLandscape();
	}
}
