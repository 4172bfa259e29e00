/*
 * A ResultTask whose doRun reads all rows of appdata_files through OptionsDatabase's AppdataDao
 * and stores them as the result that getEntities hands back.
 */
package yo.lib.model.appdata;

import java.util.List;

import rs.lib.task.ResultTask;

import yo.lib.model.database.OptionsDatabase;

/**
 * Reads every appdata file record from the database off the calling thread.
 */
public class LoadAppdataFileEntities extends ResultTask<List<AppdataFileEntity>> {
	@Override
	protected void doRun() {
		setResult(OptionsDatabase.geti().appdataDao().getAllFileEntities());
	}

	public List<AppdataFileEntity> getEntities() {
		return getResult();
	}
}
