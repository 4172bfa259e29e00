/*
 * Turns landscape descriptors from one source into list items, with thumbnails pointing at local
 * files found by the file resolver. For a file, loadFromFile has the thumbnail reader parse it,
 * then importInCollection registers any ids the shared collection lacks, then toItems builds the
 * items. The collection update runs on the main thread, inline when already there and otherwise
 * posted to the main handler, so loadFromFile can return before the collection holds the new
 * entries.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.SystemContext;

import yo.host.ui.landscape.Landscape2;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFileResolver;
import yo.skyeraser.thumbnail.ThumbnailLandscapeReader;

public class FileLandscapeImporter {
    private final String sourceId;
    private LandscapeFileResolver skyEraser;

    public FileLandscapeImporter(String sourceId, Context context) {
        this.sourceId = sourceId;
        skyEraser = new LandscapeFileResolver(context);
    }

    public List<Landscape2> toItems(List<LandscapeInfo> list) {
        int n = list.size();
        // The list gets one item per descriptor, in input order; the extra capacity slot stays
        // unused.
        List<Landscape2> items = new ArrayList<>(n + 1);
        for (int i = 0; i < n; i++) {
            LandscapeInfo info = list.get(i);
            Landscape2 item = new Landscape2(sourceId, info.getId());
            item.info = info;
            item.thumbnailUrl = "file://" + skyEraser.thumbnailFile(info).getAbsolutePath();
            item.title = info.getManifest().getName();
            items.add(item);
        }
        return items;
    }

    public List<Landscape2> loadFromFile(File file) {
        List<LandscapeInfo> list = new ThumbnailLandscapeReader().read(file);
        importInCollection(list);
        return toItems(list);
    }
    
    public void importInCollection(List<LandscapeInfo> list) {
        // Wrapping the work in one Runnable lets the same code run inline or be posted unchanged.
        Runnable runnable = () -> addMissingToCollection(list);
        if (SystemContext.getInstance().isOnMainThread()) {
            runnable.run();
        } else {
            SystemContext.getInstance().getMainHandler().post(runnable);
        }
    }

    private static void addMissingToCollection(List list) {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            LandscapeInfo info = (LandscapeInfo)list.get(i);
            // Entries the collection already has are left as they are, and only unknown ids are
            // put.
            if (collection.get(info.getId()) == null) {
                collection.put(info);
            }
        }
    }
}
