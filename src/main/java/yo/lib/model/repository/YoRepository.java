package yo.lib.model.repository;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.database.LocationRepository;

/**
 * The app's repositories, one of each for the process, made on first use.
 */
public class YoRepository {
	private static YoRepository ourInstance;
	private AppdataRepository myAppdataRepository;
	private LocationRepository myLocationRepository;
	private LandscapeRepository myLandscapeRepository;
	private LandscapeShowcaseRepository myShowcaseRepository;

	/**
	 * Opens the options database; runs once, when the host is created.
	 */
	public static void init() {
		OptionsDatabase.init();
	}

	public static synchronized YoRepository geti() {
		if (ourInstance == null) ourInstance = new YoRepository();
		return ourInstance;
	}

	public synchronized AppdataRepository getAppDataRepository() {
		if (myAppdataRepository == null) myAppdataRepository = new AppdataRepository();
		return myAppdataRepository;
	}

	public synchronized LocationRepository getLocationRepository() {
		if (myLocationRepository == null) myLocationRepository = new LocationRepository();
		return myLocationRepository;
	}

	public synchronized LandscapeRepository getLandscapeRepository() {
		if (myLandscapeRepository == null) myLandscapeRepository = new LandscapeRepository();
		return myLandscapeRepository;
	}

	public synchronized LandscapeShowcaseRepository getShowcaseRepository() {
		if (myShowcaseRepository == null) myShowcaseRepository = new LandscapeShowcaseRepository();
		return myShowcaseRepository;
	}
}
