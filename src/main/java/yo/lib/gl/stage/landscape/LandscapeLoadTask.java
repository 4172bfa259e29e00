/*
 * Runs as a composite: first the manifest task if it is needed, then the preload task. Both are
 * added as children, so the load ends only when the last one finishes.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.l.task.CompositeTask;

import yo.lib.gl.stage.YoStage;

/**
 * Makes a landscape for a stage: its info and manifest are found or loaded, the landscape is
 * created and initialised, then preloaded. On success, landscape is ready to be shown.
 */
public abstract class LandscapeLoadTask extends CompositeTask {
	public Landscape landscape;
	protected final YoStage myStage;
	protected final String myLandscapeId;

	protected LandscapeLoadTask(YoStage stage, String landscapeId) {
		myStage = stage;
		myLandscapeId = landscapeId;
		setName(getClass().getSimpleName() + ", id=" + landscapeId);
	}

	/**
	 * Creates the landscape from the info with its manifest; the manifest is loaded first when the
	 * collection does not have it.
	 */
	protected void loadLandscape(String id) {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
		if (info != null && info.hasManifest()) {
			startLandscape(info);
			return;
		}
		final LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(id);
		// startLandscape() runs only after a successful manifest load and only while this task is
		// still running; a failure or an already finished task creates no landscape.
		task.onFinishCallback = e -> {
			if (task.isSuccess() && !isFinished()) startLandscape(task.getInfo());
		};
		add(task);
	}

	private void startLandscape(LandscapeInfo info) {
		Landscape landscape = doCreateLandscape(info);
		landscape.init(myStage, info);
		// landscape is set before the preload child is added, so it can be read while preloading.
		this.landscape = landscape;
		// Adding the preload as a child keeps this composite running until the preload is done.
		add(landscape.createPreloadTask(myStage));
	}

	protected abstract Landscape doCreateLandscape(LandscapeInfo info);

	public String getLandscapeId() {
		return myLandscapeId;
	}
}
