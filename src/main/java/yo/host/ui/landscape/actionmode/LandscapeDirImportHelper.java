/*
 * Finds landscape files with the "yla" extension under a document tree the user picked and moves
 * them into the app's landscape storage. importLandscapes walks the tree breadth-first, looking
 * for the storage's own "YoWindow" directory (matched by URI) or any directory named "YoWindow" or
 * "YoWindowWeather". collectLandscapes turns the "yla" files in the "landscape" and "my"
 * subdirectories of such a directory into ImportItem entries in one shared list, and the walk
 * stops at the first directory that yields any. Each item is then copied through the
 * ContentResolver into the storage directory named by its targetDir, and its source is deleted
 * after a successful copy. The cancelled flag set by cancel() is checked between directory entries
 * and between copies.
 */
package yo.host.ui.landscape.actionmode;

import androidx.documentfile.provider.DocumentFile;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util2.DocumentFiles;

import yo.host.YoHost;
import yo.host.settings.HostModel;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.utils.IoUtils;
import yo.skyeraser.log.StreamUtils;

/**
 * Scans an android directory for YoWindow landscapes
 * and imports them into YoWindow directory.
 */
public final class LandscapeDirImportHelper {
    /**
     * Application context from SystemContext, used both to resolve the tree URI and to open
     * streams through its ContentResolver.
     */
    private final Context context;
    /**
     * Once true, every later importLandscapes call on this instance returns an empty list at its
     * first check.
     */
    private boolean cancelled;

    public LandscapeDirImportHelper() {
        SystemContext rsContext = SystemContext.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(rsContext, "RsSystemContext.getInstance()");
        this.context = rsContext.getContext();
    }

    public final void cancel() {
        DebugLog.logDebugTagged("LandscapeDirImportHelper", "cancel");
        cancelled = true;
    }

    /**
     * Returns only the items that were actually copied. The list is empty when the tree URI can't
     * be resolved, when storage has no "YoWindow" directory, or when a cancel is seen at any
     * check.
     */
    public final List<ImportItem> importLandscapes(Uri uri) {
        Intrinsics.checkParameterIsNotNull(uri, "uri");
        if (cancelled) {
            return CollectionsKt.emptyList();
        }
        cancelled = false;
        YoHost yoHost = YoHost.getInstance();

        Intrinsics.checkExpressionValueIsNotNull(yoHost, "Host.geti()");
        HostModel hostModel = yoHost.getModel();
        Intrinsics.checkExpressionValueIsNotNull(hostModel, "Host.geti().model");
        LandscapeStorage storage = hostModel.getLandscapeStorage();
        ArrayList importDataList = new ArrayList();


        // Yields null when the URI can't be opened as a document tree, and the method then returns
        // an empty list.
        DocumentFile root = DocumentFile.fromTreeUri(context, uri);
        if (root == null) {
            return CollectionsKt.emptyList();
        }
        // Queue of directories still to list: pop takes from the head and addLast appends to the
        // tail, which makes the walk breadth-first, one level at a time.
        LinkedList dirList = new LinkedList();
        dirList.add(root);
        DocumentFile yoWindowRoot = storage.getDir("YoWindow");
        if (yoWindowRoot == null) {
            return CollectionsKt.emptyList();
        }
        Intrinsics.checkExpressionValueIsNotNull(yoWindowRoot, "storage.findOrCreateDir(…IR) ?: return emptyList()");
        boolean found = false;
        // Counts directories whose children were listed; it is used only in the log line after the
        // walk.
        int dirNumber = 0;
        // breadth-first walk over the directory tree until landscapes are found
        while (!dirList.isEmpty() && !found) {
            dirNumber++;
            DocumentFile current = (DocumentFile) dirList.pop();
            DocumentFile[] dirs = current.listFiles();
            Intrinsics.checkExpressionValueIsNotNull(dirs, "curDir.listFiles()");
            for (DocumentFile dir : dirs) {
                if (cancelled) {
                    return CollectionsKt.emptyList();
                }
                Intrinsics.checkExpressionValueIsNotNull(dir, "file");
                // Plain files are skipped, so only directories are ever queued or inspected.
                if (dir.isFile()) {
                    continue;
                }
                // When the storage's own directory lies inside the picked tree, only its
                // "landscape" subfolder is collected. It is never queued, so its other children
                // are not walked.
                if (Intrinsics.areEqual(yoWindowRoot.getUri(), dir.getUri())) {
                    found = collectLandscapes(dir, "landscape", importDataList);
                    if (found) {
                        break;
                    } else {
                        continue;
                    }
                }
                // Directories with other names are queued for a deeper level. A directory with one
                // of the two names is inspected here and is not descended into.
                if (!Intrinsics.areEqual(dir.getName(), "YoWindow") && !Intrinsics.areEqual(dir.getName(), "YoWindowWeather")) {
                    dirList.addLast(dir);
                    continue;
                }
                // found it
                DebugLog.logDebugFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir %s", dir.getUri());
                // collect both standard landscapes and my landscapes, in this order

                found = collectLandscapes(dir, "landscape", importDataList) | collectLandscapes(dir, "my", importDataList);
                // The non-short-circuit | makes both collectLandscapes calls run even when the
                // first one finds files. The break leaves the for loop, and the while condition
                // then ends the walk.
                if (found) {
                    break;
                } else {
                    continue;
                }
            }
        }

        DebugLog.logSevereFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: examined %d dirs", dirNumber);
        DebugLog.logDebugFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: found %d files", importDataList.size());

        // Holds only the items whose copy completed without an IOException.
        List result = new ArrayList();

        for (int i = 0, n = importDataList.size(); i < n; i++) {
            if (cancelled) {
                return CollectionsKt.emptyList();
            }
            Object item = importDataList.get(i);
            Intrinsics.checkExpressionValueIsNotNull(item, "importDataList[i]");
            ImportItem importData = (ImportItem) item;
            // If storage returns null for an item's target directory, the loop stops and the items
            // copied so far are returned.
            DocumentFile targetDirFile = storage.getDir(importData.targetDir);
            if (targetDirFile == null) {
                break;
            }
            Intrinsics.checkExpressionValueIsNotNull(targetDirFile, "storage.findOrCreateDir(…tData.targetDir) ?: break");
            String name = importData.file.getName();
            // On a name clash, a unique suffix is added: for example, "forest.yla" becomes
            // "forest_" plus the current milliseconds plus ".yla".
            if (DocumentFiles.findDirectory(targetDirFile, name) != null) {
                // if the same landscape already exists in the same folder, rename the file being imported
                name = (name != null ? name.replace(".yla", "") : null) + "_" + System.currentTimeMillis() + ".yla";
            }

            DebugLog.logSevereFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: importing %s", importData.file.getUri());

            if (name == null) {
                Intrinsics.throwNpe();
            }
            // The new document gets MIME type "application/yowindow" and the chosen name.
            DocumentFile f = targetDirFile.createFile("application/yowindow", name);
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                if (f == null) {
                    Intrinsics.throwNpe();
                }
                outputStream = contentResolver.openOutputStream(f.getUri(), "w");
                inputStream = context.getContentResolver().openInputStream(importData.file.getUri());
                if (inputStream == null) {
                    Intrinsics.throwNpe();
                }
                // The item is recorded only after the copy and the close of the output both
                // succeed. If an IOException is thrown, the item is left out of the result and its
                // source file stays in place.
                StreamUtils.copy(inputStream, outputStream);
                IoUtils.closeSilently(outputStream);
                result.add(importData);
                // Deleting the source after the copy turns the import into a move.
                importData.file.delete();
            } catch (IOException e) {
                DebugLog.logExceptionWithMessage("importLandscapesFromUri", e);
            } finally {
                IoUtils.closeSilently(inputStream);
            }
        }

        DebugLog.logSevereFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: copied %d files", result.size());
        return result;
    }

    /**
     * Looks up the child directory named subDirName and adds every "yla" file listed in it to the
     * shared list, each with target "my". Returns true only when at least one file was added, and
     * false when the subdirectory is missing or empty.
     */
    private boolean collectLandscapes(DocumentFile root, String subDirName, List<ImportItem> importData) {
        DocumentFile myRoot = DocumentFiles.findDirectory(root, subDirName);
        if (myRoot != null) {
            Intrinsics.checkExpressionValueIsNotNull(myRoot, "DocumentFileUtil.findDir…bDirName) ?: return false");
            List<DocumentFile> myList = DocumentFiles.listFilesWithExtension(myRoot, "yla");
            Intrinsics.checkExpressionValueIsNotNull(myList, "DocumentFileUtil.listFil…scapeInfo.FILE_EXTENTION)");
            int n = myList.size();
            for (int i=0;i<n;i++) {
                DocumentFile f = myList.get(i);
                Intrinsics.checkExpressionValueIsNotNull(f, "f");
                importData.add(new ImportItem(f, "my"));
            }

            return myList.size() > 0;
        }
        return false;
    }

    /**
     * Pairs a source document with the name of the storage directory it is copied into.
     * LandscapeImportController reads targetDir to decide which folder to show.
     */
    public final static class ImportItem {
        public final DocumentFile file;
        public final String targetDir;

        /**
         *
         * @param file to import
         * @param targetDir base landscape path, like "imported", "my", etc
         */
        public ImportItem(DocumentFile file, String targetDir) {
            Intrinsics.checkParameterIsNotNull(file, "file");
            Intrinsics.checkParameterIsNotNull(targetDir, "targetDir");
            this.file = file;
            this.targetDir = targetDir;
        }
    }
}
