/*
 * Combines a landscape load task with, when the shared images are still loading, a manual task
 * that waits for them, so the landscape is shown only after both finish. doFinish then hands the
 * loaded landscape to the stage, or disposes it when the composite did not succeed.
 */
package yo.lib.gl.stage;

import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

/**
 * Loads a landscape and shows it on the stage; nothing is loaded when the stage already shows it.
 * With preview set, the stage marks the landscape as only previewed. A landscape loaded by a task
 * that fails or is cancelled is disposed.
 */
public class YoStageLandscapeSelectTask extends CompositeTask {
	public boolean preview = false;
	private final YoStage myStage;
	private final String myLandscapeId;
	private LandscapeLoadTask myLoadTask;

	public YoStageLandscapeSelectTask(YoStage stage, String landscapeId) {
		myStage = stage;
		myLandscapeId = landscapeId;
		setName("YoStageLandscapeSelectTask, id=" + landscapeId);
	}

	@Override
	protected void doInit() {
		Landscape current = myStage.getLandscape();
		// When the stage already shows this id, no child is added, myLoadTask stays null and
		// doFinish does nothing.
		if (current != null && Utils.areEqual(current.info.getId(), myLandscapeId)) return;
		myLoadTask = LandscapeLoadTaskFactory.build(myStage, myLandscapeId);
		add(myLoadTask);
		// the landscape's parts take the stage's shared images when they attach
		CompositeTask sharedImages = myStage.getTextureController().requestLoadTask();
		if (sharedImages.isRunning()) {
			ManualTask wait = new ManualTask();
			// The manual task is completed from the shared load's finish signal, whatever its
			// outcome.
			sharedImages.onFinishSignal.add((EventListener) e -> wait.done());
			add(wait);
		}
	}

	@Override
	protected void doFinish(AsyncTask2 e) {
		super.doFinish(e);
		if (myLoadTask == null) return;
		Landscape landscape = myLoadTask.landscape;
		// Clearing the field makes a second finish call do nothing.
		myLoadTask = null;
		if (!isSuccess()) {
			if (landscape != null) landscape.dispose();
			return;
		}
		myStage.landscapePreview = preview;
		myStage.setLandscape(landscape);
	}

	public String getLandscapeId() {
		return myLandscapeId;
	}
}
