/*
 * Lists the landscape files of a dir through LandscapeFileResolver.listFiles, opens each as a
 * ZipFile and parses its manifest. Each result is a LandscapeInfo whose id is the file scheme
 * prefix plus the absolute path, and the list keeps the order listFiles gives.
 */
package yo.skyeraser.thumbnail;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.core.LandscapeFileResolver;

/**
 * Reads the landscape infos of the .yla files of a dir; files without a readable manifest are
 * skipped.
 */
public class ThumbnailLandscapeReader {

    public List<LandscapeInfo> read(File dir) {
        List<LandscapeInfo> result = new ArrayList<>();
        List<File> files = LandscapeFileResolver.listFiles(dir);
        for (File file : files) {
            String path = file.getAbsolutePath();
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry entry = zip.getEntry(LandscapeInfo.MANIFEST_FILE_NAME);
                // A zip without a manifest is skipped without logging; continue still closes the
                // ZipFile through try-with-resources.
                if (entry == null) continue;
                LandscapeManifest manifest;
                try (InputStream in = zip.getInputStream(entry)) {
                    manifest = LandscapeManifest.loadJson(in);
                }
                LandscapeInfo info = new LandscapeInfo(LandscapeInfo.FILE_SCHEME_PREFIX + path, SystemContext.getInstance().taskRunner);
                info.setLocalPath(path);
                info.setManifest(manifest);
                result.add(info);
            } catch (Exception e) {
                DebugLog.logSevereTagged("ThumbnailLandscapeReader", "read: " + path + ", " + e);
            }
        }
        return result;
    }
}
