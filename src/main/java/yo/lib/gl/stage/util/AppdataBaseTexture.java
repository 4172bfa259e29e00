/*
 * The texture belongs to the stage owner's texture manager. Loading is left to the
 * AppdataTextureDownloadTask builder made for the server path.
 */
package yo.lib.gl.stage.util;

import rs.lib.display.Stage;
import rs.lib.texture.Texture;

/**
 * A texture whose image comes from the appdata server by its server path, for example
 * "flag/256/de.png"; its load task downloads the file through the local cache.
 */
public class AppdataBaseTexture extends Texture {
	public AppdataBaseTexture(Stage stage, String serverPath) {
		super(stage.getOwner().getTextureManager());
		setLoadTaskBuilder(new AppdataTextureDownloadTask.Builder(this, serverPath));
	}
}
