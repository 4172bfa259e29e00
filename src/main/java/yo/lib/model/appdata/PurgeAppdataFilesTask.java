/*
 * Purges files under the app's files/appdata directory whose recorded expiration has passed or
 * that have no record at all. doStart loads the stored entities through LoadAppdataFileEntities,
 * and when that finishes, onFileEntitiesReady walks the directory tree. It matches each file's
 * relative path against the entity paths by prefix and collects the paths to remove. Those paths
 * go to a FilePurgeTask together with a source and a destination directory, and its finish
 * callback onMoveFiles either reports failure to Crashlytics or prunes the expired list, then ends
 * this task with done. myExpiredEntities carries state from the matching step to that callback.
 */
package yo.lib.model.appdata;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.l.task.Task2;
import rs.lib.filecache.FilePurgeTask;
import rs.lib.time.DateUtil;
import rs.lib.util2.ActivityLauncher;

public class PurgeAppdataFilesTask extends Task2 {

    /**
     * Runs when the FilePurgeTask finishes; each branch calls done once, so this task finishes
     * whether or not the purge succeeded.
     */
    private Task2.OnFinishCallback onMoveFiles = (task) -> {
        FilePurgeTask purgeTask = (FilePurgeTask)task.getTargetTask();
        boolean okCopyFiles = purgeTask.success;
        if (!okCopyFiles) {
            Crashlytics.setString("copiedFiles", Arrays.toString(purgeTask.getFileNames()));
            Crashlytics.logException(new Exception("Failed to copy files"));
            done();
            return;
        }

        DebugLog.logDebug("PurgeAppdataFilesTask. Files moved, okCopyFiles=" + okCopyFiles + ", ok=" + purgeTask.isSuccess() + "\nsrcDir=" + purgeTask.getDir()
             + "\ndstDir=" + purgeTask.getSecondaryDir() + "\npaths=" + Arrays.toString(purgeTask.getFileNames()));
        cleanExpiredEntities();
        done();
    };
    /**
     * Filled during matching and read by cleanExpiredEntities only after the purge task reports
     * success.
     */
    private ArrayList<AppdataFileEntity> myExpiredEntities;
    /**
     * When true, every file whose record has not expired is queued for purging too, and each such
     * file is logged and reported as if it had no record.
     */
    public boolean debugPurgeAll = false;

    @Override
    protected void doStart() {
        loadAppdataFileEntities();
    }

    private void loadAppdataFileEntities() {
        LoadAppdataFileEntities loadTask = new LoadAppdataFileEntities();
        loadTask.onFinishCallback = (e) -> {
            onFileEntitiesReady(loadTask.getEntities());
        };
        loadTask.start();
    }

    private void onFileEntitiesReady(List<AppdataFileEntity> entities) {
        Context context = SystemContext.getInstance().getContext();
        long now = DateUtil.currentTime();
        File appdataDir = new File(context.getFilesDir(), "appdata");
        ArrayList<File> files = new ArrayList<>();
        deepCollectFiles(appdataDir, files);
        ArrayList<String> paths = new ArrayList<String>();
        DebugLog.logDebug("Purging AppData files...");
        final String parentPath = appdataDir.getPath();
        for(File file: files) {
            String path = file.getPath();
            // Guards the substring below, which assumes each collected path begins with the
            // directory path followed by a separator.
            if (!path.startsWith(parentPath)) {
                Crashlytics.setString("path", path);
                Crashlytics.setString("parentPath", parentPath);
                throw new IllegalStateException("path doesn't start with parentPath");
            }
            // Strips the directory and its separator, e.g. .../files/appdata/landscapes/a.jpg
            // becomes landscapes/a.jpg, the relative form compared against entity paths.
            path = file.getPath().substring(appdataDir.getPath().length() + 1);

            boolean found = false;
            myExpiredEntities = new ArrayList<>();
            for(AppdataFileEntity entity: entities) {
                // Prefix match: an entity path landscapes/a covers both landscapes/a.jpg and
                // landscapes/a/b.png, and the first matching entity decides because the loop
                // breaks after it.
                if (!path.startsWith(entity.filePath)) continue;

                long expirationTime = DateUtil.parseDateAlt(entity.expirationGmt);
                // The stored text is parsed to milliseconds and compared with now; an expiration
                // exactly equal to now is not yet expired.
                boolean expired = now > expirationTime;
                if (expired) {
                    myExpiredEntities.add(entity);
                    DebugLog.logDebug(path + " expired");
                    paths.add(path);
                } else {
                    long expiresIn = expirationTime - now;
                    // Dividing by the milliseconds in a day as a float gives fractional days, e.g.
                    // 43,200,000 ms prints 0.5.
                    DebugLog.logDebug(path + " expires in " + expiresIn / (24 * 60 * 60 * 1000F) + " days");
                }
                found = true;
                break;
            }
            // Files without a record (or every file in debug mode) are purged as well
            if (!found || (debugPurgeAll && !paths.contains(path))) {
                Crashlytics.setString("relativePath", path);
                Crashlytics.setInt("installVersionCode", DebugLog.installVersionCode);

                Crashlytics.logException(new Exception("file entity not found"));
                DebugLog.logDebug(path + " file missing in records");
                paths.add(path);
            }
        }
        // With nothing to purge, the move task is never started and done ends this task directly.
        if (paths.size() == 0) {
            DebugLog.logDebug("No files to purge. Done.");
            done();
            return;
        }

        File srcDir = new File(context.getFilesDir(), "appdata");
        File dstDir = new File(ActivityLauncher.getStorageDir(context), "appdata");
        String[] pathArray = paths.toArray(new String[paths.size()]);
        FilePurgeTask moveTask = new FilePurgeTask(srcDir, dstDir, pathArray);
        // The callback runs when the purge finishes, so this method returns before any file has
        // been handled.
        moveTask.onFinishCallback = onMoveFiles;
        moveTask.start();
    }

    private void cleanExpiredEntities() {
        long now = DateUtil.currentTime();
        Iterator<AppdataFileEntity> iterator = myExpiredEntities.iterator();
        while (iterator.hasNext()) {
            // Each entity is checked against a fresh now, and those already past their expiration
            // are removed from the list.
            boolean expired = now > DateUtil.parseDateAlt(iterator.next().expirationGmt);
            if (expired)
                iterator.remove();
        }
    }


    /**
     * Recursion is depth-first, and only regular files at any depth are added, never directories.
     * If dir does not exist, listFiles calls no filter and nothing is collected.
     */
    private void deepCollectFiles(File dir, ArrayList<File> files) {
        // The filter only walks the tree; matches are collected into files
        dir.listFiles((dir1, filename) -> {
            File file = new File(dir1, filename);
            if (file.isDirectory()) {
                deepCollectFiles(file, files);
            } else {
                files.add(file);
            }
            return false;
        });
    }
}
