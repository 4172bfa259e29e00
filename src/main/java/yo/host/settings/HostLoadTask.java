/*
 * doInit adds three subtasks: the remote config group, the options load, and a worker task that
 * fills the location and landscape repositories from the database. After they finish, doFinish
 * starts observing landscape info, builds the HostModel and sets it on YoHost. It then starts the
 * model's options sync and subscribes it.
 */
package yo.host.settings;

import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.task.ResultTask;

import yo.host.YoHost;
import yo.host.remoteconfig.RemoteConfigTaskGroup;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;

/**
 * The host's one load: the remote config (init, and the first fetch on a first start), the
 * options file and the locations and landscapes in the database; then the host model is made and the options are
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
		// Room does not read on the main thread: the locations and landscapes are read on a worker;
		// the repositories are made here, on the main thread, whose controller they keep
		LocationRepository locations = YoRepository.geti().getLocationRepository();
		LandscapeRepository landscapes = YoRepository.geti().getLandscapeRepository();
		add(new ResultTask<Object>() {
			@Override
			protected void doRun() {
				// Both reads run in turn on one worker; the landscapes wait for the locations.
				locations.readFromDatabase();
				landscapes.readFromDatabase();
			}
		});
	}

	@Override
	protected void doFinish(AsyncTask2 e) {
		super.doFinish(e);
		// Observing starts only here, after the database read has finished.
		YoRepository.geti().getLandscapeRepository().observeInfoCollection();
		HostModel model = new HostModel();
		YoHost.getInstance().setModel(model);
		OptionsSync sync = model.getOptionsSync();
		sync.start();
		sync.subscribe();
	}
}
