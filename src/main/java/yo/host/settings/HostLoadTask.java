package yo.host.settings;

import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.task.ResultTask;

import yo.host.YoHost;
import yo.host.remoteconfig.RemoteConfigTaskGroup;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;

/**
 * The host's one load: the remote config (init, and the first fetch on a first start), the
 * options file and the locations in the database; then the host model is made and the options are
 * read into it, before YoHost.onLoad runs.
 */
public class HostLoadTask extends CompositeTask {
	public HostLoadTask() {
		setName("HostLoadTask");
	}

	@Override
	protected void doInit() {
		add(new RemoteConfigTaskGroup(), true);
		add(Options.getRead().createLoadTask());
		// the location repository defers to the controller of the thread that makes it: the main one
		YoRepository.geti().getLocationRepository();
		// Room does not read on the main thread: the locations are read on a worker
		add(new ResultTask<Object>() {
			@Override
			protected void doRun() {
				YoRepository.geti().getLocationRepository().readFromDatabase();
				YoRepository.geti().getLandscapeRepository().readFromDatabase();
			}
		});
	}

	@Override
	protected void doFinish(AsyncTask2 e) {
		super.doFinish(e);
		YoRepository.geti().getLandscapeRepository().observeInfoCollection();
		HostModel model = new HostModel();
		YoHost.getInstance().setModel(model);
		OptionsSync sync = model.getOptionsSync();
		sync.start();
		sync.subscribe();
	}
}
