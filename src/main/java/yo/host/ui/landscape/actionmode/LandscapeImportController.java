/*
 * Drives landscape imports from the UI and reports progress, folder names, imported URIs and
 * messages to observers through LiveData. startImport and loadLandscape import a single landscape
 * URI with LandscapeImportTask, then publish the imported URI and the "recent" folder.
 * importFromUri runs ImportTask, which wraps LandscapeDirImportHelper on a tree URI, and
 * onImportFinished turns its result into folder names and a message. onActivityResult resumes
 * these flows: request code 12 continues a pending single load, and code 13 starts a directory
 * import with the returned URI. setIntentRequests, setProgressStates and setMessages must be
 * called before any start method, because those fields start out null and are written without
 * checks.
 */
package yo.host.ui.landscape.actionmode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.collect.ListUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.ResultTask;
import rs.lib.util.Utils;
import rs.lib.util3.DebugFlags;

import yo.host.YoHost;
import yo.host.ui.landscape.LandscapeImportTask;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.livedata.actionmode.ErrorMessage;
import yo.host.ui.landscape.livedata.actionmode.IntentRequest;
import yo.host.ui.landscape.livedata.actionmode.ProgressState;

public class LandscapeImportController {
    private MutableLiveData<Uri> landscapeUris = new MutableLiveData<>();
    private MutableLiveData<String> folderNames = new MutableLiveData<>();
    private MutableLiveData<IntentRequest> intentRequests;
    private MutableLiveData<ProgressState> progressStates;
    private MutableLiveData<ErrorMessage> messages;
    private ImportTask importTask;
    /**
     * URI held while waiting for the result of request code 12.
     */
    private Uri pendingUri;
    /**
     * Static, so it is shared by every controller instance. It is set in importFromUri and cleared
     * when the import finishes or is cancelled.
     */
    private static boolean importing;
    private Context context = SystemContext.getInstance().getContext();

    public LandscapeImportController() {
    }

    /**
     * When DebugFlags.DEBUG is set and storage is not available, the URI is kept and request code 12
     * is posted; the load resumes in onActivityResult.
     */
    public void startImport(Uri uri) {
        Utils.processWorkerQueue();

        LandscapeStorage storage = YoHost.getInstance().getModel().getLandscapeStorage();
        // Only in debug builds with unavailable storage: the URI is parked and the UI is asked to
        // launch an intent. On API 26 and up, the initial-URI extra points the picker at the
        // primary external storage root.
        if (DebugFlags.DEBUG && !storage.isAvailable()) {
            pendingUri = uri;
            IntentRequest request = new IntentRequest();
            Bundle args = new Bundle();
            if (Build.VERSION.SDK_INT >= /* Build.VERSION_CODES.O */ 26) {
                Uri rootUri = Uri.parse("content://com.android.externalstorage.documents/root/primary");
                args.putParcelable("android.provider.extra.INITIAL_URI", rootUri);
            }
            request.extras = args;
            request.requestCode = 12;
            intentRequests.setValue(request);
            return;
        }

        // Progress is shown here and hidden by the finish listener in loadLandscape.
        progressStates.setValue(ProgressState.VISIBLE);
        loadLandscape(uri);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.processWorkerQueue();
        // Any result other than RESULT_OK is ignored, and pendingUri keeps its value.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 12) {
            loadLandscape(pendingUri);
        } else if (requestCode == 13) {
            importFromUri(data.getData());
        }
    }

    public static boolean isImporting() {
        return importing;
    }

    public void importFromUri(Uri uri) {
        DebugLog.logDebugFormatted("ImportLandscapeController", "importLandscapesFromUri: %s", uri);
        Utils.processWorkerQueue();
        // Both assertions expect no directory import to be running, so a second call before finish
        // or cancel trips them.
        Utils.assertNull(importTask, "Ouch!");
        Utils.assertFalse(importing, "Ouch!");
        importing = true;
        progressStates.setValue(new ProgressState(true, Strings.get("Please wait..."), true));

        final ImportTask task = new ImportTask(uri);
        // addOnce makes the listener fire a single time. onImportFinished reads importTask, so the
        // field must still hold this task when the signal fires.
        task.onFinishSignal.addOnce(e -> onImportFinished((Event) e));

        importTask = task;
        task.start();
    }

    private void onImportFinished(Event e) {
        importing = false;
        // Items actually copied by LandscapeDirImportHelper, each tagged with its target
        // directory.
        List<LandscapeDirImportHelper.ImportItem> list = importTask.getResult();
        importTask = null;
        progressStates.setValue(new ProgressState(false));
        boolean hasMyFiles = ListUtils.first(list, new ListUtils.Filter<LandscapeDirImportHelper.ImportItem>() {

            @Override
            protected boolean condition() {
                return item.targetDir.equals("my");
            }
        }) != null;
        boolean hasImportedFiles = ListUtils.first(list, new ListUtils.Filter<LandscapeDirImportHelper.ImportItem>() {

            @Override
            protected boolean condition() {
                return item.targetDir.equals("imported");
            }
        }) != null;


        // When both kinds are present, "recent" is set after "author", so "recent" is the value
        // that stays.
        if (hasMyFiles) {
            folderNames.setValue("author");
        }

        if (hasImportedFiles) {
            folderNames.setValue("recent");
        }

        // Chooses the message: an empty list, or one with neither target, gives "No landscapes
        // found".
        if (!hasMyFiles && !hasImportedFiles) {
            ErrorMessage error = new ErrorMessage(Strings.get("No landscapes found"), 1);
            messages.setValue(error);
        } else {
            ErrorMessage error = new ErrorMessage(Strings.get("Your landscapes restored"), 1);
            messages.setValue(error);
        }
    }

    /**
     * Runs a single-landscape import. Its listener removes itself on the first finish event and
     * hides progress. On error, nothing else is published.
     */
    private void loadLandscape(Uri uri) {
        Utils.processWorkerQueue();
        LandscapeImportTask task = new LandscapeImportTask(uri);
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object value) {
                onFinished((Event) value);
            }

            public void onFinished(Event event) {
                task.onFinishSignal.remove(this);
                progressStates.setValue(ProgressState.HIDDEN);
                if (task.getError() != null) {
                    return;
                }

                folderNames.setValue("recent");

                Uri landscapeUri = task.getImportedUri();
                landscapeUris.setValue(landscapeUri);
            }
        });

        task.start();
    }

    public void setIntentRequests(MutableLiveData<IntentRequest> intentRequests) {
        this.intentRequests = intentRequests;
    }

    public void setProgressStates(MutableLiveData<ProgressState> progressStates) {
        this.progressStates = progressStates;
    }

    public void setMessages(MutableLiveData<ErrorMessage> messages) {
        this.messages = messages;
    }

    /**
     * Requires a running importTask. Listeners are cleared first so that onImportFinished never
     * runs for this task, then the helper flag is set and the task is cancelled.
     */
    public void cancelImport() {
        DebugLog.logDebugTagged("ImportLandscapeController", "onImportCancel");
        progressStates.setValue(new ProgressState(false));
        importTask.onFinishSignal.clear();
        importTask.cancelImport();
        importTask = null;
        importing = false;
    }

    public LiveData<Uri> getLandscapeUris() {
        return landscapeUris;
    }

    public LiveData<String> getFolderNames() {
        return folderNames;
    }

    /**
     * ResultTask whose result is the helper's list. cancelImport raises the helper's flag, so the
     * scan stops at its next check, and also cancels the task itself.
     */
    private static class ImportTask extends ResultTask<List<LandscapeDirImportHelper.ImportItem>> {
        private LandscapeDirImportHelper importer;
        private final Uri uri;

        public ImportTask(Uri uri) {
            this.uri = uri;
            importer = new LandscapeDirImportHelper();
        }

        @Override
        protected void doRun() {
            setResult(importer.importLandscapes(uri));
        }

        public void cancelImport() {
            importer.cancel();
            cancel();
        }
    }
}
