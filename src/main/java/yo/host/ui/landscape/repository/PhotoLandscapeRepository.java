/*
 * Builds photo landscape items from the server info of the current location. Call setLocation
 * before loadItems, which reads that location's server info without a null check. toPhotoItems
 * maps each server entry to a PhotoLandscapeItem, with landscape and thumbnail URLs resolved from
 * its short id and flags for lock state, night view and whether the collection holds a manifest
 * for it.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.DebugLog;

import yo.host.YoHost;
import yo.host.settings.UnlockManager;
import yo.host.options.DebugOptions;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.PhotoLandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;

public class PhotoLandscapeRepository {
    private LocationInfo location;

    public List<Landscape2> loadItems() {
        DebugLog.logDebugTagged("PhotoLandscapeRepository", "loadItems: started");
        long startTime = System.currentTimeMillis();
        ServerLocationInfo.LandscapeItem[] landscapeItems = location.getServerInfo().getLandscapeItems();
        List<Landscape2> result = new ArrayList<>();
        result.addAll(toPhotoItems(landscapeItems));
        DebugLog.logDebugFormatted("PhotoLandscapeRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - startTime);
        return result;
    }

    private List<PhotoLandscapeItem> toPhotoItems(ServerLocationInfo.LandscapeItem[] items) {
        List<PhotoLandscapeItem> result = new ArrayList<>();
        // A location with no landscape items yields an empty list, not an error.
        if (items == null) return result;
        DebugLog.logDebugFormatted("PhotoLandscapeRepository", "init adapter: landscape %d", items.length);
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        UnlockManager unlockManager = YoHost.getInstance().getModel().getUnlockManager();
        boolean disableLandscapeLocking = DebugOptions.isLandscapesLockingDisabled();
        for (int i = 0; i < items.length; i++) {
            ServerLocationInfo.LandscapeItem item = items[i];
            // The resolved URL serves as both the item id and its url, and it is the key looked up
            // in the collection.
            String id = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
            PhotoLandscapeItem landscapeItem = new PhotoLandscapeItem(id);
            landscapeItem.title = item.name;
            landscapeItem.url = id;
            landscapeItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(item.shortId);
            LandscapeInfo info = collection.get(id);

            landscapeItem.isPhoto = true;
            // Lock state is the same for every item: unlocked when the debug option turns locking
            // off or the unlock manager reports unlocked, and premium is always the reverse.
            landscapeItem.isUnlocked = disableLandscapeLocking || unlockManager.isUnlocked();
            landscapeItem.premium = !landscapeItem.isUnlocked;
            landscapeItem.isAvailable = true;
            // Arrays.binarySearch is only reliable on an ascending sorted array, so views must
            // arrive sorted for night detection to work.
            landscapeItem.isNight = item.views != null && Arrays.binarySearch(item.views, LandscapeViewInfo.ID_NIGHT) >= 0;
            // hasManifest is set only when the collection already knows this id and that info has
            // a manifest; otherwise it keeps its default.
            if (info != null && info.hasManifest()) {
                landscapeItem.hasManifest = true;
            }

            result.add(landscapeItem);
        }
        return result;
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }
}
