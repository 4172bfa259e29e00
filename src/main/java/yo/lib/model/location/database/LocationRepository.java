/*
 * Keeps location infos and their database rows in step. On startup, readFromDatabase loads stored
 * entities into LocationInfoCollection, and storeLocationInfosToDb bulk-copies the collection into
 * the table. Once observeLocationInfoCollection is called, each added info gets a LocationEntity
 * and a change listener; any change marks the entity savePending and schedules a deferred save.
 * The save writes only pending entities on a background SaveTask and runs one save at a time,
 * restarting for requests that arrive mid-save. Entity and listener maps are touched from the main
 * thread, guarded unless protection is switched off.
 */
package yo.lib.model.location.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;
import rs.lib.task.ResultTask;
import rs.lib.thread.DeferredFunction;
import rs.lib.util.Utils;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

@SuppressWarnings("WeakerAccess")

public class LocationRepository  {
    private static final String LOG_TAG = "LocationRepository";
    /**
     * Set when save() is called while a SaveTask is still running; the finish listener then starts
     * one more save instead of running two at once.
     */
    private boolean myIsSavePending;
    /**
     * Non-null exactly while a save is in flight; save() uses it as the busy flag.
     */
    private Task2 myRunningSaveTask;
    private final Runnable onValidate = ()->save();
    private EventListener onSaveTaskFinish = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Runs when a SaveTask finishes. If another save was requested meanwhile, a new task
            // is built from the entities that became pending since; otherwise the busy flag is
            // cleared.
            DebugLog.logDebugTagged(LOG_TAG,"onSaveTaskFinish()");
            DebugLog.logDebugTagged(LOG_TAG, "onEvent: save complete, time=" + (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
            // Detach from the finished task before replacing it, so the old task keeps no
            // reference back to this listener.
            myRunningSaveTask.onFinishSignal.remove(this);
            if (myIsSavePending) {
                myIsSavePending = false;
                DebugLog.logDebugTagged(LOG_TAG, "restarting save task ...");
                myRunningSaveTask = new SaveTask(getEntitiesForSaving());
                myRunningSaveTask.setName("myRunningSaveTask");
                myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
                try {
                    myRunningSaveTask.start();
                }
                catch (OutOfMemoryError e) {
                    DebugLog.analyticsAssertNoLabel("LocationRepository, myRunningSaveTask.start(), OutOfMemory");
                }
            } else {
               myRunningSaveTask = null;
               DebugLog.logDebugTagged(LOG_TAG, "save finished");
            }
        }
    };

    /**
     * JSON node for the default location, parsed by readLocationInfosFromDb when no stored row has
     * that id.
     */
    public static final String OXFORD_LOCATION_INFO_NODE_STRING = "        {\n" +
            "            \"landscape\": \"com.yowindow.village\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:2640729\",\n" +
            "                \"name\": \"Oxford\",\n" +
            "                \"path\": \"2635167/6269131/2640729\",\n" +
            "                \"latitude\": \"51.75\",\n" +
            "                \"longitude\": \"-1.26\",\n" +
            "                \"e_time_zone\": \"01:00\",\n" +
            "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
            "                \"icao\": \"EGTK\",\n" +
            "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
            "            }\n" +
            "        }\n" +
            "\t    ]\n" +
            "    }";
    /**
     * Location id to entity, one entry per observed info; the set getEntitiesForSaving scans for
     * pending rows.
     */
    private Map<String, LocationEntity> myEntityMap = new ConcurrentHashMap<>();
    /**
     * Change listener attached to each entity's info, keyed by the same ids as myEntityMap;
     * putEntity asserts both maps stay the same size.
     */
    private Map<String, EventListener> myInfoListeners = new HashMap<>();
    /**
     * When false, the main-thread checks in getEntity, putEntity, removeEntities and
     * onLocationInfoChanged are skipped.
     */
    private boolean myIsMainThreadProtectionEnabled = true;
    /**
     * When false, putEntity and onLocationInfoChanged stop marking entities pending, and save()
     * asserts and returns.
     */
    private boolean myIsStoringToDbEnabled = true;
    /**
     * Runs save() via onValidate when scheduled by putEntity or onLocationInfoChanged.
     */
    private final DeferredFunction myValidateAction = new DeferredFunction(onValidate, "LocationRepository.validate");
    private boolean myObservingInfoCollection;

    public void readFromDatabase() {
        DebugLog.logDebugTagged(LOG_TAG, "readFromDatabase");
        Utils.assertNotWorkerThread();
        try {
            readLocationInfosFromDb(OptionsDatabase.geti().locationDao());
        }
        catch (JSONException e) {
            // A JSON parse failure while reading stored data becomes an unchecked exception for
            // the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * True when the location table is empty, meaning nothing has been stored to it yet.
     */
    public static final boolean migrationFromOptionsNeeded() {
        return OptionsDatabase.geti().locationDao().getCount() == 0;
    }

    public void storeLocationInfosToDb() {
        Utils.assertNotWorkerThread();
        DebugLog.logDebugTagged(LOG_TAG, "storeLocationInfosToDb");
        Map<String, LocationInfo> map = LocationInfoCollection.geti().getMap();
        int n = map.size();
        List<LocationEntity> list = new ArrayList<>(n);
        // Keys are normalized for the stored row, but the info is looked up by the original key.
        for (String id: map.keySet()) {
            String skey = LocationUtil.normalizeId(id);
            DebugLog.logDebugFormatted(LOG_TAG, "storeLocationInfosToDb: storing %s", skey);
            LocationEntity entity = new LocationEntity();
            entity.locationId = skey;
            entity.locationInfo = LocationInfoCollection.geti().get(id);
            list.add(entity);
        }
        LocationEntity[] entities = new LocationEntity[list.size()];
        list.toArray(entities);
        // All rows are written in one DAO call on the calling thread.
        OptionsDatabase.geti().locationDao().insertAll(entities);
    }

    private void readLocationInfosFromDb(LocationDao locationDao) throws JSONException {
        List<LocationEntity> list = locationDao.getAll();
        // Rows are first indexed by id so a district can find its parent city among rows not yet
        // processed.
        Map map = new HashMap();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            LocationEntity locationEntity = list.get(i);
            map.put(locationEntity.locationId, locationEntity.locationInfo);
        }
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String locationId = (String)entry.getKey();
            LocationInfo info = (LocationInfo)entry.getValue();
            // Rows whose info lacks an id are reported and skipped; the rest continue.
            if (info.getId() == null) {
                Crashlytics.setString("locationId", locationId);
                Crashlytics.setString("info.toString()", info.toString());
                Crashlytics.logException(new IllegalStateException("info.id is null"));
                continue;
            }
            ServerLocationInfo serverInfo = info.getServerInfo();
            // A district's city must be in the collection first; it is taken from the stored rows
            // if absent. If the city is also missing there, the method returns at once, skipping
            // later rows and the default location.
            if (serverInfo.isDistrict()) {
                String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
                if (!(LocationInfoCollection.geti().get(cityId) != null)) {
                    LocationInfo cityInfo = (LocationInfo) map.get(cityId);
                    if (cityInfo == null) {
                        Crashlytics.setString("id", locationId);
                        Crashlytics.setString("cityId", cityId);
                        Crashlytics.logException(new IllegalStateException("cityInfo missing"));
                        return;
                    }
                    LocationInfoCollection.geti().put(cityInfo);
                }
            }
            // An info already in the collection under this id is kept; the stored one is not put.
            if (LocationInfoCollection.geti().get(locationId) == null) {
                LocationInfoCollection.geti().put(info);
            }
            // Every stored info that passed the id check gets the task runner as thread
            // controller, whether or not it was put.
            info.setThreadController(SystemContext.getInstance().taskRunner);
        }
        // The default Oxford location is always added when it is not stored
        if (map.containsKey("gn:2640729")) return;
        // Builds the default location from the constant; failure to read it is treated as fatal.
        JSONObject json = new JSONObject(OXFORD_LOCATION_INFO_NODE_STRING);
        LocationInfo info = new LocationInfo(null);
        if (info.readJson(json)) {
            LocationInfoCollection.geti().put(info);
        } else {
            throw new RuntimeException("oxford data are broken");
        }
    }

    private void save() {
        DebugLog.logDebugTagged(LOG_TAG, "save()");
        // Asserts storing is on, then returns anyway if it is off, for builds where the assert
        // does not throw.
        Utils.assertTrue(myIsStoringToDbEnabled, "Storing disabled!");
        if (!myIsStoringToDbEnabled) return;
        SystemContext.getInstance().taskRunner.checkThread();


        // Only one SaveTask at a time; a request during a save just sets the pending flag.
        if (myRunningSaveTask != null) {
            DebugLog.logDebugTagged(LOG_TAG, "save: Attemt to save while saving");
            myIsSavePending = true;
            return;
        }

        DebugLog.logDebugTagged(LOG_TAG, "saving...");
        // Entities are picked and their flags cleared here, on the calling thread, before the task
        // runs.
        myRunningSaveTask = new SaveTask(getEntitiesForSaving());
        myRunningSaveTask.setName("myRunningSaveTask");
        myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
        try {
            myRunningSaveTask.start();
        }
        catch (OutOfMemoryError e) {}
    }

    private List<LocationEntity> getEntitiesForSaving() {
        Utils.processWorkerQueue();
        Map<String, LocationEntity> map = myEntityMap;
        List<LocationEntity> entities = new ArrayList<>();
        // Collects entities marked savePending and clears the flag. For example, if three of five
        // entities changed, three are returned and all five end up unflagged, so the next save
        // picks up only later changes.
        for (String key: map.keySet()) {
            LocationEntity entity = map.get(key);
            if (!entity.savePending) continue;
            entities.add(entity);
            entity.savePending = false;
        }
        return entities;
    }

    /**
     * An existing entity is reused, so its savePending flag survives when the info object is
     * replaced; its listener moves from the old info object to the new one.
     */
    private void onLocationInfoAdded(LocationInfo info) {
        // A new entity is created only when no entity exists for the info's id.
        LocationEntity entity = myEntityMap.get(info.getId());
        if (entity == null) {
            entity = new LocationEntity();
            entity.locationId = info.getId();
        } else if (entity.locationInfo != info) {
            EventListener listener = myInfoListeners.remove(entity.locationId);
            if (listener != null) entity.locationInfo.onChange.remove(listener);
            // Removing the old entry makes putEntity treat the entity as a new connection and
            // attach a listener to the new info.
            myEntityMap.remove(entity.locationId);
        }
        entity.locationInfo = info;
        putEntity(entity);
    }

    public void observeLocationInfoCollection() {
        // Subscribing twice would register duplicate handlers, so a second call throws.
        if (myObservingInfoCollection) throw new IllegalStateException("Already observing");
        LocationInfoCollection.geti().onInfoAdded.add(info -> this.onLocationInfoAdded(info));
        LocationInfoCollection.geti().onInfoRemoved.add(info -> onLocationInfoRemoved(info));
        myObservingInfoCollection = true;
    }

    private void onLocationInfoRemoved(LocationInfo info) {
        LocationEntity entity = myEntityMap.get(info.getId());
        // Only logs; the entity and its listener remain in the maps.
        DebugLog.logDebugFormatted(LOG_TAG, "onLocationInfoRemoved: %s has entity %b", info.getId(), entity != null);

    }

    public LocationEntity getEntity(String locationId) {
        if (myIsMainThreadProtectionEnabled) {
            SystemContext.getInstance().taskRunner.checkThread();
        }
        return myEntityMap.get(locationId);
    }

    public void removeEntities(List<String> locationIds) {
        // Ids with no entity are ignored; if none match, nothing is removed or deleted.
        if (myIsMainThreadProtectionEnabled && !SystemContext.getInstance().isOnMainThread()) throw new RuntimeException("Not main thread");
        List<LocationEntity> entities = new ArrayList<>(locationIds.size());
        for (int i = 0; i < locationIds.size(); i++) {
            LocationEntity entity = myEntityMap.get(locationIds.get(i));
            if (entity != null) entities.add(entity);
        }
        if (entities.isEmpty()) return;
        DebugLog.logDebugFormatted(LOG_TAG, "removeEntities: %d", entities.size());
        // Entities leave memory and lose their listeners at once; database deletion follows
        // asynchronously.
        for (int i = 0; i < entities.size(); i++) {
            removeEntity(entities.get(i));
        }
        // Off the main thread, which is reachable only with protection disabled, deletion is
        // posted to the main handler.
        if (SystemContext.getInstance().isOnMainThread()) {
            deleteEntitiesAsync(entities);
        }
        else {
            SystemContext.getInstance().getMainHandler().post(()->deleteEntitiesAsync(entities));
        }
    }

    /**
     * Deletes the given rows in one DAO call inside a ResultTask; no completion is observed.
     */
    private void deleteEntitiesAsync(List<LocationEntity> entities) {
        ResultTask task = new ResultTask() {
            @Override
            protected void doRun() {
                DebugLog.logDebugFormatted(LOG_TAG, "DeleteTask: run count %d", entities.size());
                LocationEntity[] array = new LocationEntity[entities.size()];
                entities.toArray(array);
                OptionsDatabase.geti().locationDao().delete(array);
                DebugLog.logDebugTagged(LOG_TAG, "DeleteTask: finished");
            }
        };
        task.start();
    }

    private void removeEntity(LocationEntity e) {
        DebugLog.logDebugFormatted(LOG_TAG, "removeEntity: %s", e.locationId);
        myEntityMap.remove(e.locationId);
        EventListener listener = myInfoListeners.remove(e.locationId);
        if (listener != null) e.locationInfo.onChange.remove(listener);
    }

    public void putEntity(LocationEntity e) {
        if (myIsMainThreadProtectionEnabled && !SystemContext.getInstance().isOnMainThread()) throw new RuntimeException("Not main thread");
        Map<String, LocationEntity> localMap = myEntityMap;
        // Three cases: an unknown id gets a listener on its info; a known id with a different info
        // object moves the listener to the new info; the same info keeps its existing listener.
        boolean newConnection = !localMap.containsKey(e.locationId);
        boolean sameLocationInfo = newConnection || myEntityMap.get(e.locationId).locationInfo == e.locationInfo;
        if (!sameLocationInfo) {
            EventListener listener = myInfoListeners.remove(e.locationId);
            myEntityMap.get(e.locationId).locationInfo.onChange.remove(listener);
        }
        if (newConnection || !sameLocationInfo) {
            EventListener listener = (EventListener)(event)->onLocationInfoChanged(e.locationInfo);
            myInfoListeners.put(e.locationId, listener);
            e.locationInfo.onChange.add(listener);
        }
        // The map entry is replaced even when the info is unchanged, so a passed-in entity object
        // supersedes the stored one.
        localMap.put(e.locationId, e);
        Utils.assertEquals(myInfoListeners.size(), myEntityMap.size());
        if (!myIsStoringToDbEnabled) return;
        // Marking pending and scheduling happen only while storing is enabled; otherwise the
        // entity is kept in memory only.
        e.savePending = true;
        myValidateAction.scheduleStart();
    }

    private void onLocationInfoChanged(LocationInfo locationInfo) {
        if (myIsMainThreadProtectionEnabled && !SystemContext.getInstance().isOnMainThread()) throw new RuntimeException("Not main thread");
        DebugLog.logDebugFormatted(LOG_TAG, "onLocationInfoChanged: %s", locationInfo.getId());
        // A change can only come from an info with a registered listener, so a missing entity
        // throws.
        LocationEntity entity = myEntityMap.get(locationInfo.getId());
        if (entity == null) throw new IllegalStateException("Entity NOT present for " + locationInfo.getId());
        entity.locationInfo = locationInfo;
        putEntity(entity);
        if (!myIsStoringToDbEnabled) return;
        entity.savePending = true;
        myValidateAction.scheduleStart();
    }

    public void setMainThreadProtectionEnabled(boolean isEnabled) {
        myIsMainThreadProtectionEnabled = isEnabled;
    }

    public void setStoringToDbEnabled(boolean isEnabled) {
        myIsStoringToDbEnabled = isEnabled;
    }

    /**
     * Writes a snapshot list of entities to the database with one insertAll call; the list is
     * taken before the task starts, so later flag changes do not affect it.
     */
    private class SaveTask extends ResultTask {
        private final List<LocationEntity> myEntities;

        public SaveTask(List<LocationEntity> entities) {
            myEntities = entities;
        }

        @Override
        protected void doRun() {
            DebugLog.logDebugTagged(LOG_TAG, "SaveTask() start");
            DebugLog.logDebugFormatted(LOG_TAG, "SaveTask() performSave: entities %d", myEntities.size());
            LocationEntity[] array = new LocationEntity[myEntities.size()];
            myEntities.toArray(array);
            OptionsDatabase.geti().locationDao().insertAll(array);
            DebugLog.logDebugTagged(LOG_TAG, "SaveTask() finish");

        }
    }
}
