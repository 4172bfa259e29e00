/*
 * Assembles the landscape organizer's categories from several repositories and publishes them
 * through two LiveData streams: categories carries the whole list, and categoryUpdates carries
 * change events for single categories. loadItems builds the list synchronously and starts
 * background loads for "author" and "recent". Their results later update those categories in place
 * and emit an event. itemsByKey indexes the shown categories by key, and a category must be in it
 * before it is loaded in the background. Showcase results that arrive later are appended by an
 * observer, which stays registered from the constructor until stopObserving.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.util2.CompatUtils;
import rs.lib.collect.ItemTest;
import rs.lib.collect.ListUtils;
import rs.lib.l.task.AsyncTask2;
import rs.lib.calendar.Strings;
import rs.lib.task.ResultTask;
import rs.lib.util.Utils;

import yo.host.RandomLandscapeManager;
import yo.host.YoHost;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.livedata.OneShotLiveData;
import yo.host.ui.landscape.livedata.actionmode.event.ActionModeItemEvent;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.server.LandscapeServer;

/**
 * Combines several landscape repositories into a list of categories.
 */
public class LandscapeViewItemRepository {
    private final ShowcaseViewItemRepository showcaseRepo;
    private Context context;
    private final UserLandscapeRepository userRepo;
    private final NativeLandscapeRepository nativeRepo;
    private final ImportedLandscapeRepository importedRepo;
    private final PhotoLandscapeRepository nearbyRepo;

    /**
     * Set by setSelection and shared with the native and user repositories. loadItems and the
     * category updates dereference it, so it must be set before loadItems.
     */
    private LandscapeOrganizerParams selection;
    /**
     * Showcase categories are stored here too. A key that is already present blocks a later
     * showcase category with the same key from being merged.
     */
    private Map<String, LandscapeCategory> itemsByKey = new HashMap<>();
    private MutableLiveData<List<LandscapeCategory>> categories = new OneShotLiveData<>();
    private MutableLiveData<ActionModeItemEvent> categoryUpdates = new OneShotLiveData<>();

    public LandscapeViewItemRepository() {
        context = SystemContext.getInstance().getContext();
        Utils.processWorkerQueue();

        importedRepo = new ImportedLandscapeRepository(context);
        nativeRepo = new NativeLandscapeRepository(context);
        nearbyRepo = new PhotoLandscapeRepository();
        userRepo = new UserLandscapeRepository(context);
        showcaseRepo = new ShowcaseViewItemRepository();
        showcaseRepo.getResults().observeForever(showcaseObserver);
    }

    private final Observer<LoadResult<List<LandscapeCategory>>> showcaseObserver = new Observer<LoadResult<List<LandscapeCategory>>>() {
        @Override
        public void onChanged(LoadResult<List<LandscapeCategory>> listLoadResult) {
            mergeShowcase(listLoadResult);
        }

        // Skips loading states and treats a failed load as no categories. Nothing is merged while
        // categories has no value, because loadItems reads the showcase result itself. Otherwise
        // new, non-empty categories are appended to a copy of the current list, and the copy is
        // published, so observers get a new list instance.
        public void mergeShowcase(LoadResult<List<LandscapeCategory>> listLoadResult) {
            if (listLoadResult.isLoading()) {
                return;
            }
            List<LandscapeCategory> shList = listLoadResult.getData();
            if (listLoadResult.isFailed()) {
                shList = Collections.emptyList();
            }
            if (categories.getValue() == null) {
                return;
            }

            List<LandscapeCategory> list = new ArrayList<>(categories.getValue());
            for (int i = 0; i < shList.size(); i++) {
                LandscapeCategory category = shList.get(i);

                // skip known and empty categories
                if (itemsByKey.containsKey(category.key) || category.items.isEmpty()) {
                    continue;
                }

                itemsByKey.put(category.key, category);
                list.add(category);
            }
            categories.setValue(list);
        }
    };

    public void stopObserving() {
        showcaseRepo.getResults().removeObserver(showcaseObserver);
    }

    /**
     * Rebuilds the whole list. Each category it creates is put into itemsByKey, replacing any
     * earlier entry with the same key.
     */
    public void loadItems() {
        Utils.processWorkerQueue();
        DebugLog.logDebugFormatted("LandscapeViewItemRepository", "loadItems: showcaseEnabled=%b", LandscapeShowcaseRepository.sIsEnabled);
        long t = System.currentTimeMillis();
        List<LandscapeCategory> list = new ArrayList<>();

        {
            LandscapeCategory nelems = new LandscapeCategory("native", Strings.get("Live landscapes"));
            itemsByKey.put(nelems.key, nelems);

            List<Landscape2> landscapes = nativeRepo.loadItems();
            nelems.items = landscapes;
            list.add(nelems);
        }


        // In emulated layout the random, user and recent categories are all left out.
        if (!DeviceConfig.emulatedLayout) {
            LandscapeCategory randomCategory = new LandscapeCategory("random", Strings.get("Random"));
            // Makes random the default selection when the organizer was asked to scroll to
            // "#random".
            if ("#random".equals(selection.scrollToLandscapeId)) {
                randomCategory.selectedByDefault = true;
            }
            itemsByKey.put(randomCategory.key, randomCategory);

            Landscape2 item = new Landscape2("random", "#random");
            item.thumbnailUrl = getHomeThumbnailUrl();
            List<Landscape2> items = new ArrayList<>(1);
            items.add(item);
            randomCategory.items = items;
            list.add(randomCategory);
        }

        {
            LandscapeCategory nearCategory = new LandscapeCategory("near", Strings.get("Nearby"));
            itemsByKey.put(nearCategory.key, nearCategory);

            nearbyRepo.setLocation(selection.location);
            List<Landscape2> items = nearbyRepo.loadItems();
            // Nearby is listed only when the photo repository finds items for the selected
            // location.
            if (!items.isEmpty()) {
                nearCategory.items = items;
                list.add(nearCategory);
            }
        }

        {
            LandscapeCategory userCategory = new LandscapeCategory("author", Strings.get("My landscapes"));
            userCategory.editable = false;
            userCategory.deletable = true;
            // "Restore..." brings My landscapes back from a storage folder (onRestoreUserItems).
            userCategory.showFind = true;
            userCategory.showPlaceholder = !selection.landscapeSelectionMode;
            userCategory.items = Collections.emptyList();
            // Loads the user category only with storage write permission, or in legacy storage
            // mode also when landscape storage is available. Otherwise it stays an empty list
            // showing its placeholder.
            boolean permissionGranted = CompatUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (DebugLog.legacyStorage) {
                permissionGranted |= YoHost.getInstance().getModel().getLandscapeStorage().isAvailable();
            }
            if (permissionGranted) {
                userCategory.loading = true;
            }
            if (!DeviceConfig.emulatedLayout) {
                list.add(userCategory);
                // Registers the category before reloadCategory, because loadCategoryAsync looks it
                // up by key and reports a crash when it is missing.
                putCategory(userCategory);
                if (permissionGranted) {
                    // Starts the background load here, before the list is published at the end of
                    // this method.
                    reloadCategory("author");
                }
            }
        }


        {
            LandscapeCategory recentCategory = new LandscapeCategory("recent", Strings.get("Recent"));
            recentCategory.items = Collections.emptyList();
            if (!DeviceConfig.emulatedLayout) {
                recentCategory.loading = true;
            }
            if (!DeviceConfig.emulatedLayout) {
                // Registered before reloading for the same reason as the user category. "recent"
                // is reloaded without any permission check.
                itemsByKey.put(recentCategory.key, recentCategory);
                list.add(recentCategory);
                reloadCategory("recent");
            }
        }

        LoadResult<List<LandscapeCategory>> showcase = showcaseRepo.getResults().getValue();

        // A ready showcase result is added as is, including empty categories. A missing result
        // starts a first showcase load, whose result reaches the observer above. A result that is
        // still loading adds nothing now and is merged by the observer when it finishes.
        if (LandscapeShowcaseRepository.sIsEnabled && showcase != null && showcase.isReady()) {
            List<LandscapeCategory> shList = showcase.getData();
            if (shList != null) {
                for (int i = 0; i < shList.size(); i++) {
                    LandscapeCategory category = shList.get(i);
                    itemsByKey.put(category.key, category);
                    list.add(category);
                }
            }
        } else if (LandscapeShowcaseRepository.sIsEnabled && showcase == null) {
            // initialize lazily
            showcaseRepo.loadMore(2);
        }

        DebugLog.logDebugFormatted("LandscapeViewItemRepository", "loadItems: finished in %d ms", (System.currentTimeMillis() - t));
        categories.setValue(list);
    }

    /**
     * For "random" this only refreshes the thumbnail, synchronously. Other keys get a background
     * load. If "recent" is not shown, addRecentCategory inserts it first, already marked loading.
     */
    public void reloadCategory(String key) {
        DebugLog.logDebugFormatted("LandscapeViewItemRepository", "reloadCategoryItems: %s", key);
        Utils.processWorkerQueue();

        if ("random".equals(key)) {
            updateRandomThumbnail();
            return;
        }


        LandscapeCategory category = getCategory(key);
        if (category == null) {
            switch (key) {
                case "recent":
                    addRecentCategory();
                    break;
            }
        }
        if (category != null) {
            // A category that already has items keeps showing them while it reloads. An empty one
            // is flagged loading, and the same list is set again so observers redraw.
            if (category.items.isEmpty()) {
                // show loading activity
                if (categories.getValue() != null) {
                    category.loading = true;
                    List<LandscapeCategory> list = categories.getValue();
                    categories.setValue(list);
                }
            }
        }

        loadCategoryAsync(key);
    }

    /**
     * Expects the random category that loadItems registers with its single item. An event is sent
     * only when the thumbnail URL actually changes.
     */
    private void updateRandomThumbnail() {
        Landscape2 item = itemsByKey.get("random").items.get(0);
        String url = getHomeThumbnailUrl();
        if (item.thumbnailUrl.equals(url)) {
            return;
        }
        item.thumbnailUrl = url;
        ActionModeItemEvent updates = new ActionModeItemEvent("random");
        updates.changed = true;
        categoryUpdates.setValue(updates);
    }

    /**
     * doRun loads the items and describes the change. doFinish then clears the loading flag,
     * copies the repository's items into the category, drops the category if it is empty and emits
     * the event. When loadCategoryItems returns null, no result is set, doFinish returns early and
     * the loading flag stays set.
     */
    private void loadCategoryAsync(String categoryId) {
        LandscapeCategory category = getCategory(categoryId);
        Utils.assertNotNull(category, "Category item missing");
        if (category == null) {
            DebugLog.logCrash(new IllegalStateException("Category item missing"));
            return;
        }
        new ResultTask<ActionModeItemEvent>() {
            @Override
            protected void doRun() {
                List<Landscape2>items = loadCategoryItems(categoryId);
                if (items == null) return;

                ActionModeItemEvent changes = new ActionModeItemEvent(categoryId);

                // "author" is never reported empty, so My landscapes stays listed with its
                // placeholder even when it has no items.
                if (!"author".equals(category.key)) {
                    changes.empty = items.isEmpty();
                }
                if (!changes.empty) {
                    changes.changed = true;
                }

                setResult(changes);
            }

            @Override
            protected void doFinish(AsyncTask2 task) {
                ActionModeItemEvent changes = getResult();
                if (changes == null) return;
                category.loading = false;
                updateCategoryViewItem(category);

                // An empty category is removed from itemsByKey and from the current list in place,
                // without setting a new value. Observers learn of the removal through the event's
                // empty flag.
                if (changes.empty) {
                    LandscapeCategory removedItem = itemsByKey.remove(categoryId);
                    if (removedItem != null) {
                        List list = getCategories().getValue();
                        list.remove(removedItem);
                    }
                }
                categoryUpdates.setValue(changes);
            }
        }.start();
    }

    /**
     * Uses the next random id when a switch is overdue and a next id exists. Otherwise, including
     * an overdue switch with no next id, it uses the current id.
     */
    private String getHomeThumbnailUrl() {
        RandomLandscapeManager history = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
        String id = history.getCurrentId();
        String nextId = history.getNextId();
        return LandscapeServer.resolvePhotoThumbnailUrl(LandscapeServer.getShortId(history.isSwitchOverdue() && nextId != null ? nextId : id));
    }

    /**
     * Does nothing if "recent" is already registered. Otherwise it adds the category to a copy of
     * the list and sorts the copy by category order, so "recent" takes its regular position rather
     * than the end.
     */
    private void addRecentCategory() {
        Utils.assertTrue(getCategory("recent") == null, String.format("%s category already shown ", "recent"));
        if (getCategory("recent") != null) {
            return;
        }

        LandscapeCategory recentCategory = new LandscapeCategory("recent", Strings.get("Recent"));
        recentCategory.items = Collections.emptyList();
        if (!DeviceConfig.emulatedLayout) {
            recentCategory.loading = true;
        }

        if (!DeviceConfig.emulatedLayout) {
            itemsByKey.put(recentCategory.key, recentCategory);
            List<LandscapeCategory> cats = categories.getValue();
            List<LandscapeCategory> updated = new ArrayList<>(cats);
            updated.add(recentCategory);
            Collections.sort(updated, (a, b) -> compareCategories(a, b));
            categories.setValue(updated);
        }
    }

    /**
     * Sorts by ascending order: orders 1 and 3 give -2, so a comes first.
     */
    private static int compareCategories(LandscapeCategory a, LandscapeCategory b) {
        return a.order - b.order;
    }

    /**
     * Only "author" and "recent" have a loader. Any other key reports an assertion and returns
     * null, which leaves the task without a result.
     */
    private List<Landscape2> loadCategoryItems(String categoryId) {
        DebugLog.logDebugFormatted("LandscapeViewItemRepository", "loadCategoryItems: %s", categoryId);
        switch (categoryId) {
            case "author":
                return userRepo.loadItems();
            case "recent":
                return importedRepo.loadItems();
            default:
                String message = "loadCategoryItems NOT implemented for " + categoryId;
                DebugLog.reportAssertNoDetail(message);
                Utils.assertTrue(false, message);
                return null;
        }
    }

    /**
     * Reads the list cached by the matching repository's loadItems, so it must run after that
     * load.
     */
    private void updateCategoryViewItem(LandscapeCategory category) {
        Utils.processWorkerQueue();
        DebugLog.logDebugFormatted("LandscapeViewItemRepository", "updateCategoryViewItem: %s", category.key);
        switch (category.key) {
            case "author": {
                List<Landscape2> items = userRepo.getItems();
                // Editing is offered only when there are items. With null items the category keeps
                // its previous list.
                category.editable = items != null && !items.isEmpty();
                category.deletable = true;
                if (items != null) {
                    category.items = items;
                }
                // Outside legacy storage, having read permission turns delete off for this
                // category.
                if (!DebugLog.legacyStorage) {
                    boolean hasPermission = CompatUtils.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
                    if (hasPermission) {
                        category.deletable = false;
                    }
                }
                if (items != null && selection.getSelectedLandscapeId() != null) {
                    Landscape2 selected = ListUtils.first(items, new ListUtils.Filter<Landscape2>() {
                        @Override
                        protected boolean condition() {
                            return item.id.equals(selection.getSelectedLandscapeId());
                        }
                    });
                    if (selected != null) {
                        selected.selected = true;
                        category.hasSelection = true;
                    }
                }
                // The placeholder shows only when no item is selected. Selection mode then forces
                // placeholder, selection, edit and delete all off.
                category.showPlaceholder = !category.hasSelection;
                if (selection.landscapeSelectionMode) {
                    category.showPlaceholder = false;
                    category.hasSelection = false;
                    category.editable = false;
                    category.deletable = false;
                }
                break;
            }
            case "recent": {
                List<Landscape2> items = importedRepo.getItems();
                // An empty result leaves the old items here. doFinish then removes "recent",
                // because it was reported empty.
                if (items != null && !items.isEmpty()) {
                    category.items = items;
                    if (selection.getSelectedLandscapeId() != null) {
                        Landscape2 selected = ListUtils.first(items, new ListUtils.Filter<Landscape2>() {
                            @Override
                            protected boolean condition() {
                                return item.id.equals(selection.getSelectedLandscapeId());
                            }
                        });
                        if (selected != null) {
                            selected.selected = true;
                        }
                    }
                }
                break;
            }
            default:
                String msg = "reloadCategoryItems NOT implemented for " + category.key;
                DebugLog.reportAssertNoDetail(msg);
                Utils.assertTrue(false, msg);
                break;
        }
    }

    public ShowcaseViewItemRepository getShowcaseRepository() {
        return showcaseRepo;
    }



    public Map<String, LandscapeCategory> getItemsByKey() {
        return itemsByKey;
    }

    public LiveData<List<LandscapeCategory>> getCategories() {
        return categories;
    }

    public void setSelection(LandscapeOrganizerParams selection) {
        this.selection = selection;
        nativeRepo.setParams(selection);
        userRepo.setSelection(selection);
    }

    /**
     * "author" is looked up in the user repository's id map. Other keys are searched linearly in
     * their category's current items. An unknown category yields null.
     */
    public Landscape2 findItem(String categoryId, final String id) {
        switch (categoryId) {
            case "author":
                return this.userRepo.getItem(id);
        }

        LandscapeCategory category = itemsByKey.get(categoryId);
        if (category == null) {
            return null;
        }

        return ListUtils.first(category.items, new ListUtils.Filter<Landscape2>() {
            @Override
            protected boolean condition() {
                return item.id.equals(id);
            }
        });
    }

    /**
     * Works on cached data
     */
    public final Landscape2 findItemMatching(String id, ItemTest<Landscape2> test) {
        // Requires categories to have a value, so loadItems must have run. Categories are scanned
        // in list order, so an id found in several categories resolves to the earliest one.
        List<LandscapeCategory> categories = getCategories().getValue();
        Landscape2 item = null;
        for(int i = 0; i < categories.size(); i++) {
            item = findInList(categories.get(i).items, id, test);
            if (item != null) break;
        }
        return item;
    }

    /**
     * An item matches when its id equals id and the test passes. A null test accepts any item with
     * that id.
     */
    private static Landscape2 findInList(List<Landscape2>list, String id, ItemTest<Landscape2> test) {
        return ListUtils.first(list, new ListUtils.Filter<Landscape2>() {
            @Override
            protected boolean condition() {
                if (!item.id.equals(id)) {
                    return false;
                } else {
                    return test == null || test.test(item);
                }
            }
        });
    }

    /**
     * Only registers the category by key; the published categories list is not changed.
     */
    public synchronized void putCategory(LandscapeCategory category) {
        DebugLog.logDebugFormatted("LandscapeViewItemRepository", "putCategoryViewItem: %s", category.key);
        itemsByKey.put(category.key, category);
    }

    public synchronized LandscapeCategory getCategory(String categoryId) {
        return itemsByKey.get(categoryId);
    }

    public LiveData<ActionModeItemEvent> getCategoryUpdates() {
        return categoryUpdates;
    }
}
