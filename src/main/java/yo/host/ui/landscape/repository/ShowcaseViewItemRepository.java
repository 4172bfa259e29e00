/*
 * Loads showcase landscape groups and publishes them through one-shot LiveData, first as loading
 * and then as a final result. loadMore starts the showcase repository's update task inside a
 * CompositeTask; when it finishes, handleUpdateResult either publishes a null result or appends a
 * task that builds categories from the cached showcase and publishes them. loadTask stays non-null
 * for the whole load and is cleared just before each final publish, so a second loadMore during a
 * load throws. updateGroup writes a group's new and notified flags back to the cache in a separate
 * task.
 */
package yo.host.ui.landscape.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.DebugLog;
import rs.lib.collect.ListUtils;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.task.ResultTask;
import rs.lib.util.Utils;

import yo.host.options.DebugOptions;
import yo.host.settings.UnlockManager;
import yo.host.YoHost;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.livedata.OneShotLiveData;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class ShowcaseViewItemRepository {
    /**
     * Holds the categories from the last prepareResults, which replaces the whole list rather than
     * editing it.
     */
    private List<LandscapeCategory> items = new ArrayList<>();
    private CompositeTask loadTask;
    private MutableLiveData<LoadResult<List<LandscapeCategory>>> resultLiveData = new OneShotLiveData<>();
    /**
     * The total group count reported by the showcase, compared with items.size() in hasMore.
     */
    private int groupCount;

    public boolean hasMore() {
        // True when nothing has been published yet, when the last published result is finished, or
        // when fewer categories are held than groupCount.
        return resultLiveData.getValue() == null || resultLiveData.getValue().isFinished() || items.size() < groupCount;
    }

    public void loadMore(int arg) {
        DebugLog.logDebugTagged("ShowcaseViewItemRepository", "loadMore:");
        Utils.processWorkerQueue();
        if (resultLiveData.getValue() != null) {
            Utils.assertTrue(!resultLiveData.getValue().isLoading(), "Already loading");
        }
        if (loadTask != null) throw new IllegalStateException("Task already running");
        resultLiveData.setValue(LoadResult.loading());
        Task2 task = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
        // The listener goes on before any start, so the finish is caught whether this call starts
        // the task or it was already running.
        task.onFinishSignal.add(updateListener);
        loadTask = new CompositeTask();
        loadTask.add(task);
        // The update task comes from the shared repository and may already be running; it is
        // started only when idle, so an ongoing update is reused.
        if (!task.isRunning()) {
            task.start();
        }
        loadTask.start();
    }

    private EventListener updateListener = (EventListener<Event>) event -> onUpdateTaskFinished(event);

    private void onUpdateTaskFinished(Event event) {
        AsyncTask2 updateTask = (AsyncTask2)event;
        ResultTask<Showcase> task = (ResultTask<Showcase>) updateTask.getTargetTask();
        handleUpdateResult(task.getResult());
    }

    private void handleUpdateResult(Showcase snapshot) {
        Showcase current = YoRepository.geti().getShowcaseRepository().getShowcase();
        boolean ok = true;
        // The load counts as failed only when there is neither a new snapshot nor a cached
        // showcase; a null snapshot with a cache still rebuilds from the cache.
        if (snapshot == null && current == null) {
            ok = false;
        }
        DebugLog.logDebugFormatted("ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=%b", ok);
        // A new snapshot resets items and groupCount at once; without one, the old items stay
        // until prepareResults replaces them.
        if (snapshot != null) {
            items.clear();
            groupCount = 0;
        }
        if (!ok) {
            loadTask = null;
            resultLiveData.setValue(LoadResult.of(null));
            return;
        }
        // doRun builds the categories, and doFinish clears loadTask before publishing, so a caller
        // reacting to the result can start loadMore again.
        ResultTask task = new ResultTask() {
            @Override
            protected void doRun() {
                prepareResults();
            }

            @Override
            protected void doFinish(AsyncTask2 e) {
                loadTask = null;
                resultLiveData.setValue(LoadResult.of(items));
            }
        };
        // Appending to the same composite keeps loadTask set until this build task has finished.
        loadTask.add(task, false, "successive");
    }

    private void prepareResults() {
        long t = System.currentTimeMillis();
        Showcase showcase = YoRepository.geti().getShowcaseRepository().getShowcase();
        List<LandscapeCategory> list = new ArrayList<>(showcase.groups.size());
        for (int i = 0; i < showcase.groups.size(); i++) {
            GroupEntity entity = showcase.groups.get(i);
            LandscapeCategory item = toGroupItem(entity);
            // order keeps the server position, which the comparator uses to rank groups with the
            // same newness.
            item.order = i;
            list.add(item);
        }

        // sort all new items at the top
        Collections.sort(list, (a, b) -> {
            int result = 0;
            boolean bothNewOrOld = !a.isNew && !b.isNew || a.isNew && b.isNew;
            if (bothNewOrOld) {
                result = a.order - b.order;
            } else if (a.isNew && !b.isNew) {
                result = -1;
            } else if (!a.isNew && b.isNew) {
                result = 1;
            }
            return result;
        });

        // The new list is assigned only after sorting, so items never holds a partly built list.
        this.items = list;
        groupCount = showcase.entity.groupCount;
        DebugLog.logSevereFormatted("ShowcaseViewItemRepository", "prepareResults: finished in %d ms", System.currentTimeMillis() - t);
    }

    private LandscapeCategory toGroupItem(GroupEntity entity) {
        String groupId = Long.toString(entity.groupId);
        ServerGroupInfo groupInfo = entity.serverInfo;
        LocalGroupInfo localGroupInfo = entity.localInfo;
        LandscapeCategory item = new LandscapeCategory(groupId, Strings.get(groupInfo.name));
        item.isPremium = groupInfo.isPremium;
        long oldAge = TimeUnit.DAYS.toMillis(14);
        long age = System.currentTimeMillis() - localGroupInfo.timestamp;
        // A group is new only if it is flagged new locally and its timestamp is under 14 days old;
        // at 3 days, newAgeMs is about 259,200,000.
        item.isNew = age < oldAge && localGroupInfo.isNew;
        if (item.isNew) {
            item.newAgeMs = age;
        }

        List<Landscape2> landscapes = new ArrayList<>();
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        UnlockManager unlockManager = YoHost.getInstance().getModel().getUnlockManager();
        boolean disableLandscapeLocking = DebugOptions.isLandscapesLockingDisabled();
        for (int i = 0; i < groupInfo.landscapes.size(); i++) {
            ServerLandscapeInfo le = groupInfo.landscapes.get(i);
            Landscape2 landscape = toLandscapeItem(groupId, le);
            // A landscape's own premium flag wins when set; when it is null, the group's flag
            // applies.
            landscape.premium = le.isPremium == null && item.isPremium || le.isPremium != null && le.isPremium;
            // The first landscape in each group is never premium, and none is when locking is off
            // or the unlock manager reports unlocked.
            if (i == 0 || disableLandscapeLocking || unlockManager.isUnlocked()) {
                landscape.premium = false;
            }

            LandscapeInfo landscapeInfo = collection.get(landscape.id);
            // A landscape is marked new only inside a group that is not new, only when its
            // collection info is under 14 days old, and then only if that info itself is flagged
            // new.
            landscape.isNew = !item.isNew && landscapeInfo != null && System.currentTimeMillis() - landscapeInfo.getTimestamp() < oldAge;
            if (landscape.isNew && landscapeInfo != null) {
                landscape.isNew = landscapeInfo.isNew();
            }
            landscapes.add(landscape);
        }
        item.items = landscapes;
        return item;
    }

    public static Landscape2 toLandscapeItem(String groupId, ServerLandscapeInfo lInfo) {
        String lid = Integer.toString(lInfo.id);
        // The numeric server id becomes the landscape URL, which serves as the item id so it
        // matches the collection's keys.
        String id = LandscapeServer.resolvePhotoLandscapeUrl(lid);
        Landscape2 landscapeItem = new Landscape2(groupId, id);
        landscapeItem.title = lInfo.name;
        landscapeItem.local = false;
        landscapeItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(lid);
        boolean thumbnailTrace = DebugFlags.traceEnabled;
        landscapeItem.downloads = lInfo.downloads;
        boolean featuredTrace = DebugFlags.traceEnabled;
        landscapeItem.featured = "13".equalsIgnoreCase(groupId);
        // As in the photo list, binarySearch needs views sorted ascending for night detection to
        // work.
        landscapeItem.isNight = lInfo.views != null && Arrays.binarySearch(lInfo.views, LandscapeViewInfo.ID_NIGHT) >= 0;
        return landscapeItem;
    }

    public void updateGroup(LandscapeCategory item) {
        Showcase showcase = YoRepository.geti().getShowcaseRepository().getShowcase();
        try {
            // A non-numeric key prints the stack trace and leaves the cache unchanged.
            int gid = Integer.parseInt(item.key);
            GroupEntity entity = ListUtils.first(showcase.groups, new ListUtils.Filter<GroupEntity>() {
                @Override
                protected boolean condition() {
                    return item.groupId == gid;
                }
            });
            // If no cached group matches, nothing is changed or saved.
            if (entity == null) return;
            entity.localInfo.isNew = item.isNew;
            entity.localInfo.isNotified = true;
            // The flags are set on the cached entity at once, and only the repository write runs
            // in its own task.
            new ResultTask() {
                @Override
                protected void doRun() {
                    YoRepository.geti().getShowcaseRepository().update(entity);
                }
            }.start();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public LiveData<LoadResult<List<LandscapeCategory>>> getResults() {
        return resultLiveData;
    }
}
