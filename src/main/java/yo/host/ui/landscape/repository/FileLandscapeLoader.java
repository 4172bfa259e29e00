/*
 * Lists landscape files from one folder of the shared landscape storage and turns each readable
 * file into a Landscape2 item for the "author" or "recent" category. The constructor chooses the
 * folder and the edit and delete flags from the category. loadItems reads each file's
 * LandscapeInfo, builds the items, sorts them newest first and passes the infos to storeInfos,
 * which adds them to the shared LandscapeInfoCollection on the main thread.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.SystemContext;

import androidx.documentfile.provider.DocumentFile;

import yo.host.YoHost;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFileResolver;
import yo.skyeraser.core.stream.ContentStreamOpener;
import yo.skyeraser.thumbnail.LandscapeInfoReader;

public class FileLandscapeLoader {

    private boolean editable;
    private boolean deletable;
    private String folderName;
    private final Context context;
    private String category;

    public FileLandscapeLoader(Context context, String category) {
        this.context = context;
        this.category = category;
        configure();
    }

    /**
     * "author" uses folder "my" and makes items editable and deletable, while "recent" uses
     * "imported" with both flags false. Any other category throws an Error, so the constructor
     * fails for it.
     */
    private void configure() {
        if (category.equals("author")) {
            editable = true;
            this.folderName = "my";
            deletable = true;
        } else if (category.equals("recent")) {
            this.folderName = "imported";
        } else {
            throw new Error("NOT supported " + category);
        }
    }


    /**
     * Returns an empty list when storage is unavailable or the folder is missing. A file whose
     * info cannot be read is skipped, so it yields neither an item nor an info.
     */
    public List<Landscape2> loadItems() {
        List<Landscape2> result = new ArrayList<>();
        LandscapeStorage landscapeStorage = YoHost.getInstance().getModel().getLandscapeStorage();
        if (!landscapeStorage.isAvailable()) {
            return result;
        }

        DocumentFile dir = landscapeStorage.getDir(folderName);
        if (dir == null) {
            return result;
        }
        DocumentFile[] files = dir.listFiles();

        LandscapeInfoReader infoReader = new LandscapeInfoReader();
        ContentStreamOpener opener = new ContentStreamOpener(context);
        LandscapeFileResolver fileStore = new LandscapeFileResolver(context);
        List<LandscapeInfo> infos = new ArrayList<>();
        List<DatedItem> datedItems = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            DocumentFile file = files[i];

            LandscapeInfo info = infoReader.read(opener, file.getUri());
            if (info == null) {
                continue;
            }
            infos.add(info);
            Uri uri = file.getUri();
            Landscape2 item = new Landscape2(category, uri.toString());
            item.info = info;
            item.thumbnailUrl = "file://" + fileStore.thumbnailFile(info).getAbsolutePath();
            item.name = file.getName();
            // Strips the extension from the display name, so "park.yla" becomes "park".
            if (item.name.endsWith(".yla")) {
                item.name = item.name.substring(0, item.name.length() - 4);
            }
            item.deletable = deletable;
            item.editable = editable;
            item.local = true;
            DatedItem datedItem = new DatedItem(item, file.lastModified());
            datedItems.add(datedItem);
        }

        // newest first
        Collections.sort(datedItems, (a, b) -> compareByDate(a, b));
        for (int i = 0; i < datedItems.size(); i++) {
            result.add(datedItems.get(i).item);
        }
        storeInfos(infos);
        return result;
    }

    /**
     * Sorts by date, newest first: a=100 and b=200 give 1, so the older a sorts after b. Equal
     * dates give 0 and keep their file order, because Collections.sort is stable.
     */
    private static int compareByDate(DatedItem a, DatedItem b) {
        if (a.date < b.date) {
            return 1;
        }
        if (a.date == b.date) {
            return 0;
        }
        return -1;
    }

    /**
     * The collection is touched only on the main thread. The update runs at once when called
     * there; otherwise it is posted and runs after loadItems has returned.
     */
    public void storeInfos(List<LandscapeInfo> infos) {
        Runnable body = () -> putMissingInfos(infos);
        if (SystemContext.getInstance().isOnMainThread()) {
            body.run();
        } else {
            SystemContext.getInstance().getMainHandler().post(body);
        }
    }

    /**
     * Adds only infos whose id is not yet in the collection, so an existing entry is kept rather
     * than replaced.
     */
    private static void putMissingInfos(List infos) {
        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        for (int i = 0, n = infos.size(); i < n; i++) {
            LandscapeInfo info = (LandscapeInfo) infos.get(i);
            if (infoCollection.get(info.getId()) == null) {
                infoCollection.put(info);
            }
        }
    }

    private class DatedItem {
        Landscape2 item;
        long date;

        public DatedItem(Landscape2 item, long date) {
            this.item = item;
            this.date = date;
        }
    }
}
