/*
 * Holds the showcase in memory, loads it from and saves it to OptionsDatabase, and hands out the
 * CheckShowcaseVersionTask that refreshes it from the server. Loading reads the showcase row with
 * its groups and rebuilds each group's server info from stored JSON; saving replaces every
 * showcase and group row in one transaction. Where loadShowcase and saveAsync set myShowcase they
 * also rebuild myLandscapeMap from its groups, so the task can ask whether a landscape id was
 * already known.
 */
package yo.lib.model.landscape;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.task.ResultTask;
import rs.lib.util.Utils;
import rs.lib.util3.CrashReporter;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseEntity;

/**
 * Encapsulates access to showcase. It can show cached data and update showcase from server
 */
public class LandscapeShowcaseRepository {

	public static boolean sIsEnabled = true;
	private Showcase myShowcase;

    /**
     * Landscape id as a decimal string mapped to its server info, built from the groups of
     * myShowcase; CheckShowcaseVersionTask uses it to decide whether a landscape is new.
     */
    private Map<String, ServerLandscapeInfo>  myLandscapeMap = new HashMap<String, ServerLandscapeInfo>();

	private ResultTask<Showcase> myUpdateTask;
	private static final String LOG_TAG = "LandscapeShowcaseRepository";

	private Task2.OnFinishCallback onUpdateTaskFinished = new Task2.OnFinishCallback() {
		@Override
		public void onFinish(AsyncTask2 task) {
			// Clearing the field lets the next requestUpdateTask create a fresh task.
			myUpdateTask = null;
		}
	};
	
	/**
     * Getter with lazy loading
     */
   	public synchronized Showcase retrieveShowcase() {
   		// Loads from the database only while nothing is cached; if the database has no showcase
   		// this returns null and tries the load again on each call.
   		if (getShowcase() != null) return getShowcase();
		myShowcase = loadShowcase();
		return getShowcase();
	}
	
	
	public Showcase loadShowcase() {
		long t = System.currentTimeMillis();
    	OptionsDatabase db = OptionsDatabase.geti();
    	ShowcaseDao dao = db.showcaseDao();
    	Showcase showcase = dao.getShowcaseWithGroups();
		if (showcase != null) {
			// Server info must be restored before updateLandscapeMap, which reads
			// group.serverInfo.
			restoreServerGroupInfos(showcase);
		}
		
    	if (getShowcase() == null) {
    		// set only if someone else has not done it
    		updateLandscapeMap(showcase);
    		myShowcase = showcase; 
    	}
    	
    	DebugLog.logSevereFormatted(LOG_TAG, "loadShowcase: finished in %d ms", System.currentTimeMillis() - t);
    	// The freshly loaded object is returned even when myShowcase was kept, so a caller may get
    	// a different instance than getShowcase().
    	return showcase;
	}

	public Showcase getShowcase() {
		return myShowcase;
	}

	private void restoreServerGroupInfos(Showcase showcase) {
		// Whole-response JSON takes precedence; CheckShowcaseVersionTask stores it and blanks
		// serverJson of the groups it kept, so per-group JSON is only the fallback.
		boolean useServerJson = !TextUtils.isEmpty(showcase.entity.serverJson);
		DebugLog.logDebugFormatted(LOG_TAG, "restoreServerGroupInfos: using server json %b", useServerJson);
		if (useServerJson) {
			readShowcaseJson(showcase);
		}
		else {
			List<GroupEntity> groups = showcase.groups;
			Gson gson = new Gson();
			for (int i = 0; i < groups.size(); i++) {
				GroupEntity group = groups.get(i);
				// Groups with empty JSON keep their serverInfo unchanged.
				if (TextUtils.isEmpty(group.serverJson)) continue;
				ServerGroupInfo groupInfo = gson.fromJson(group.serverJson, ServerGroupInfo.class);
				group.serverInfo = groupInfo;
			}
		}
	}

	private void readShowcaseJson(Showcase showcase) {
		List<GroupEntity> groups = showcase.groups;
		Gson gson = new Gson();
		try {
			ServerShowcaseInfo serverShowcase = gson.fromJson(showcase.entity.serverJson, ServerShowcaseInfo.class);
			Map<Long, ServerGroupInfo> groupMap = serverShowcase.groupMap();
			for (int i = 0; i < groups.size(); i++) {
				GroupEntity group = groups.get(i);
				// Groups whose id is not in the stored response get null serverInfo, which
				// updateLandscapeMap skips.
				group.serverInfo = groupMap.get(group.groupId);
			}

			// Version timestamp and group count are taken from the stored response as well.
			showcase.entity.versionTimestamp = serverShowcase.versionTimestamp;
			showcase.entity.groupCount = serverShowcase.totalGroupCount;
		} catch (Exception e) {
			// Any parse failure is reported and swallowed, leaving whatever was assigned before
			// it.
			CrashReporter.Companion.logException(e);
		}
	}

	public ResultTask<Showcase> requestUpdateTask() {
		Utils.processWorkerQueue();
		DebugLog.logDebugTagged(LOG_TAG, "requestUpdateTask");
		if (myUpdateTask != null) {
			// A held task that is not running throws, so a task returned here must be started
			// before the next call; a running one is shared with the new caller.
			if (!myUpdateTask.isRunning()) throw new IllegalStateException("UpdateTask is running unexpectedly");
			return myUpdateTask;
		}

		myUpdateTask = new CheckShowcaseVersionTask(this);
		// The callback releases the task when it finishes so a later call can create a new one.
		myUpdateTask.onFinishCallback = onUpdateTaskFinished;
		return myUpdateTask;
	}

	public ServerLandscapeInfo getLandscapeInfo(String id) {
		return myLandscapeMap.get(id);
	}

	public void saveAsync(final Showcase showcase) {
		Utils.processWorkerQueue();
		DebugLog.logDebugFormatted(LOG_TAG, "saveAsync: %s", showcase);
		// With nothing cached the showcase is published at once so readers see data before the
		// database write; otherwise it replaces the cache only after the write completes.
		final boolean isCacheEmpty = myShowcase == null;
		if (isCacheEmpty) {
			// cache is empty, cache showcase right now to provide listeners with data
			myShowcase = showcase;
			updateLandscapeMap(showcase);
		}

		ResultTask task = new ResultTask() {

			@Override
			protected void doRun() {
				onSaveToDb(showcase);
				if (!isCacheEmpty) {
					// we can update cache asynchroniously
					myShowcase = showcase;
					updateLandscapeMap(showcase);
				}
			}
		};

		task.start();
	}
	
	@Deprecated
	private void onSaveToDb(final Showcase showcase) {
		DebugLog.logSevereFormatted(LOG_TAG, "onSaveToDb");
		final OptionsDatabase db = OptionsDatabase.geti();
		final ShowcaseDao dao = db.showcaseDao();
		
		db.runInTransaction(new Runnable() {
			public void run() {
				// Delete and insert run in one transaction, so the tables never hold a mix of old
				// and new rows.
				dao.deleteAll();
				dao.insertAll(showcase.entity);
				GroupEntity[] groups = new GroupEntity[showcase.groups.size()];
				showcase.groups.toArray(groups);
				dao.insertAll(groups);
			}
		});				
	}
	
	private synchronized void updateLandscapeMap(Showcase showcase) {
		// Rebuilt from scratch each time; a null showcase leaves the map empty.
		myLandscapeMap.clear();
		if (showcase == null) {
			return;
		}
		
		final List<GroupEntity> groups = showcase.groups;
		for (int i = 0; i < groups.size(); i++) {
			GroupEntity group = groups.get(i);
			ServerGroupInfo groupServerInfo = group.serverInfo;
			Utils.assertNotNull(groupServerInfo, "Server group info is null");
			// Groups without server info are skipped after the assertion.
			if (groupServerInfo == null) continue;
			for (int j = 0; j < groupServerInfo.landscapes.size(); j++) {
				ServerLandscapeInfo landscapeInfo = group.serverInfo.landscapes.get(j);
				// Keys use Long.toString of the id, the same form CheckShowcaseVersionTask builds
				// for its lookup.
				String id = Long.toString(landscapeInfo.id);
				myLandscapeMap.put(id, landscapeInfo);
			}
		}
		
		DebugLog.logSevereFormatted(LOG_TAG, "updateLandscapeMap: size %d", myLandscapeMap.size());
	}

	public void update(ShowcaseEntity showcase) {
		DebugLog.logDebugFormatted(LOG_TAG, "update: %s", showcase);
		// Single-row writes run on the calling thread, which the assertion requires not to be the
		// worker thread.
		Utils.assertNotWorkerThread();
		OptionsDatabase db = OptionsDatabase.geti();
		ShowcaseDao dao = db.showcaseDao();
		dao.update(showcase);
	}

	public void update(GroupEntity group) {
		DebugLog.logDebugFormatted(LOG_TAG, "update: %s", group);
		// Same thread rule as the showcase update above.
		Utils.assertNotWorkerThread();
		OptionsDatabase db = OptionsDatabase.geti();
		ShowcaseDao dao = db.showcaseDao();
		dao.update(group);
	}
}
