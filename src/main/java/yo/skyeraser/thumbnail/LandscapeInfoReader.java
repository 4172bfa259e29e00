/*
 * Streams a .yla document from its uri and walks its zip entries until the manifest. It parses
 * that JSON straight from the zip stream and wraps it in a LandscapeInfo keyed by the uri string.
 * Any exception is logged and read returns null, as it also does when no manifest entry exists.
 */
package yo.skyeraser.thumbnail;

import android.net.Uri;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.core.stream.ContentStreamOpener;

/**
 * Reads the landscape info of a .yla document: its manifest entry, under the document's uri as id.
 */
public class LandscapeInfoReader {

    /** Null when the document cannot be read or has no manifest. */
    public LandscapeInfo read(ContentStreamOpener opener, Uri uri) {
        // Closing the content stream also ends the zip stream built on it.
        try (InputStream in = opener.open(uri)) {
            if (in == null) return null;
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (LandscapeInfo.MANIFEST_FILE_NAME.equals(entry.getName())) {
                    // zin is positioned at the manifest's data here, so loadJson reads only that
                    // entry.
                    LandscapeManifest manifest = LandscapeManifest.loadJson(zin);
                    LandscapeInfo info = new LandscapeInfo(uri.toString(), SystemContext.getInstance().taskRunner);
                    info.setManifest(manifest);
                    return info;
                }
            }
        } catch (Exception e) {
            DebugLog.logSevereTagged("LandscapeInfoReader", "read: " + uri + ", " + e);
        }
        return null;
    }
}
