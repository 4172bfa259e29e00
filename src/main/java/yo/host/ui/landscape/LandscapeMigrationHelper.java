package yo.host.ui.landscape;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.util.FileUtils;
import yo.host.YoHost;
import yo.host.settings.HostModel;
import yo.skyeraser.core.LandscapeFileResolver;

public class LandscapeMigrationHelper {

    private Map<String, String> migratedFiles = new HashMap<>();

    /**
     * Defaults copy from YoWindow to YoWindowWeather; the free build swaps the two.
     */
    private String targetFolder = "YoWindowWeather";
    private String sourceFolder = "YoWindow";

    public LandscapeMigrationHelper() {
        YoHost host = YoHost.getInstance();
        host.getModel();
        if (HostModel.isFree()) {
            targetFolder = "YoWindow";
            sourceFolder = "YoWindowWeather";
        }
    }

    public boolean migrate(Context context) {
        DebugLog.logDebugTagged("LandscapeMigrationHelper", "migrate");

        // Cleared first so a run that returns early leaves an empty map rather than the previous
        // run's entries.
        migratedFiles.clear();

        File sourceDir = new File(buildLandscapePath(sourceFolder));
        // A missing source folder counts as success: there is nothing to migrate.
        if (!sourceDir.exists()) {
            DebugLog.logDebugTagged("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
            return true;
        }

        File[] files = sourceDir.listFiles((dir, filename) -> matchesYlaFile(dir, filename));
        // listFiles returns null when the directory can't be read; this is the only failure
        // reported before copying starts.
        if (files == null) {
            DebugLog.logDebugTagged("LandscapeMigrationHelper", "migrate: problem listing files");
            return false;
        }
        DebugLog.logDebugFormatted("LandscapeMigrationHelper", "migrate: source files count %d", files.length);

        if (files.length == 0) {
            return true;
        }

        DebugLog.logDebugFormatted("LandscapeMigrationHelper", "migrate: from %s to %s", sourceFolder, targetFolder);

        File targetDir = new File(buildLandscapePath(targetFolder));
        targetDir.mkdirs();

        boolean success = true;

        LandscapeFileResolver resolver = new LandscapeFileResolver(context);
        Map<String, String> map = new HashMap<>();
        for(int i = 0; i < files.length; i++) {
            File sourceFile = files[i];
            // The target is resolved from the name without ".yla", e.g. "beach.yla" becomes
            // "beach", so the resolver, not targetDir, decides the final path.
            File targetFile = resolver.resolve(sourceFile.getName().replace(".yla", ""), 1);

            boolean ok;
            try {
                FileUtils.copyFile(sourceFile, targetFile);
                ok = true;
            } catch (Exception e) {
                e.printStackTrace();
                // One failed copy makes the whole result false, but the loop still tries the
                // remaining files.
                success = false;
                ok = false;
                DebugLog.logDebugTagged("LandscapeMigrationHelper", "migrate: error " + e);
            }
            DebugLog.logDebugFormatted("LandscapeMigrationHelper", "migrate: %s - copied=%b", sourceFile.getName(), ok);

            if (ok) {
                // The source is deleted only after a successful copy, so a failed file stays for a
                // later run; the delete result is not checked and the pair is recorded regardless.
                sourceFile.delete();

                map.put("file://" + sourceFile.getAbsolutePath(), "file://" + targetFile.getAbsolutePath());
            }
        }

        // The new map replaces the field in one assignment after the loop.
        migratedFiles = map;

        return success;
    }

    private static boolean matchesYlaFile(File dir, String name) {
        // Matches any name ending in "yla", with or without a dot before it.
        return name.endsWith("yla");
    }

    private String buildLandscapePath(String folder) {
        // E.g. folder "YoWindow" gives "<external storage>/YoWindow/landscape".
        return Environment.getExternalStorageDirectory() + File.separator + folder + File.separator + "landscape";
    }

    /**
     * True only when the source folder exists, can be listed, and holds at least one name ending
     * in "yla".
     */
    public boolean hasLegacyFiles() {
        File sourceDir = new File(buildLandscapePath(sourceFolder));
        if (!sourceDir.exists()) {
            return false;
        }

        String[] names = sourceDir.list((dir, filename) -> isYlaFile(dir, filename));
        if (names == null) {
            return false;
        }

        if (names.length > 0) {
            return true;
        }
        return false;
    }

    private static boolean isYlaFile(File dir, String filename) {
        return filename.endsWith("yla");
    }

    public Map<String, String> getMigratedFiles() {
        return migratedFiles;
    }
}
