/*
 * Moves the named files out of dir in two background steps of a composite task, run one after the
 * other. The first step copies them from dir to secondaryDir. Only if it reports success does its
 * callback add a second step that deletes each file from dir. A false result from either step ends
 * the composite with an error, and success records the outcome of the copy step.
 */
package rs.lib.filecache;

import java.io.File;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.calendar.Strings;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.task.ResultTask;
import rs.lib.util.FileUtils;

public class FilePurgeTask extends CompositeTask {
    public boolean success;
    private final File dir;
    private final File secondaryDir;
    private final String[] fileNames;

    public FilePurgeTask(File dir, File secondaryDir, String[] fileNames) {
        // Set in the constructor because both the delete step added after the copy and
        // onDeleteFinished rely on it.
        finishCallback = event -> onDeleteFinished(event);
        this.dir = dir;
        this.secondaryDir = secondaryDir;
        this.fileNames = fileNames;
    }

    protected void doInit() {
        super.doInit();

        final Task2 bgTask = new ResultTask<Boolean>() {
            @Override
            protected void doRun() {
                setResult(FileUtils.copyFiles(dir, secondaryDir, fileNames));
            }
        };
        bgTask.onFinishCallback = finishListener;

        add(bgTask);
    }

    public String[] getFileNames() {
        return fileNames;
    }

    private Task2.OnFinishCallback finishListener = new Task2.OnFinishCallback() {
        @Override
        public void onFinish(AsyncTask2 event) { onCheckFinished(event); }
    };

    private void onCheckFinished(AsyncTask2 event) {

        ResultTask checkTask = (ResultTask)event.getTargetTask();
        // The casts assume the finished task is the copy ResultTask and that it holds a Boolean
        // result.
        success = (Boolean)checkTask.getResult();
        if (!success) {
            errorFinish(new LibException("error", Strings.get("Error")));
            return;
        }
        final Task2 bgTask = new ResultTask<Boolean>() {
            @Override
            protected void doRun() {
                boolean success = true;
                for(String fileName: fileNames) {
                    File checkFile = new File(dir.getAbsolutePath(), fileName);
                    // Every file is tried even after a failed delete; success is the AND of all
                    // results, so a single failure fails the step.
                    boolean currentSuccess = checkFile.delete();
                    DebugLog.logDebug("File deleted: " + checkFile.getAbsolutePath()
                            + ", deleteOk=" + currentSuccess);
                    success = success && currentSuccess;
                }
                setResult(success);
            }
        };
        bgTask.onFinishCallback = finishCallback;

        add(bgTask);
    }

    private void onDeleteFinished(AsyncTask2 event) {
        if (!(Boolean) ((ResultTask) event.getTargetTask()).getResult()) {
            errorFinish(new LibException("error", Strings.get("Error")));
        }
    }

    private OnFinishCallback finishCallback;

    public File getDir() {
        return dir;
    }

    public File getSecondaryDir() {
        return secondaryDir;
    }
}
