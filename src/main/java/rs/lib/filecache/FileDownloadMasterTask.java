/*
 * Downloads one URL into a cache directory, or reuses a file already in that directory or in an
 * optional override directory instead of fetching it. doStart registers the task in
 * FileDownloadRegistry, and doFinish removes it, so other tasks such as FileTask can find and
 * share it. The download is written to a ".download" temp file, which is renamed to the final name
 * only on success; the network callbacks end the task with done() or errorFinish(). A retry clears
 * the error and starts a fresh request, and in debug builds a static map reports a second task
 * started for the same URL.
 */
package rs.lib.filecache;

import android.net.Uri;
import android.os.Bundle;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.util.HashMap;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.loader.DownloadsMonitor;
import rs.lib.loader.HttpLoader;
import rs.lib.loader.InternetAccessLock;
import rs.lib.util.Utils;

public class FileDownloadMasterTask extends Task2 {
    /**
     * Set to the local copy on success: either the existing file found by hasLocalFile or the
     * renamed download.
     */
    public File file;
    /**
     * Passed to downloadFile as userInitiated on the first start, so a pinned task adds the
     * manual=true query parameter.
     */
    public boolean isPinned;
    private ANRequest downloadRequest;
    /**
     * Created only to capture the construction stack trace, which the debug duplicate check prints
     * for both competing tasks.
     */
    private final Exception creationException;
    /**
     * Keyed by URL and only written or cleared when DebugFlags.enabled, so other builds never put
     * entries in it.
     */
    private static HashMap<String, FileDownloadMasterTask> tasksByUrl = new HashMap<String, FileDownloadMasterTask>();
    
    protected FileDownloadMasterTask(String url, File dir) {
        // Construction and start must run on the task runner thread; tasksByUrl and the registry
        // calls are not synchronized here.
        SystemContext.getInstance().taskRunner.checkThread();
        this.url = url;
        this.dir = dir;
        creationException = new Exception();
        setUserCanRetryAfterError(true);
        setName("FileDownloadMasterTask, url=" + url);
    }

    @Override
    protected void doStart() {
        SystemContext.getInstance().taskRunner.checkThread();
        
        // Registered before the local file check, so tasks that finish at once also pass through
        // the registry; doFinish removes the entry.
        FileDownloadRegistry.getInstance().add(this);
        if (hasLocalFile()) {
            done();
            return;
        }
        
        // A second master task for the same URL only raises an analytics assert; the download
        // still goes ahead and this task replaces the map entry.
        if (DebugFlags.enabled) {
            String key = url.toString();
            FileDownloadMasterTask pendingTask = tasksByUrl.get(key);
            if (pendingTask != null) {
                String details = "url=" + key + ", myCreateTrace...\n" + Utils.stackTraceToString(creationException) +
                        ", pendingTask.myCreateTrace...\n" + Utils.stackTraceToString(pendingTask.creationException);
                DebugLog.analyticsAssert2("BETA. FileDownloadMasterTask.doStart(), file is already being downloaded", details);
            }
            tasksByUrl.put(key, this);
        }
    
        downloadFile(isPinned);
    }

    /**
     * The file name is the last URL path segment, e.g. ".../img/sky.png" gives "sky.png". It is
     * looked up first in dir and then in overrideDir, and file is set to the first match.
     */
    protected boolean hasLocalFile() {
        Uri originalUri = Uri.parse(url);
        String filename = originalUri.getLastPathSegment();
        File localFile = new File(dir, filename);
        if (localFile.exists()) {
            file = localFile;
            return true;
        }

        if (overrideDir != null) {
            File oldFile = new File(overrideDir, filename);
            if (oldFile.exists()) {
                file = oldFile;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void doFinish(AsyncTask2 event) {
        FileDownloadRegistry.getInstance().remove(this);
        
        if (DebugFlags.enabled) {
            String key = url.toString();
            tasksByUrl.remove(key);
        }
    
        // Clearing the progress listener before cancel keeps a late progress callback from
        // reaching a finished task.
        if (downloadRequest != null) {
            downloadRequest.setDownloadProgressListener(null);
            downloadRequest.cancel(true);
            if (downloadRequest != null)
            {
                downloadRequest.destroy();
                downloadRequest = null;
            }
        }
    }

    @Override
    protected final void doRetry(boolean userInitiated) {
        SystemContext.getInstance().taskRunner.checkThread();
        
        setError(null);
        retryDownload(userInitiated);
    }

    /**
     * The error callbacks clear the previous request before a retry; a leftover request here is
     * only logged.
     */
    protected void retryDownload(boolean userInitiated) {
        if (downloadRequest != null) DebugLog.logSevere("doRetryDownload(), myDownloadRequest != null");
    
        downloadFile(userInitiated);
    }

    protected void downloadFile(boolean userInitiated) {
        // Creates the cache directory so the temp file can be written even the first time the
        // cache is used.
        dir.mkdirs();
    
        Uri originalUri = Uri.parse(url);
        String filename = originalUri.getLastPathSegment();
    
        final File toFile = new File(dir, filename);
        final File tempFile = new File(dir, toFile.getName() + ".download");
        // Removes a partial temp file left by an earlier attempt, so the new download starts from
        // an empty file.
        if (tempFile.exists())
            tempFile.delete();
    
        Bundle params = new Bundle();
        params.putString("name", toFile.getName());
        SystemContext.getInstance().firebaseAnalytics.logEvent("download_file", params);
        // The monitor is told of the start even when the internet lock then fails the task with
        // the internetAccessLocked error.
        DownloadsMonitor.getMonitor().notifyStart(url, getConstructionStack(), getName(), userInitiated);
        if (InternetAccessLock.isLocked()) {
            LibException e = new LibException("internetAccessLocked", Strings.get("Update error"));
            e.setInternalDetail("InternetLock activated");
            errorFinish(e);
            return;
        }
        
        ANRequest.DownloadBuilder builder =
                AndroidNetworking.download(url, tempFile.getParent(), tempFile.getName()).setTag(this.url)
                        .setOkHttpClient(HttpLoader.getSharedClient()).doNotCacheResponse().setPriority(Priority.MEDIUM);
        // User-initiated downloads are marked to the server through a query parameter; the request
        // tag is the URL.
        if (userInitiated) builder.addQueryParameter("manual", "true");
        downloadRequest = builder.build();
        
        downloadRequest.setDownloadProgressListener((DownloadProgressListener) (long downloadedBytes, long totalBytes) -> onDownloadProgress(downloadedBytes, totalBytes));
        downloadRequest.startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                downloadRequest.setDownloadProgressListener(null);
                DebugLog.logDebug("onDownloadComplete(), myUri=" + url);
    
                // A cancelled task leaves the temp file unrenamed and calls neither done nor
                // errorFinish.
                if (isCancelled()) {
                    return;
                }
    
                // file is assigned even if the rename fails; in that case the task finishes with
                // an error instead of done.
                boolean success = tempFile.renameTo(toFile);
                file = toFile;
                
                if (success) {
                    finishDownload();
                } else {
                    log("downloadFile: ERROR renaming %s to %s", tempFile.getAbsolutePath(), toFile.getAbsolutePath());
                    downloadRequest = null;
                    errorFinish(new LibException("error", Strings.get("Error"), "Error saving download file"));
                }
            }
            
            @Override
            public void onError(ANError androidNetworkingError) {
                // The error response is closed so its connection is released. Only the
                // "connectionError" detail maps to the noConnection code; every other error maps
                // to loadError.
                downloadRequest.setDownloadProgressListener(null);
                if (androidNetworkingError.getResponse() != null) {
                    androidNetworkingError.getResponse().close();
                }
                DebugLog.logDebug("onDownloadError(), error=" + androidNetworkingError + ", myUri=" + url);
                String errorCode = "loadError";
                String errorMessage = Strings.get("Network error");
                if ("connectionError".equals(androidNetworkingError.getErrorDetail())) {
                    errorMessage = Strings.get("No connection");
                    errorCode = "noConnection";
                }
    
                LibException libError = new LibException(errorCode, androidNetworkingError, errorMessage);
                libError.setInternalDetail("url=" + url);
                // Cleared before errorFinish so a later retry does not see a stale request.
                downloadRequest = null;
                errorFinish(libError);
            }
        });
    }

    private void onDownloadProgress(long downloadedBytes, long totalBytes) {
        // A totalBytes of zero or less means the size is unknown, so no progress is reported
        // instead of dividing by it.
        if (totalBytes <= 0) return;
    
        if (isFinished()) return;
    
        // Rounded percentage: e.g. 512 of 2048 bytes gives 25, reported as 25 of 100.
        int progress = Math.round(downloadedBytes * 100.0F / totalBytes);
        progress(progress, 100);
    }

    /**
     * Subclasses can override this step; the default just completes the task.
     */
    protected void finishDownload() {
        done();
    }

    @Override
    protected void log(String s, Object... args) {
        DebugLog.logDebugFormatted("FileDownloadMasterTask", super.toString()+"::"+s, args);
        super.log(s, args);
    }

    public String getUrl() {
        return url;
    }

    public void setOverrideDir(File value) {
        if (this.overrideDir == value) return;
        this.overrideDir = value;
    }

    @Override
    public String toString() {
        String resource = url;
        // For images only the file name after the last slash is shown, which keeps task dumps
        // short.
        if (url.endsWith(".png") || url.endsWith(".jpg")) {
            resource = url.substring(url.lastIndexOf("/") + 1);
        }
        return super.toString() + ", resource="+resource;
    }

    protected File overrideDir = null;
    protected final File dir;
    protected String url;
}
