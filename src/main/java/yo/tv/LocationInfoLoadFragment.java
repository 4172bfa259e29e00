/*
 * Shows a loading screen while the location info for locationId downloads, then removes itself.
 * onCreate sets a loading title and docks a spinner fragment, and onStart starts a
 * LocationInfoDownloadTask whose finish signal runs taskListener. On success the fetched info is
 * kept in the public info field and close() runs. On error the leanback error screen offers Retry,
 * which hands control back to the task through its completion callback. close() cancels a running
 * task, dispatches finishSignal and removes the fragment; onStop calls it if nothing else has, and
 * locationId and title are read at create and start, so they are set beforehand.
 */
package yo.tv;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.leanback.app.ErrorFragment;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;

public class LocationInfoLoadFragment extends ErrorFragment {
    public String locationId;
    public String title;
    /**
     * Set from infoTask.getInfo() on every task finish, before the cancel and error checks, so
     * listeners of finishSignal read whatever the task last produced.
     */
    public LocationInfo info;
    private LoadingSpinnerFragment spinnerFragment;
    private LocationInfoDownloadTask infoTask;
    /**
     * Set by close(); it keeps onStop from running close() a second time after the fragment has
     * already finished.
     */
    private boolean finished;
    int pendingCount = 0;
    /**
     dispatched when the fragment has finished (closed)
     */
    public Signal finishSignal = new Signal();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getLoadingTitle());
        spinnerFragment = new LoadingSpinnerFragment();
        // The spinner sits in R.id.main_dock on top of the error fragment until onLoadFinished
        // removes it.
        getFragmentManager().beginTransaction().add(R.id.main_dock, spinnerFragment).commit();
    }

    private String getLoadingTitle() {
        return title + " - " + Strings.get("Loading") + "...";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start expects no task left over from an earlier start; a leftover reference throws
        // at once.
        if (infoTask != null) {
            throw new RuntimeException("myInfoLoadTask is not null");
        }
        if (locationId == null) {
            // Strict builds fail loudly on a missing id; other builds log an analytics assert with
            // the stack and close immediately instead of starting a download.
            if (DebugFlags.strictChecks) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            DebugLog.analyticsAssert2("LocationInfoLoadFragment.doStart(), locationId=null", Utils.currentStackTrace());
            close();
            return;
        }
        YoServer.geti().formatBaseUrlForWorldRequest().append("&id=")
                .append(locationId);

        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest info = new ServerLocationInfoRequest(locationId);
        info.clientItem = "LocationInfoLoadFragment";
        infoTask = new LocationInfoDownloadTask(info, manager);
        // The listener is attached before start() so no finish dispatch can come ahead of it.
        infoTask.onFinishSignal.add(taskListener);
        infoTask.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen without a result still closes it, which cancels a running download
        // and notifies finishSignal listeners.
        if(!finished) close();
    }

    private EventListener taskListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onLoadFinished((Event)e);
        }

        public void onLoadFinished(Event event) {
            AsyncTask2 task = (AsyncTask2)event;
            // commitAllowingStateLoss lets the spinner be removed even when the finish arrives
            // after the activity saved its state.
            getFragmentManager().beginTransaction().remove(spinnerFragment).commitAllowingStateLoss();
            info = infoTask.getInfo();
            // A cancelled task, as close() produces, is only detached and dropped; close() is not
            // run again from here.
            if (infoTask.isCancelled()) {
                infoTask.onFinishSignal.remove(this);
                infoTask = null;
                return;
            }
            LibException error = infoTask.getError();
            // On error the task and this listener stay in place, so the finish that follows a
            // Retry comes back through this same method.
            if (error != null) {
                task.markFlagged();
                showError(task.getCallback(), error);
                return;
            }
            // Success path: detach from the finished task, clear it, then close so finishSignal
            // listeners can read info.
            infoTask.onFinishSignal.remove(this);
            infoTask = null;

            close();
        }
    };

    /**
     * Turns the fragment into the error screen; the Retry button holds the task's completion
     * callback so the same task can be resumed.
     */
    private void showError(final AsyncTask2.CompletionCallback callback, Exception exception) {
        setTitle(title);
        setImageDrawable(getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null));
        setMessage(Strings.get("Network error"));
        setDefaultBackground(true);
        setButtonText(Strings.get("Retry"));
        setButtonClickListener((View) -> retry(callback, View));
    }

    private void retry(AsyncTask2.CompletionCallback callback, View View) {
        setTitle(getLoadingTitle());
        // Control goes back to the task; its next finish is dispatched to onLoadFinished again.
        callback.onCompleted(true, true);
    }

    private void close() {
        finished = true;
        if (infoTask != null && infoTask.isRunning()) infoTask.cancel();
        // Listeners are notified before the fragment removes itself and pops the back stack.
        finishSignal.dispatch(null);
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        try {
            getFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            // State already saved; the back stack cannot be popped now.
        }
    }

    /**
     * A bare ProgressBar; only inside a FrameLayout is it sized from the spinner dimensions and
     * centred, otherwise the parent's default layout params apply.
     */
    public static class LoadingSpinnerFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ProgressBar progressBar = new ProgressBar(container.getContext());
            if (container instanceof FrameLayout) {
                Resources resources = getResources();
                int width = resources.getDimensionPixelSize(R.dimen.spinner_width);
                int height = resources.getDimensionPixelSize(R.dimen.spinner_height);
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                progressBar.setLayoutParams(params);
            }
            return progressBar;
        }
    }
}
