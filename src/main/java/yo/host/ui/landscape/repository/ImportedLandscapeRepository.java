/*
 * Builds the "recent" list from two sources. Items that FileLandscapeImporter scans in a resolver
 * directory come first, followed by the items FileLandscapeLoader reads from the storage
 * "imported" folder.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.collect.ListUtils;

import yo.host.ui.landscape.Landscape2;
import yo.skyeraser.core.LandscapeFileResolver;

public class ImportedLandscapeRepository {
    private List<Landscape2> items;
    private final FileLandscapeLoader recentLoader;
    private LandscapeFileResolver fileStore;
    private FileLandscapeImporter fileScanner;

    public ImportedLandscapeRepository(Context context) {
        this.fileStore = new LandscapeFileResolver(context);
        this.fileScanner = new FileLandscapeImporter("recent", context);
        recentLoader = new FileLandscapeLoader(context, "recent");
    }

    /**
     * Marks every item from both sources as local and caches the combined list for getItems, which
     * returns null before the first call.
     */
    public List<Landscape2> loadItems() {
        long t = System.currentTimeMillis();
        File dir = new File(fileStore.dirPath(4));
        List<Landscape2> list = fileScanner.loadFromFile(dir);

        List<Landscape2> storageFileItems = recentLoader.loadItems();
        // Storage items follow the scanned ones and are already sorted newest first among
        // themselves.
        list.addAll(storageFileItems);

        ListUtils.forEachIndexed(list, new ListUtils.IndexedBody<Landscape2>() {
            @Override
            public void run() {
                getItem().local = true;
            }
        });

        items = list;


        DebugLog.logDebugFormatted("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", list.size(), System.currentTimeMillis() - t);
        return list;
    }

    public List<Landscape2> getItems() {
        return items;
    }

}
