/*
 * Creates the four load tasks, and with them their textures, at construction, and bundles them
 * lazily into a single composite in requestLoadTask. A stage and a select task that both ask for
 * it therefore share one load. dispose cancels a load that is still running and frees each texture
 * and sprite tree that exists and is not already disposed.
 */
package yo.lib.gl.stage;

import rs.lib.gl.spritetree.SpriteTreeAssetsTask;
import rs.lib.l.task.CompositeTask;
import rs.lib.texture.Renderer;
import rs.lib.texture.SimpleTextureLoadTask;

/**
 * The images every landscape of a stage shares, from the assets: the rainbow, the waves, the
 * shared landscape sprites (smoke puffs, hearts, eggs) and the aircraft (jets, airplanes,
 * balloons). The textures exist at once; requestLoadTask() loads their pixels.
 */
public class YoStageTextureController {
	public final SimpleTextureLoadTask rainbowTextureTask;
	public final SimpleTextureLoadTask waveTextureTask;
	public final SpriteTreeAssetsTask landscapeShareTask;
	public final SpriteTreeAssetsTask aircraftsTask;
	private CompositeTask myLoadTask;

	public YoStageTextureController(Renderer renderer) {
		rainbowTextureTask = new SimpleTextureLoadTask(renderer, "yolib/rainbow.png");
		waveTextureTask = new SimpleTextureLoadTask(renderer, "yolib/waves.png");
		landscapeShareTask = new SpriteTreeAssetsTask(renderer, "yolib/landscape_share", true);
		aircraftsTask = new SpriteTreeAssetsTask(renderer, "yolib/aircrafts", true);
	}

	/**
	 * One task that loads all the shared images; the same task on every call.
	 */
	public CompositeTask requestLoadTask() {
		if (myLoadTask == null) {
			CompositeTask task = new CompositeTask();
			task.setName("YoStageTextureController.loadTask");
			task.add(rainbowTextureTask);
			task.add(waveTextureTask);
			task.add(landscapeShareTask);
			task.add(aircraftsTask);
			myLoadTask = task;
		}
		return myLoadTask;
	}

	/**
	 * Package-private, so the stage can tell whether some owner already asked for the load before
	 * starting one itself.
	 */
	boolean isLoadRequested() {
		return myLoadTask != null;
	}

	public void dispose() {
		// The load is cancelled first, so no running task is left working on textures that are
		// freed below.
		if (myLoadTask != null && myLoadTask.isRunning()) myLoadTask.cancel();
		if (!rainbowTextureTask.getTexture().isDisposed()) rainbowTextureTask.getTexture().dispose();
		if (!waveTextureTask.getTexture().isDisposed()) waveTextureTask.getTexture().dispose();
		if (landscapeShareTask.getSpriteTree() != null) landscapeShareTask.getSpriteTree().dispose();
		if (aircraftsTask.getSpriteTree() != null) aircraftsTask.getSpriteTree().dispose();
	}
}
