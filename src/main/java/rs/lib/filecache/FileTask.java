/*
 * Lets many consumers wait for the same URL while one FileDownloadMasterTask does the download. On
 * start it finds the master for the URL in FileDownloadRegistry or creates one. It then subscribes
 * to the master's progress, error and finish signals and starts the master if it is not running.
 * Progress copies the master's units, cancel and error are passed on, and success copies the
 * downloaded file. doFinish unsubscribes, so this task releases the master whichever way it ends.
 */
package rs.lib.filecache;

import android.net.Uri;

import java.io.File;

import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.util.Utils;

public class FileTask extends Task2 {
    public File file;
    private FileDownloadMasterTask masterTask;

    public FileTask(String url, File dir) {
        SystemContext.getInstance().taskRunner.checkThread();
        this.url = url;
        this.dir = dir;
    }

    @Override
    protected void doStart() {
        SystemContext.getInstance().taskRunner.checkThread();
        Uri originalUri = Uri.parse(url);
        // The uri points at the expected cache location built from the last path segment, whether
        // or not the file exists yet.
        mUri = Uri.parse("file://" + new File(dir, originalUri.getLastPathSegment()).getAbsolutePath());
        masterTask = FileDownloadRegistry.getInstance().get(url);
        if (masterTask == null) {
            masterTask = createMasterTask();
            // pinned is passed on only when this task creates the master; a shared master keeps
            // its own setting.
            masterTask.isPinned = this.pinned;
        } else {
            if (masterTask.getError() != null) {
                //master task had error by the time we executed this task
                //retranslate the error
                AsyncTask2 event = masterTask.getErrorEvent();
                // An errored master must have kept its error event so the error can be replayed to
                // this task.
                if (event == null) throw new IllegalStateException("errorEvent is null, error=" + getError() + ", task=" +masterTask);
                retranslateOnError(event);
                // A listener may have finished this task during the replay, which clears masterTask.
                if (masterTask == null) return;
            }
            else if (masterTask.isFinished()) {
                // A master that finished without an error is not expected in the registry, so
                // finding one is treated as a broken rule.
                throw new IllegalStateException("myMasterTask is finished, url=" + masterTask.getUrl());
            }
                
        }
        // A shared master must cache into the same directory, otherwise file would point outside
        // dir.
        if (!Utils.areEqual(masterTask.dir.getAbsolutePath(), dir.getAbsolutePath())) throw new IllegalStateException("cache paths mismatch, myUri="+url+", myDir=" + dir+", myMasterTask.myDir="+masterTask.dir);
        masterTask.onProgressSignal.add(this.progressListener);
        masterTask.onErrorSignal.add(errorListener);
        masterTask.onFinishSignal.add(finishListener);
        // A master that is already running is only joined, not started again.
        if (!masterTask.isRunning()) masterTask.start();
    }

    @Override
    protected void doFinish(AsyncTask2 event) {
        if (masterTask != null) {
            masterTask.onProgressSignal.remove(progressListener);
            masterTask.onErrorSignal.remove(errorListener);
            masterTask.onFinishSignal.remove(finishListener);
            masterTask = null;
        }
    }

    protected FileDownloadMasterTask createMasterTask() {
        FileDownloadMasterTask task = new FileDownloadMasterTask(url, dir);
        task.setOverrideDir(overrideDir);
        return task;
    }

    private EventListener progressListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onProgress((Event)e);
        }
        public void onProgress(Event e) {
            progress(masterTask.getUnits(), masterTask.getTotalUnits());
        }
    };

    private void onError(Event e) {
        retranslateOnError((AsyncTask2)e);
    }

    private EventListener errorListener = (EventListener<Event>)(Event e) -> onError(e);

    private EventListener finishListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onFinish((Event)e);
        }
        
        public void onFinish(Event e) {
            // Checked in order: cancellation first, then error, then success with the master's
            // file.
            if (masterTask.isCancelled()) {
                cancel();
                return;
            }
            
            LibException error = masterTask.getError();
            if (error != null) {
                errorFinish(error);
                return;
            }
            
            file = masterTask.file;
            done();
        }
    };

    public Uri getUri() {
        return mUri;
    }

    public void setOverrideDir(File value) {
        if (this.overrideDir == value) return;
        this.overrideDir = value;
    }

    protected File overrideDir = null;
    private Uri mUri;
    protected final File dir;
    protected String url;

    public boolean pinned;
}
