package yo.lib.model.repository;

import yo.lib.model.appdata.AppdataRepository;

/**
 * The app's repositories, one of each for the process, made on first use.
 */
public class YoRepository {
	private static YoRepository ourInstance;
	private AppdataRepository myAppdataRepository;

	public static synchronized YoRepository geti() {
		if (ourInstance == null) ourInstance = new YoRepository();
		return ourInstance;
	}

	public synchronized AppdataRepository getAppDataRepository() {
		if (myAppdataRepository == null) myAppdataRepository = new AppdataRepository();
		return myAppdataRepository;
	}
}
