/*
 * Maps each url to the one FileDownloadMasterTask downloading it, through a single instance
 * created on first use.
 */
package rs.lib.filecache;

import java.util.HashMap;

/**
 * The FileDownloadMasterTasks that are running, by url, so FileTasks for one url share one
 * download. Used on the task runner thread only.
 */
public class FileDownloadRegistry {
    private static FileDownloadRegistry instance;
    private final HashMap<String, FileDownloadMasterTask> tasks = new HashMap<>();

    public static FileDownloadRegistry getInstance() {
        if (instance == null) instance = new FileDownloadRegistry();
        return instance;
    }

    public void add(FileDownloadMasterTask task) {
        // A second task for the same url replaces the first in the map.
        tasks.put(task.getUrl(), task);
    }

    /**
     * Only the registered task itself is removed, not a newer one for the same url.
     */
    public void remove(FileDownloadMasterTask task) {
        if (tasks.get(task.getUrl()) == task) tasks.remove(task.getUrl());
    }

    /**
     * null when no download is registered for the url.
     */
    public FileDownloadMasterTask get(String url) {
        return tasks.get(url);
    }
}
