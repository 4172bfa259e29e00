/*
 * Keeps LandscapeInfoCollection and the landscape table of OptionsDatabase in step.
 * readFromDatabase first registers the native landscapes, then applies every stored row to the
 * LandscapeInfo with the same id, creating infos for ids not already present, and keeps each row
 * in myEntityMap. After observeInfoCollection is called, collection changes that include a full
 * change are copied back into those cached rows and written in one batch by a ResultTask.
 */
package yo.lib.model.landscape;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.signal.SignalEvent;
import rs.lib.task.ResultTask;
import rs.lib.util.Utils;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta;
import yo.lib.gl.stage.landscape.LandscapeInfoDelta;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;

public class LandscapeRepository {
	/**
	 * Stored rows by landscape id; updateEntity reuses and overwrites these objects, so each id
	 * maps to a single entity.
	 */
	private HashMap<String, LandscapeInfoEntity> myEntityMap = new HashMap<String, LandscapeInfoEntity>();
    public static final String DEFAULT_LANDSCAPE_ID = "com.yowindow.village";
	private static final String LOG_TAG = "LandscapeRepository";
    
    public void readFromDatabase() {
    	// Native landscapes go in first so the lookup below finds them and applies stored state to
    	// them instead of creating duplicates.
    	addNativeLandscapes();
    	long t = System.currentTimeMillis();
    	OptionsDatabase db = OptionsDatabase.geti();
    	LandscapeDao dao = db.landscapeDao();
    	List<LandscapeInfoEntity> entities = dao.getAll();
    	LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
    	for (int i = 0; i < entities.size(); i++) {
    		LandscapeInfoEntity entity = entities.get(i);
    		myEntityMap.put(entity.landscapeId, entity);
    		LandscapeInfo info = collection.get(entity.landscapeId);
    		if (info == null) {
    			// not a native landscape
				info = new LandscapeInfo(entity.landscapeId, SystemContext.getInstance().taskRunner);
				collection.put(info);
    		}
    		// Stored state overrides whatever the native descriptor or a new info started with.
    		readInfo(info, entity);
    	}
			
		DebugLog.logDebugFormatted(LOG_TAG, "readFromDatabase: %d records in %d ms", entities.size(), System.currentTimeMillis() - t);
    }
    
    public void observeInfoCollection() {
    	// Only changes made after this call are written back to the database.
    	LandscapeInfoCollection.geti().onChange.add(onLandscapeCollectionChange);
    }
    
    /**
     * Update db records which are affected by changes of LandscapeInfo-s
     */
    private final EventListener<Event> onLandscapeCollectionChange = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			// Expects the SignalEvent payload to be a LandscapeInfoCollectionDelta whose map keys
			// are landscape ids, each with its list of deltas.
			LandscapeInfoCollectionDelta collectionDelta = (LandscapeInfoCollectionDelta)((SignalEvent)e).data;
    		Map<String, ArrayList<LandscapeInfoDelta>> map = collectionDelta.map;
    		HashSet<String> toUpdate = new HashSet<String>();
    		for (String id : map.keySet()) {
    			ArrayList<LandscapeInfoDelta> deltas = map.get(id);
    			for (int i = 0; i < deltas.size(); i++) {
    				LandscapeInfoDelta delta = deltas.get(i);
    				// Only deltas with all set cause a write, and one is enough for an id;
    				// example: deltas [partial, all, partial] add the id once, at the second.
    				if (delta.all) {
    					toUpdate.add(id);
    					break;
    				}
    			}
    		}
    		
    		// No task is started when no id needs writing.
    		if (toUpdate.isEmpty()) return;
    		
    		handleLandscapeChange(toUpdate);
		}
	};

    private void handleLandscapeChange(Set<String> updateIds) {
		DebugLog.logDebugFormatted(LOG_TAG,"handleLandscapeChange: count=%d", updateIds.size());
		
		final List<LandscapeInfoEntity> entityList = new ArrayList<LandscapeInfoEntity>();
		for (String id : updateIds) {
			// Ids no longer in the collection yield null and are left out of the batch.
			LandscapeInfoEntity entity = updateEntity(id);
			if (entity == null) continue;
			
			DebugLog.logSevereFormatted(LOG_TAG,"handleLandscapeChange: updating %s", id);
			entityList.add(entity);
		}
		
		// The batch is written in a ResultTask, off the caller's thread; the list is built before it
		// starts and is not changed afterwards.
		final ResultTask task = new ResultTask() {
			
			@Override
			protected void doRun() {
				OptionsDatabase db = OptionsDatabase.geti();
				LandscapeDao dao = db.landscapeDao();
				LandscapeInfoEntity[] entities = new LandscapeInfoEntity[entityList.size()];
				entityList.toArray(entities);
				DebugLog.logDebugFormatted(LOG_TAG, "storing %d entities", entities.length);
				// The whole batch goes to the database in one insertAll call.
				dao.insertAll(entities);
				DebugLog.logDebugTagged(LOG_TAG, "storing finished");
			}
		};
		
		task.start();
	}

    private LandscapeInfoEntity updateEntity(String id) {
    	LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
    	Utils.assertNotNull(info, "landscapeInfo null");
    	if (info == null) {
    		// the landscape is no longer in the collection
    		return null;
    	}
    	
		// Reuses the row loaded by readFromDatabase or an earlier update, creating and caching a
		// new one for ids never stored.
		LandscapeInfoEntity entity = myEntityMap.get(id);
		if (entity == null) {
			if (DebugFlags.isLogging) {
				DebugLog.logDebugFormatted(LOG_TAG, "updateEntity: creating entity %s", id);
			}
			entity = new LandscapeInfoEntity();
			myEntityMap.put(id, entity);
		}
		entity.landscapeId = info.getId();
		entity.isNew = info.isNew();
		entity.isNotified = info.isNotified();
		entity.isReloadPending = info.isReloadPending();
		entity.timestamp = info.getTimestamp();
		// The orientation infos are copied, so later changes to the LandscapeInfo do not alter the
		// entity queued for writing.
		entity.landscapeOrientationInfo = info.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE).copy();
		entity.portraitOrientationInfo = info.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT).copy();
		entity.filesExpirationGmt = info.getFilesExpirationGmt();
		
		return entity;
	}

	private void readInfo(LandscapeInfo info, LandscapeInfoEntity entity) {
    	// Inverse of updateEntity over the same fields apart from the id, so a field added to one
    	// method needs adding to the other.
    	info.setNew(entity.isNew);
    	info.setNotified(entity.isNotified);
    	info.setReloadPending(entity.isReloadPending);
    	info.setTimestamp(entity.timestamp);
    	info.setOrientationInfo(Configuration.ORIENTATION_LANDSCAPE, entity.landscapeOrientationInfo);
    	info.setOrientationInfo(Configuration.ORIENTATION_PORTRAIT, entity.portraitOrientationInfo);
    	info.setFilesExpirationGmt(entity.filesExpirationGmt);
	}

	private void addNativeLandscapes() {
		NativeLandscapes.LandscapeDescriptor[] landscapes = NativeLandscapes.landscapes;
		for (int i = 0; i < landscapes.length; i++) {
			NativeLandscapes.LandscapeDescriptor descriptor = landscapes[i];
			LandscapeInfo info = NativeLandscapes.createLandscapeInfo("landscape", descriptor);
			// Descriptors for which createLandscapeInfo returns null are skipped.
			if (info == null) continue;
			LandscapeInfoCollection.geti().put(info);
		}
	}
}
