/*
 * Loads the user's own landscapes for "My landscapes". loadItems first migrates legacy files when
 * any remain. It then collects items from storage (legacy storage mode only) and from a resolver
 * directory. Each item is marked editable, deletable and local, and is marked selected when it
 * matches the selection. The list is cached for getItems, and an id map is built for getItem.
 * setSelection must be called before loadItems.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.collect.ListUtils;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.settings.OptionsSync;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.LandscapeMigrationHelper;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.skyeraser.core.LandscapeFileResolver;

public class UserLandscapeRepository {
    private Map<String, Landscape2> itemsByKey = new HashMap<>();
    private List<Landscape2> items;
    private Context context;
    private final FileLandscapeLoader authorLoader;
    private LandscapeOrganizerParams selection;
    private FileLandscapeImporter fileScanner;
    private LandscapeFileResolver fileStore;
    private Handler handler;

    /**
     * The context field comes from SystemContext, while the resolver, importer and loader get the
     * passed context.
     */
    public UserLandscapeRepository(Context context) {
        this.context = SystemContext.getInstance().getContext();
        handler = SystemContext.getInstance().getMainHandler();
        fileStore = new LandscapeFileResolver(context);
        fileScanner = new FileLandscapeImporter("author", context);
        authorLoader = new FileLandscapeLoader(context, "author");
    }

    public List<Landscape2> loadItems() {
        long t = System.currentTimeMillis();


        LandscapeMigrationHelper helper = new LandscapeMigrationHelper();
        // Migration is attempted on each load while legacy files remain. References are updated on
        // the main thread only when the migration produced files.
        if (helper.hasLegacyFiles()) {
            // perhaps we have not migrated yet, try
            DebugLog.logDebugFormatted("UserLandscapeRepository", "loadInfoAndViewItems: finished ok=%b", helper.migrate(context));
            OptionsSync optionsSync = YoHost.getInstance().getModel().getOptionsSync();
            Map files = helper.getMigratedFiles();
            if (!files.isEmpty()) {
                handler.post(() -> cacheInfos(optionsSync, files));
            }
        }

        List<Landscape2> list = new ArrayList<>();
        if (DebugLog.legacyStorage) {
            list.addAll(authorLoader.loadItems());
        }
        {
            File dir = new File(fileStore.dirPath(1));
            list.addAll(fileScanner.loadFromFile(dir));
        }
        // Keyed by id, so if two items share an id, the later one from the resolver directory
        // wins.
        Map itemsMap = new HashMap<String, Landscape2>();
        ListUtils.forEachIndexed(list, new ListUtils.IndexedBody<Landscape2>() {
            @Override
            public void run() {
                item.editable = true;
                item.local = true;
                item.deletable = true;
                item.selected = item.id.equals(selection.getSelectedLandscapeId());
                itemsMap.put(item.id, item);
            }
        });

        items = list;
        // The map is swapped on the main thread, so getItem sees the new items only after this
        // posted task runs.
        handler.post(() -> setItemsByKey(itemsMap));

        DebugLog.logDebugFormatted("UserLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", list.size(), System.currentTimeMillis() - t);
        return list;
    }

    private static void cacheInfos(OptionsSync optionsSync, Map files) {
        optionsSync.updateLandscapeReferences(files);
    }

    private void setItemsByKey(Map<String, Landscape2> itemsByKey) {
        this.itemsByKey = itemsByKey;
    }

    public Landscape2 getItem(String id) {
        // Processes the worker queue first. Returns null for an unknown id or before a load's map
        // has been swapped in.
        Utils.processWorkerQueue();
        return itemsByKey.get(id);
    }

    /**
     * Null until loadItems has run.
     */
    public List<Landscape2> getItems() {
        return items;
    }

    public void setSelection(LandscapeOrganizerParams selection) {
        this.selection = selection;
    }
}
