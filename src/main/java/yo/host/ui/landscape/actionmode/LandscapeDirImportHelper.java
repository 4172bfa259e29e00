package yo.host.ui.landscape.actionmode;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import f.a.g_2;
import f.e.b.h_2;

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
    private final Context context;
    private boolean cancelled;

    public LandscapeDirImportHelper() {
        SystemContext rsContext = SystemContext.getInstance();
        h_2.a((Object) rsContext, "RsSystemContext.geti()");
        this.context = rsContext.getContext();
    }

    public final void cancel() {
        DebugLog.logDebugTagged("LandscapeDirImportHelper", "cancel");
        cancelled = true;
    }

    /**
     * Returns an empty list when cancelled, when the root cannot be opened, or when the YoWindow
     * storage dir is missing. Otherwise it returns only the items that were copied.
     */
    public final List<ImportItem> importLandscapes(Uri uri) {
        h_2.b(uri, "uri");
        if (cancelled) {
            return g_2.a();
        }
        // A helper is never reused after cancel: once cancelled, the early return above always
        // applies.
        cancelled = false;
        YoHost yoHost = YoHost.getInstance();

        h_2.a((Object) yoHost, "Host.geti()");
        HostModel hostModel = yoHost.getModel();
        h_2.a((Object) hostModel, "Host.geti().model");
        LandscapeStorage storage = hostModel.getLandscapes();
        ArrayList importDataList = new ArrayList();


        androidx.f.a.a_2 root = androidx.f.a.a_2.b(context, uri);
        if (root == null) {
            return g_2.a();
        }
        LinkedList dirList = new LinkedList();
        dirList.add(root);
        androidx.f.a.a_2 yoWindowRoot = storage.getDir("YoWindow");
        if (yoWindowRoot == null) {
            return g_2.a();
        }
        h_2.a((Object) yoWindowRoot, "storage.findOrCreateDir(…IR) ?: return emptyList()");
        boolean found = false;
        int dirNumber = 0;
        // breadth-first walk over the directory tree until landscapes are found
        while (!dirList.isEmpty() && !found) {
            dirNumber++;
            androidx.f.a.a_2 current = (androidx.f.a.a_2) dirList.pop();
            androidx.f.a.a_2[] dirs = current.h();
            h_2.a((Object) dirs, "curDir.listFiles()");
            for (androidx.f.a.a_2 dir : dirs) {
                if (cancelled) {
                    return g_2.a();
                }
                h_2.a((Object) dir, "file");
                if (dir.d()) {
                    continue;
                }
                // If the picked tree contains the app's own YoWindow dir, only its "landscape"
                // subfolder is scanned.
                if (h_2.a((Object) yoWindowRoot.a(), (Object) dir.a())) {
                    found = collectLandscapes(dir, "landscape", importDataList);
                    if (found) {
                        break;
                    } else {
                        continue;
                    }
                }
                // Only folders named "YoWindow" or "YoWindowWeather" are scanned for landscapes;
                // every other folder is queued for a deeper level.
                if (!h_2.a((Object) dir.b(), (Object) "YoWindow") && !h_2.a((Object) dir.b(), (Object) "YoWindowWeather")) {
                    dirList.addLast(dir);
                    continue;
                }
                // found it
                DebugLog.logDebugFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir %s", dir.a());
                // collect both standard landscapes and my landscapes, in this order

                found = collectLandscapes(dir, "landscape", importDataList) | collectLandscapes(dir, "my", importDataList);
                if (found) {
                    break;
                } else {
                    continue;
                }
            }
        }

        DebugLog.logSevereFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: examined %d dirs", dirNumber);
        DebugLog.logDebugFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: found %d files", importDataList.size());

        List result = new ArrayList();

        for (int i = 0, n = importDataList.size(); i < n; i++) {
            if (cancelled) {
                return g_2.a();
            }
            Object obj = importDataList.get(i);
            h_2.a(obj, "importDataList[i]");
            ImportItem importData = (ImportItem) obj;
            androidx.f.a.a_2 targetDirFile = storage.getDir(importData.targetDir);
            // A missing target dir stops the whole copy loop, not only this item.
            if (targetDirFile == null) {
                break;
            }
            h_2.a((Object) targetDirFile, "storage.findOrCreateDir(…tData.targetDir) ?: break");
            String name = importData.file.b();
            // A name clash gets a timestamp suffix, e.g. "a.yla" becomes "a_1700000000000.yla".
            if (DocumentFiles.findDirectory(targetDirFile, name) != null) {
                // if the same landscape already exists in the same folder, rename the file being imported
                name = (name != null ? f.j.g_2.a(name, ".yla", "", false, 4, null) : null) + "_" + System.currentTimeMillis() + ".yla";
            }

            DebugLog.logSevereFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: importing %s", importData.file.a());

            if (name == null) {
                h_2.a();
            }
            androidx.f.a.a_2 f = targetDirFile.a("application/yowindow", name);
            OutputStream outputStream = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                if (f == null) {
                    h_2.a();
                }
                // Mode "w" writes into the freshly created document.
                outputStream = contentResolver.openOutputStream(f.a(), "w");
                InputStream inputStream = context.getContentResolver().openInputStream(importData.file.a());
                if (inputStream == null) {
                    h_2.a();
                }
                StreamUtils.copy(inputStream, outputStream);
                IoUtils.closeSilently(outputStream);
                // The item is added to the result and the source deleted only after the copy and
                // close succeed. On IOException the source is kept and the loop goes on.
                result.add(importData);
                importData.file.f();
            } catch (IOException e) {
                DebugLog.logExceptionWithMessage("importLandscapesFromUri", e);
            }
        }

        DebugLog.logSevereFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: copied %d files", result.size());
        return result;
    }

    /**
     * Every item gets target "my", whatever the subfolder name. Returns true only if the subfolder
     * exists and holds at least one .yla file.
     */
    private boolean collectLandscapes(androidx.f.a.a_2 root, String subDirName, List<ImportItem> importData) {
        androidx.f.a.a_2 myRoot = DocumentFiles.findRegularFile(root, subDirName);
        if (myRoot != null) {
            h_2.a((Object) myRoot, "DocumentFileUtil.findDir…bDirName) ?: return false");
            List<androidx.f.a.a_2> myList = DocumentFiles.listFilesWithExtension(myRoot, "yla");
            h_2.a((Object) myList, "DocumentFileUtil.listFil…scapeInfo.FILE_EXTENTION)");
            int n = myList.size();
            for (int i=0;i<n;i++) {
                androidx.f.a.a_2 f = myList.get(i);
                h_2.a((Object) f, "f");
                importData.add(new ImportItem(f, "my"));
            }

            return myList.size() > 0;
        }
        return false;
    }

    public final static class ImportItem {
        public final androidx.f.a.a_2 file;
        public final String targetDir;

        /**
         *
         * @param file to import
         * @param targetDir base landscape path, like "imported", "my", etc
         */
        public ImportItem(androidx.f.a.a_2 file, String targetDir) {
            h_2.b(file, "file");
            h_2.b(targetDir, "targetDir");
            this.file = file;
            this.targetDir = targetDir;
        }
    }
}
