/*
 * Runs as a WorkManager job that picks the next random landscape and queues downloads of its
 * files. startWork builds one composite task and starts it. Each step then adds the next task to
 * that same composite from the previous task's finish callback: host load, a server randomize
 * request, a duplicate check against the current landscape and history, the landscape file
 * download, the manifest load from disk, and finally the queueing of separate image download
 * requests. The composite's outcome is mapped to the work result, and the short id chosen along
 * the way is kept in a field for the later steps.
 */
package yo.host;

import android.content.Context;
import android.net.Uri;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.crashlytics.android.Crashlytics;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.util3.DebugFlags;
import rs.lib.util3.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.l.task.AsyncTask2;
import rs.lib.filecache.FilePurgeManager;
import rs.lib.filecache.FileTask;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;

import yo.host.settings.HostLoadTask;
import yo.host.worker.FileDownloadWorker;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeManifestDiskLoadTask;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;

public final class DownloadRandomLandscapeWorker extends ListenableWorker {
    public static final Companion Companion = new Companion();
    /**
     * Holds every step of one run and is replaced at each startWork; its cancelled or error state
     * decides the work result.
     */
    private CompositeTask myCompositeTask;
    /**
     * Counts server re-requests made because of duplicate proposals; reset to 0 at each startWork
     * and compared with myRetryLimit.
     */
    private int myRetryCount;
    /**
     * Short id chosen for this run; set in onLandscapeShortIdKnown and read by
     * enqueueFileDownloads and createFileDownloadRequest, so those must run after it.
     */
    private String myLandscapeShortId;
    private final int myRetryLimit = 3;

    public DownloadRandomLandscapeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        // The future is completed only from the composite's finish callback or from a failed
        // start, so the work stays running while the task chain is in progress.
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {

            @Override
            public Object attachCompleter(final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
                Logger.debug("random-landscape DownloadRandomLandscapeWorker.startWork()");
                DownloadRandomLandscapeWorker.this.myRetryCount = 0;
                DownloadRandomLandscapeWorker.this.myCompositeTask = new CompositeTask();
                DownloadRandomLandscapeWorker.this.myCompositeTask.setName("DownloadRandomLandscapeWorker");
                Task2 task = DownloadRandomLandscapeWorker.this.myCompositeTask;
                final DownloadRandomLandscapeWorker downloadRandomLandscapeWorker = DownloadRandomLandscapeWorker.this;
                task.onFinishCallback = new Task2.OnFinishCallback() {

                    @Override
                    public void onFinish(AsyncTask2 event) {
                        Logger.debug("random-landscape DownloadRandomLandscapeWorker, myCompositeTask.onFinish(), myLandscapeShortId=" + downloadRandomLandscapeWorker.myLandscapeShortId);
                        if (!downloadRandomLandscapeWorker.myCompositeTask.isSuccess()) {
                            Logger.debug("random-landscape error=" + downloadRandomLandscapeWorker.myCompositeTask.getError() + ", cancelled=" + downloadRandomLandscapeWorker.myCompositeTask.isCancelled());
                        }
                        // Cancellation is checked before error, so a cancel from onStopped reports
                        // cancelled rather than retry. Any error, for example a null id from the
                        // server, asks WorkManager to retry with the request's backoff, and only a
                        // finish with neither reports success.
                        CompositeTask myCompositeTask = downloadRandomLandscapeWorker.myCompositeTask;
                        if (myCompositeTask.isCancelled()) {
                            completer.setCancelled();
                            return;
                        }
                        if (myCompositeTask.getError() != null) {
                            completer.set(ListenableWorker.Result.retry());
                            return;
                        }
                        completer.set(ListenableWorker.Result.success());
                    }
                };
                final HostLoadTask hostLoadTask = YoHost.getInstance().requestLoadTask();
                // When the host is already loaded, the first server request is added straight
                // away. Otherwise the host load task becomes the first child, and the request is
                // added from its finish signal only if that load succeeded.
                if (hostLoadTask.isFinished()) {
                    DownloadRandomLandscapeWorker.this.onHostReady();
                } else {
                    hostLoadTask.onFinishSignal.addOnce(new EventListener() {

                        @Override
                        public void onEvent(Object event) {
                            if (hostLoadTask.isSuccess()) {
                                DownloadRandomLandscapeWorker.this.onHostReady();
                            }
                        }
                    });
                    DownloadRandomLandscapeWorker.this.myCompositeTask.add(hostLoadTask);
                }
                // If starting throws, the exception is logged and the work fails without a retry.
                try {
                    DownloadRandomLandscapeWorker.this.myCompositeTask.start();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    completer.set(ListenableWorker.Result.failure());
                }
                // The returned value only labels the future for debugging.
                return "Random landscape download";
            }
        });
        return future;
    }

    /**
     * Starts the chain once the host is ready by asking the server for a landscape other than the
     * one currently shown.
     */
    private final void onHostReady() {
        Logger.debug("random-landscape DownloadRandomLandscapeWorker.onHostReady()");
        randomizeVistaLandscapeOnServer(YoHost.getInstance().getRandomLandscapeSettings().getRandom().getCurrentId());
    }

    private final void randomizeVistaLandscapeOnServer(String currentId) {
        String baseUrl = LandscapeServer.addBaseParams(YoServer.geti().getLandscapeServerUrl() + "/api/randomize_landscape");
        Logger.debug("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=" + baseUrl);
        RandomLandscapeManager randomLandscapeManager = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
        // The server is told the current landscape and the counter, e.g.
        // "&current=<shortId>&counter=5".
        String url = baseUrl + "&current=" + LandscapeServer.getShortId(currentId) + "&counter=" + randomLandscapeManager.getCounter();
        final JsonDownloadTask jsonDownloadTask = new JsonDownloadTask(url);
        // On success the JSON "id" field is the short id of the proposed landscape. A missing id
        // ends the whole composite with an error, which the finish callback turns into a retry. A
        // failed request adds no further step here.
        jsonDownloadTask.onFinishCallback = new Task2.OnFinishCallback() {

            @Override
            public void onFinish(AsyncTask2 event) {
                Logger.debug("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=" + jsonDownloadTask.isSuccess());
                if (jsonDownloadTask.isSuccess()) {
                    String shortId = JsonUtil.getString(jsonDownloadTask.getJson(), "id");
                    if (shortId == null) {
                        DownloadRandomLandscapeWorker.this.myCompositeTask.errorFinish(new LibException("error", "shortId is null"));
                    } else {
                        DownloadRandomLandscapeWorker.this.onVistaLandscapeIdReady(shortId);
                    }
                }
            }
        };
        // Added to the running composite so it runs as the next step of the chain.
        this.myCompositeTask.add(jsonDownloadTask);
    }

    /**
     * Rejects a proposal equal to the current landscape or to any history entry, and the history
     * scan does not stop at the first match. myRetryCount goes 0, 1, 2 over the three re-requests,
     * so at most four proposals are checked. A fourth duplicate is replaced by the short id of
     * history.get(0), or kept as is when history is empty.
     */
    private final void onVistaLandscapeIdReady(String shortId) {
        Logger.debug("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=" + shortId);
        RandomLandscapeManager randomLandscapeManager = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
        // The short id is resolved into the same form the manager stores, so it can be compared
        // with the current id and the history entries.
        String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(shortId);
        Logger.debug("random-landscape onVistaLandscapeIdReady(), shortId=" + shortId + ", currentId=" + randomLandscapeManager.getCurrentId());
        boolean isDuplicate = Intrinsics.areEqual(landscapeId, randomLandscapeManager.getCurrentId());
        if (isDuplicate) {
            Logger.debug("current duplicate " + landscapeId);
        }
        ArrayList<String> history = randomLandscapeManager.getHistory();
        if (!isDuplicate) {
            Iterator<String> it = history.iterator();
            while (it.hasNext()) {
                String historyId = it.next();
                if (Intrinsics.areEqual(landscapeId, historyId)) {
                    Logger.debug("history duplicate " + historyId);
                    isDuplicate = true;
                }
            }
        }
        // A repeated landscape is requested again; past the retry limit the first history entry is used
        if (isDuplicate) {
            if (this.myRetryCount < this.myRetryLimit) {
                // The duplicate id is passed as current, so the next request reports it to the
                // server. The count is raised after the call, which only queues a new server task
                // and returns.
                randomizeVistaLandscapeOnServer(landscapeId);
                this.myRetryCount++;
                return;
            } else if (!history.isEmpty()) {
                shortId = LandscapeServer.getShortId(history.get(0));
            }
        }
        onLandscapeShortIdKnown(shortId);
    }

    /**
     * Registers the composite with the file purge manager before any landscape files are fetched,
     * then records the chosen id for the later steps.
     */
    private final void onLandscapeShortIdKnown(String shortId) {
        Logger.debug("random-landscape onLandscapeShortIdKnown(), shortId=" + shortId);
        FilePurgeManager.getInstance().addTask(this.myCompositeTask);
        this.myLandscapeShortId = shortId;
        loadLandscapeFile(shortId);
    }

    /**
     * Downloads landscape.ywlj into the landscape/<shortId> directory. The chain continues to the
     * manifest load only on success.
     */
    private final void loadLandscapeFile(String shortId) {
        String url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj");
        final FileTask fileTask = new FileTask(url, LandscapeServer.resolveFile("landscape/" + shortId));
        fileTask.onFinishCallback = new Task2.OnFinishCallback() {

            @Override
            public void onFinish(AsyncTask2 event) {
                if (fileTask.isSuccess()) {
                    DownloadRandomLandscapeWorker.this.loadManifestFromFile(fileTask.file);
                }
            }
        };
        this.myCompositeTask.add(fileTask);
    }

    private final void loadManifestFromFile(File file) {
        // The manifest is loaded from the directory holding the downloaded file, not from the file
        // itself.
        final LandscapeManifestDiskLoadTask landscapeManifestDiskLoadTask = new LandscapeManifestDiskLoadTask(Uri.fromFile(file.getParentFile()));
        landscapeManifestDiskLoadTask.onFinishSignal.addOnce(new EventListener() {

            @Override
            public void onEvent(Object event) {
                handleEvent((Event) event);
            }

            public void handleEvent(Event event) {
                if (landscapeManifestDiskLoadTask.isSuccess()) {
                    LandscapeManifest result = landscapeManifestDiskLoadTask.getResult();
                    DownloadRandomLandscapeWorker.this.enqueueFileDownloads(result);
                }
            }
        });
        this.myCompositeTask.add(landscapeManifestDiskLoadTask);
    }

    /**
     * Marks the landscape as the next one in the manager, then builds 2 to 4 requests: photo.jpg
     * and mask.png always, depth_map.jpg only when the default view has depth info, and
     * parallax_map.jpg only when it has parallax info. beginWith enqueues them as the independent
     * first set of one work chain, and this worker's own result does not depend on them.
     */
    private final void enqueueFileDownloads(LandscapeManifest landscapeManifest) {
        RandomLandscapeManager randomLandscapeManager = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
        String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(this.myLandscapeShortId);
        randomLandscapeManager.onNextReady(landscapeId);
        ArrayList requests = new ArrayList();
        requests.add(createFileDownloadRequest("photo.jpg"));
        requests.add(createFileDownloadRequest("mask.png"));
        LandscapeViewManifest defaultView = landscapeManifest.getDefaultView();
        if (defaultView.getDepthInfo() != null) {
            requests.add(createFileDownloadRequest("depth_map.jpg"));
        }
        if (defaultView.getParallaxInfo() != null) {
            requests.add(createFileDownloadRequest("parallax_map.jpg"));
        }
        WorkManager.getInstance(SystemContext.getInstance().getContext()).beginWith((List<OneTimeWorkRequest>) requests).enqueue();
        Logger.debug("enqueue landscape file downloads, landscapeId=" + this.myLandscapeShortId + ", requests.size=" + requests.size());
    }

    /**
     * Each request downloads one file of the chosen landscape into its directory and retries
     * linearly after 1 hour. In debug builds the second setBackoffCriteria call replaces that
     * delay with 10 seconds.
     */
    private final OneTimeWorkRequest createFileDownloadRequest(String fileName) {
        File dir = LandscapeServer.resolveFile("landscape/" + this.myLandscapeShortId);
        String url = LandscapeServer.resolvePhotoFileUrl(this.myLandscapeShortId, fileName);
        OneTimeWorkRequest.Builder builder = FileDownloadWorker.Companion.buildRequest(url, dir);
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS);
        if (DebugFlags.DEBUG) {
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS);
        }
        return builder.build();
    }

    @Override
    public void onStopped() {
        SystemContext.getInstance().getMainHandler().post(new Runnable() {

            @Override
            public final void run() {
                if (DownloadRandomLandscapeWorker.this.myCompositeTask.isRunning()) {
                    DownloadRandomLandscapeWorker.this.myCompositeTask.cancel();
                }
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the request that starts this worker: empty input, a connected network required,
         * and a linear backoff of 1 hour applied to retry results. The builder is returned so
         * callers can add more settings before build().
         */
        public final OneTimeWorkRequest.Builder buildRandomLandscapeWorkRequest() {
            Data inputData = new Data.Builder().build();
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker.class);
            builder.setConstraints(constraints).setInputData(inputData).setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS);
            return builder;
        }
    }
}
