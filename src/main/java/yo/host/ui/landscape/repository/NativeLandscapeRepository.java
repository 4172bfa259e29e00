/*
 * Builds the list of built-in landscapes, optionally led by a "Default" entry for the current
 * location. Call setParams before loadItems: until then resolvedLocationId stays null and no
 * default entry is made. thumbnailUrlFor gives every item its thumbnail URL, mapping built-in ids
 * to bundled asset images and other ids to a file in a resolver folder or to a remote URL.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFileResolver;

public class NativeLandscapeRepository {
    private boolean showDefault;
    private String locationId;
    private String resolvedLocationId;
    private LandscapeFileResolver skyEraser;

    public NativeLandscapeRepository (Context context) {
        skyEraser = new LandscapeFileResolver(context);
    }

    public void setParams(LandscapeOrganizerParams params) {
        showDefault = params.showDefaultLandscape;
        locationId = params.locationId;
        resolvedLocationId = params.resolvedLocationId;
    }

    public List<Landscape2> loadItems() {
        DebugLog.logDebugTagged("NativeLandscapeRepository", "loadItems: started");
        long startTime = System.currentTimeMillis();
        List<String> nativeIds = Arrays.asList(NativeLandscapes.nativeIds);
        // The capacity of one more than the native ids leaves room for the optional default entry.
        List<Landscape2> items = new ArrayList<>(nativeIds.size() + 1);

        // The default entry appears only with a resolved location and showDefault set; its id
        // comes from the random-landscape settings for the unresolved locationId, falling back to
        // the village landscape.
        if (resolvedLocationId != null && showDefault) {
            String landscapeId = YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId(locationId);
            if (landscapeId == null) {
                landscapeId = "com.yowindow.village";
            }
            Utils.assertNotNull(landscapeId, "landscapeId can NOT be null");
            LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
            // With a known manifest the label becomes "Default (<localized name>)"; otherwise it
            // stays just "Default".
            String label = Strings.get("Default");
            if (info != null && info.getManifest() != null) {
                label += " (" + Strings.get(info.getManifest().getName()) + ")";
            }

            Landscape2 item = new Landscape2("native", landscapeId);
            item.info = info;
            item.title = label;
            item.isDefault = true;
            // If the collection does not know the id, the default item keeps no thumbnail.
            if (info != null) {
                item.thumbnailUrl = thumbnailUrlFor(info);
            }
            items.add(item);
        }

        if (nativeIds != null) {
            for (String id : nativeIds) {
                // Each native id must already be in the collection with a manifest, since info and
                // its manifest are used without null checks.
                LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
                String title = Strings.get(info.getManifest().getName());
                Landscape2 item = new Landscape2("native", info.getId()) ;
                item.info = info;
                item.title = title;
                item.thumbnailUrl = thumbnailUrlFor(info);
                items.add(item);
            }
        }

        DebugLog.logDebugFormatted("NativeLandscapeRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - startTime);
        return items;
    }
    
    private String thumbnailUrlFor(LandscapeInfo info) {
        // Built-in ids map to bundled asset thumbnails; any other id maps to a file or a remote
        // image.
        if (LandscapeInfo.isNative(info.getId())) {
            return assetThumbnailUrl(info.getId());
        } else {
            String id = info.getId();
            String skyEraserFolder = skyEraser.dirPath(3);
            String skyEraserFileName = Uri.parse(id).getLastPathSegment();
            // The file path is the resolver folder plus the id's last path segment plus
            // ".thumb_new2", so an id ending in "/abc" gives "<folder>/abc.thumb_new2".
            String thumbnailFilePath = skyEraserFolder + File.separator + skyEraserFileName + ".thumb_new2";

            String result = "file://" + new File(thumbnailFilePath).getAbsolutePath();
            
            // Ids that start with "http" override the file path with the remote "<id>/thumb.jpg".
            if (id.startsWith("http") || id.startsWith("https")) {
                result = id + "/thumb.jpg";
            }

            return result;
        }
    }
    
    private static String assetThumbnailUrl(String id) {
        // The asset name is the text after the last dot: "com.yowindow.village" gives "village",
        // so the URL ends in "thumb/village.jpg"; an id without a dot is used whole, since
        // lastIndexOf returns -1.
        int last = id.lastIndexOf(".");
        id = id.substring(last + 1, id.length());
        return "file:///android_asset/landscape/thumb/" + id + ".jpg";
    }
}
