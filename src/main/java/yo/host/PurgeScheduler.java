/*
 * Schedules, at most once per interval, a background cleanup of stored app data and of downloaded
 * photo-landscape folders that nothing currently references. purge compares the current time with
 * a persisted next-purge time, advances that time, and hands a composite task to the shared purge
 * manager. The composite may hold an appdata purge, gated by a remote config flag, and a landscape
 * purge built from a snapshot of in-use photo ids. The list of folders to delete is captured when
 * the task is built, but deletion happens only when the task runs.
 */
package yo.host;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.filecache.FilePurgeManager;
import rs.lib.task.ResultTask;
import rs.lib.time.DateUtil;
import yo.host.options.GeneralOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.appdata.PurgeAppdataFilesTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.skyeraser.log.StreamUtils;
import yo.wallpaper.settings.WallpaperSettings;

public class PurgeScheduler {
	// one day in milliseconds
	private static long purgeInterval = 86400000L;

	public void purge() {
		DebugLog.logDebug("onPurgeTime()");
		long nextTime = GeneralOptions.getNextFilesPurgeTime();
		long now = DateUtil.currentTime();
		// An invalid stored time, as on first run, triggers a purge immediately. The next time is
		// advanced before the task is built, so a failed purge is not retried until the interval
		// passes; for example, now = T stores T + 86400000.
		if (DateUtil.isInvalid(nextTime) || (now > nextTime)) {
			GeneralOptions.setNextFilesPurgeTime(now + purgeInterval);
			Task2 task = createPurgeTask();
			FilePurgeManager.getInstance().schedulePurge(task);
		}
	}

	/**
	 * Creates a task that purges unused appdata files and unused server photo landscapes.
	 */
	private Task2 createPurgeTask() {
		CompositeTask composite = new CompositeTask();
		RemoteConfigController remoteConfig = YoHost.getInstance().getRemoteConfigController();
		if (remoteConfig.getConfigBoolean("purge_appdata")) {
			composite.add(new PurgeAppdataFilesTask());
		}
		// The landscape subtask is null when the landscape folder is missing or cannot be listed,
		// and the composite can then be empty.
		Task2 subTask = createServerLandscapesPurgeTask(LocationInfoCollection.geti().cloneCollectedIds());
		if (subTask != null) {
			composite.add(subTask);
		}
		return composite;
	}

	private Task2 createServerLandscapesPurgeTask(Set<String> idSet) {
		final File parentDir = LandscapeServer.resolveFile("landscape");
		if (!parentDir.exists()) {
			return null;
		}
		// Collects the short photo ids whose folders must survive. These come from every collected
		// location's landscape, the default village landscape, the wallpaper selection, the geo
		// location's landscape, and the random rotation's current and next ids.
		final Set activeIdSet = new HashSet<>();
		LocationInfoCollection locationCollection = LocationInfoCollection.geti();
		for (String id : idSet) {
			final LocationInfo info = locationCollection.get(id);
			ServerLocationInfo serverInfo = info.getServerInfo();
			// A district whose parent city is missing from the collection is reported and skipped,
			// so its landscape is not protected in this pass.
			if (serverInfo.isDistrict()) {
				String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
				if (LocationInfoCollection.geti().get(cityId) == null) {
					Crashlytics.setString("locationId", id);
					Crashlytics.setString("cityId", cityId);
					Crashlytics.logException(new IllegalStateException("cityInfo missing"));
					continue;
				}
			}
			String landscapeId = info.findLandscapeId();
			// Ids that are not remote have no folder under this directory and are ignored.
			if (!LandscapeInfo.isRemote(landscapeId)) continue;
			String photoId = PhotoLandscape.parseShortId(landscapeId);
			activeIdSet.add(photoId);
		}
		{
			String landscapeId = "com.yowindow.village";
			if (LandscapeInfo.isRemote(landscapeId)) {
				String photoId = PhotoLandscape.parseShortId(landscapeId);
				activeIdSet.add(photoId);
			}
		}

		{
			String landscapeId = WallpaperSettings.getSelectedLandscapeId();
			if (LandscapeInfo.isRemote(landscapeId)) {
				String photoId = PhotoLandscape.parseShortId(landscapeId);
				activeIdSet.add(photoId);
			}
		}

		{
			GeoLocationInfo info = YoHost.getInstance().getModel().getLocationManager().getGeoLocationInfo();
			if (info != null) {
				String landscapeId = info.getLandscape();
				if (LandscapeInfo.isRemote(landscapeId)) {
					String photoId = PhotoLandscape.parseShortId(landscapeId);
					activeIdSet.add(photoId);
				}
			}
		}

		{
			RandomLandscapeManager random = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
			String landscapeId = random.getCurrentId();
			if (LandscapeInfo.isRemote(landscapeId)) {
				String photoId = PhotoLandscape.parseShortId(landscapeId);
				activeIdSet.add(photoId);
			}
		}

		{
			RandomLandscapeManager random = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
			String landscapeId = random.getNextId();
			if (LandscapeInfo.isRemote(landscapeId)) {
				String photoId = PhotoLandscape.parseShortId(landscapeId);
				activeIdSet.add(photoId);
			}
		}


		FilenameFilter filter = (dir, filename) -> isPurgeableLandscape(activeIdSet, dir, filename);

		File[] files = parentDir.listFiles(filter);
		// listFiles returns null on an I/O error or when the path is not a directory, and then no
		// task is created.
		if (files == null) return null;
		if (files.length > 0) DebugLog.logDebug("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + files.length);
		return new ResultTask() {
			@Override
			protected void doRun() {
				for (File file : files) {
					DebugLog.logDebug("createPurgeUnusedServerPhotoLandscapesTask: removing " + file.getAbsolutePath());
					StreamUtils.deleteDirectory(file);
				}
			}
		};
	}

	/**
	 * Returns true if the entry is a directory of a photo landscape that is not in use.
	 */
	private static boolean isPurgeableLandscape(Set idSet, File dir, String filename) {
		// Only directories qualify, so loose files in the landscape folder are never purged.
		File file = new File(dir, filename);
		if (!file.isDirectory()) return false;
		if (idSet.contains(filename)) return false;
		String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(filename);
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		// A folder with no matching landscape info is still purged, and the missing info is only
		// reported.
		if (info == null) {
			Crashlytics.logException(new RuntimeException("info missing for a photo landscape on disk while purging"));
			Crashlytics.setString("landscapeId", landscapeId);
		}
		return true;
	}
}
