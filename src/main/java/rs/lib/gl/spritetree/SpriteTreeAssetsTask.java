/*
 * Loads an atlas image and its FlatBuffers data as two child tasks of one composite task. When
 * both are done, it turns the frame list into a name-to-rectangle map and builds a SpriteTree into
 * diskResult. On failure it disposes any texture already loaded, so that texture is not left
 * loaded with nothing holding it.
 */
package rs.lib.gl.spritetree;

import java.util.HashMap;

import rs.lib.DebugLog;
import rs.lib.display.Rectangle;
import rs.lib.gl.spritetree.atlas.AtlasData;
import rs.lib.gl.spritetree.atlas.AtlasFrame;
import rs.lib.gl.spritetree.atlas.AtlasResourceTask;
import rs.lib.l.task.AsyncTask2;
import rs.lib.texture.Renderer;
import rs.lib.texture.SimpleTextureLoadTask;
import rs.lib.texture.Texture;
import rs.lib.util.Utils;

/**
 * Loads the sprite tree at path: path.png is the atlas image and path.bin its frames and
 * symbols, both from the assets or both from files. The tree is built on the renderer's thread.
 */
public class SpriteTreeAssetsTask extends SpriteTreeTask {
	private final String path;
	private final boolean isAssetsPath;
	private SimpleTextureLoadTask textureTask;
	private AtlasResourceTask<AtlasData> binTask;

	public SpriteTreeAssetsTask(Renderer renderer, String path, boolean isAssetsPath) {
		super(renderer);
		this.path = path;
		this.isAssetsPath = isAssetsPath;
		this.setName("SpriteTreeAssetsTask, path=" + path);
	}

	@Override
	protected void doInit() {
		// With a disposed renderer the task cancels without adding any child tasks.
		if (this.renderer.isDisposed()) {
			this.cancel();
			return;
		}
		this.textureTask = new SimpleTextureLoadTask(this.renderer, this.path + ".png", this.isAssetsPath);
		this.add(this.textureTask);
		this.binTask = new AtlasResourceTask<>(this.path + ".bin", this.isAssetsPath, AtlasData::parse);
		this.add(this.binTask);
	}

	@Override
	protected void doFinish(AsyncTask2 e) {
		super.doFinish(e);
		if (!this.isSuccess()) {
			// The texture may have loaded even though the data failed; it is disposed unless that
			// has already happened.
			if (this.textureTask != null && this.textureTask.getTexture() != null && !this.textureTask.getTexture().isDisposed()) {
				this.textureTask.getTexture().dispose();
			}
			return;
		}
		AtlasData data = this.binTask.getResult();
		Texture texture = this.textureTask.getTexture();
		texture.setName(this.path);
		HashMap<String, Rectangle> frames = new HashMap<>();
		int n = data.getFrameCount();
		for (int i = 0; i < n; i++) {
			AtlasFrame frame = data.getFrame(i);
			// Each text number goes through Utils.parseIntOrZero; a frame name seen twice keeps
			// the last rectangle.
			frames.put(frame.getName(), new Rectangle(Utils.parseIntOrZero(frame.getX()), Utils.parseIntOrZero(frame.getY()), Utils.parseIntOrZero(frame.getWidth()), Utils.parseIntOrZero(frame.getHeight())));
		}
		// The atlas takes over the texture, so SpriteTree.dispose() will dispose it.
		this.diskResult = new SpriteTree(new TextureAtlas(texture, frames), data);
		DebugLog.logDebug("SpriteTreeAssetsTask done, path=" + this.path + ", frames=" + n + ", symbols=" + data.getSymbolCount());
	}
}
