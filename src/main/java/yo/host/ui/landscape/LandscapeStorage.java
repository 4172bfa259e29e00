/*
 * Keeps landscape folders in a user-picked document tree whose URI is saved in GeneralOptions
 * under "storageYoWindowFolder". initializeWithUri takes persistable permission, stores the URI
 * and checks it can be opened. getDir and isAvailable read that option on each call instead of
 * caching DocumentFiles, so each getDir call looks the folders up again through initDirs.
 */
package yo.host.ui.landscape;

import androidx.documentfile.provider.DocumentFile;
import android.content.Context;
import android.net.Uri;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util2.CompatUtils;
import rs.lib.util2.DocumentFiles;
import rs.lib.util.Utils;
import yo.host.options.GeneralOptions;

public class LandscapeStorage {

    /**
     * Set after the first successful initDirs and used only to log the root URI once.
     */
    private boolean initialized;
    private Context context;

    /**
     * Only yoWindow is required; my and imported are null when those children are not found.
     */
    private static class StorageDirs {
        public DocumentFile yoWindow;
        public DocumentFile my;
        public DocumentFile imported;
    }

    public LandscapeStorage() {
        this.context = SystemContext.getInstance().getContext();
    }

    public void initializeWithUri(Uri uri) {
        Utils.processWorkerQueue();

        // Taking persistable permission keeps access to the tree after the app restarts.
        CompatUtils.takePersistableUriPermission2(context, uri);

        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
        String path = dir.getUri().toString();
        GeneralOptions.putOption("storageYoWindowFolder", path);
        StorageDirs storageDirs = initDirs();

        // When the tree can't be opened or lacks "YoWindow", the saved option is cleared so the
        // storage reads as unconfigured again.
        if (storageDirs == null) {
            DebugLog.logSevereTagged("LandscapeStorage", "initializeWithUri: can not access storage dir");
            GeneralOptions.putOption("storageYoWindowFolder", null);
        }
    }

    public DocumentFile getDir(String dirName) {
        StorageDirs storageDirs = initDirs();
        if (initDirs() == null) {
            return null;
        }

        // Unknown names throw IllegalArgumentException; null means storage is unconfigured or its
        // "YoWindow" folder is missing, and "my" or "imported" can be null even when it is set.
        switch (dirName) {
            case "my":
                return storageDirs.my;
            case "imported":
                return storageDirs.imported;
            case "YoWindow":
                return storageDirs.yoWindow;
            default:
                throw new IllegalArgumentException("Unknown dir " + dirName);
        }
    }

    private StorageDirs initDirs() {
        StorageDirs dirs = new StorageDirs();
        Uri rootUri = GeneralOptions.getUri("storageYoWindowFolder");
        if (rootUri == null) {
            return null;
        }

        if (!initialized) {
            DebugLog.logDebugFormatted("LandscapeStorage", "initDirs: %s", rootUri.toString());
        }
        DocumentFile rootDir = DocumentFile.fromTreeUri(context, rootUri);
        if (rootDir == null) {
            DebugLog.logSevere("Problem opening root dir document file");
            return null;
        }

        // This only looks up an existing "YoWindow" child and returns null without it.
        dirs.yoWindow = DocumentFiles.findChild(rootDir, "YoWindow");
        if (dirs.yoWindow == null) {
            DebugLog.logSevere("YoWindow dir was NOT created");
            return null;
        }

        dirs.my = DocumentFiles.findChild(dirs.yoWindow, "my");
        dirs.imported = DocumentFiles.findChild(dirs.yoWindow, "imported");
        initialized = true;
        return dirs;
    }

    public boolean isAvailable() {
        Uri rootUri = GeneralOptions.getUri("storageYoWindowFolder");
        // Checks that the option is set and that read and write permission on that URI is still
        // held, without opening the tree.
        return rootUri != null && CompatUtils.hasReadWritePermission(context, rootUri);
    }
}
