/*
 * Downloads one file from a URL into a directory as WorkManager work. Companion.buildRequest packs
 * the URL and the absolute directory path into the input data under the URL_KEY and DIR_PATH_KEY
 * names. It also requires a network connection and sets a linear one-hour backoff. startWork reads
 * those values back, starts a FileTask, and completes the future from the task's finish callback,
 * while onStopped cancels a running task on the main handler thread. The downloadTask field links
 * these steps: it is set when the download starts and read back through getDownloadTask.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rs.lib.SystemContext;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.filecache.FileTask;

public final class FileDownloadWorker extends ListenableWorker {

    /**
     * These key names are written by buildRequest and read by startDownload, so both sides depend
     * on the same values.
     */
    private static String URL_KEY = "url";
    private static String DIR_PATH_KEY = "dirPath";

    /**
     * The field is set only in startDownload, and getDownloadTask throws if it is read before
     * then.
     */
    private FileTask downloadTask;

    public FileDownloadWorker(@NotNull Context context, @NotNull WorkerParameters params) {
        super(context, params);
    }

    @NotNull
    @Override
    public ListenableFuture<Result> startWork() {
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver() {


            @Override
            public Object attachCompleter(@NotNull CallbackToFutureAdapter.Completer completer) {
                // The string that comes back serves only as a debug label for the future.
                return startDownload(completer);
            }

            private String startDownload(CallbackToFutureAdapter.Completer completer) {
                Intrinsics.checkNotNullParameter(completer, "completer");
                Data inputData = FileDownloadWorker.this.getInputData();
                Intrinsics.checkNotNullExpressionValue(inputData, "inputData");
                String url = inputData.getString(URL_KEY);
                // A missing URL or directory throws out of attachCompleter, which
                // CallbackToFutureAdapter turns into a failed future, so no task is started.
                if (url == null) {
                    throw new IllegalArgumentException("URL is null");
                } else {
                    Intrinsics.checkNotNullExpressionValue(url, "inputData.getString(EXTR\u2026tException(\"URL is null\")");
                    String dirPath = inputData.getString(DIR_PATH_KEY);
                    if (dirPath == null) {
                        throw new IllegalArgumentException("DIR_PATH is null");
                    } else {
                        Intrinsics.checkNotNullExpressionValue(dirPath, "inputData.getString(EXTR\u2026ption(\"DIR_PATH is null\")");
                        File dirFile = new File(dirPath);
                        // The field is assigned before the callback is attached and the task is
                        // started, because the callback fetches the task back through
                        // getDownloadTask instead of capturing it.
                        downloadTask = new FileTask(url, dirFile);
                        downloadTask.onFinishCallback = new Task2.OnFinishCallback() {
                            @Override
                            public void onFinish(@NotNull AsyncTask2 event) {
                                Intrinsics.checkNotNullParameter(event, "event");
                                FileTask task = getDownloadTask(FileDownloadWorker.this);
                                // Cancellation is checked before the error, so a cancelled
                                // download gives a cancelled future even if it also carries an
                                // error. Any other error gives failure, which WorkManager does not
                                // retry.
                                if (task.isCancelled()) {
                                    completer.setCancelled();
                                } else if (task.getError() != null) {
                                    completer.set(Result.failure());
                                } else {
                                    completer.set(Result.success());
                                }
                            }
                        };
                        downloadTask.start();
                        return "File download";
                    }
                }
            }
        });
        Intrinsics.checkNotNullExpressionValue(future, "CallbackToFutureAdapter.\u2026\"File download\"\n        }");
        return future;
    }

    @Override
    public void onStopped() {
        SystemContext systemContext = SystemContext.getInstance();
        Intrinsics.checkNotNullExpressionValue(systemContext, "RsSystemContext.geti()");
        // The cancel is posted to the main handler instead of running on the calling thread. Only
        // a task that is still running is cancelled, so a finished download is left alone.
        systemContext.getMainHandler().post(new Runnable() {
            public final void run() {
                if (FileDownloadWorker.getDownloadTask(FileDownloadWorker.this).isRunning()) {
                    FileDownloadWorker.getDownloadTask(FileDownloadWorker.this).cancel();
                }
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * This returns the builder rather than a built request, so callers can add settings before
         * building.
         */
        public final OneTimeWorkRequest.Builder buildRequest(String url, File dir) {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(dir, "dir");

            Data data = (new Data.Builder()).putString(URL_KEY, url)
                    .putString(DIR_PATH_KEY, dir.getAbsolutePath()).build();
            Intrinsics.checkNotNullExpressionValue(data, "Data.Builder()\n         \u2026                 .build()");
            Constraints c = (new Constraints.Builder()).setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            Intrinsics.checkNotNullExpressionValue(c, "Constraints.Builder()\n  \u2026                 .build()");
            OneTimeWorkRequest.Builder wr = new OneTimeWorkRequest.Builder(FileDownloadWorker.class);
            wr.setConstraints(c)
                    .setInputData(data);
            // Under a linear policy each retry waits one hour times the attempt count, for example
            // one hour before the first retry and two hours before the second.
            wr.setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.HOURS);
            return wr;
        }

        public Companion(DefaultConstructorMarker defaultContructorMarker) {
            this();
        }
    }

    /**
     * This throws the uninitialized-property exception when the task was never set, so callers
     * never receive null.
     */
    public static final FileTask getDownloadTask(FileDownloadWorker worker) {
        FileTask task = worker.downloadTask;
        if (task == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myDownloadTask");
        }

        return task;
    }

    public static final void setDownloadTask(FileDownloadWorker worker, FileTask task) {
        worker.downloadTask = task;
    }

    public final static String getUrlKey() {
        return URL_KEY;
    }

    public final static String getDirPathKey() {
        return DIR_PATH_KEY;
    }

    /**
     * The single shared Companion instance, through which callers reach buildRequest.
     */
    public final static Companion Companion = new Companion((DefaultConstructorMarker) null);
}
