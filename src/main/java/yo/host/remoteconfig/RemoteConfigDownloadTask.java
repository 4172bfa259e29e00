/*
 * Runs one remote config fetch as a Task2 for RemoteConfigController. On start it registers itself
 * as the controller's pending task, records the attempt time, and asks Firebase to fetch with the
 * controller's cache expiration, or 0 when forced. The completion listener ends the task with done
 * or errorFinish. doFinish then records a success timestamp when the task succeeded and hands
 * control back to the controller in every case.
 */
package yo.host.remoteconfig;

import com.google.android.gms.tasks.Task;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.time.DateUtil;

public class RemoteConfigDownloadTask extends  Task2{
    private RemoteConfigController controller;

    public RemoteConfigDownloadTask(RemoteConfigController controller) {
        this.controller = controller;
    }

    @Override
    protected boolean doNeed() {
        return controller.isFetchNeeded();
    }

    @Override
    protected void doStart() {
        controller.onDownloadStarted(this);

        long now = DateUtil.currentTime();
        long lastDownloadTime = RemoteConfigController.getLastFetchAttemptTime();
        // In debug builds, an attempt less than 3,000,000 ms (50 minutes) after the previous one
        // throws, unless forced; the message gives the age in minutes.
        if (lastDownloadTime != 0 && now - lastDownloadTime < 3000000 && DebugFlags.debug && !RemoteConfigController.forceDownload) {
            throw new RuntimeException("Remote config is fetched too much frequently, lastFetchAge=" + (now - lastDownloadTime) / 60000);
        }

        // The attempt is recorded before fetching, so a failed fetch still delays the next
        // scheduled attempt.
        RemoteConfigController.setLastFetchAttemptTime(now);

        // To force update from Firebase we tell remoteConfig to make cacheExpiration = 0
        long cacheExpiration = RemoteConfigController.cacheExpirationSeconds;
        if(RemoteConfigController.forceDownload){
            cacheExpiration = 0;
        }
        DebugLog.logDebug ("cacheExpiration=" + cacheExpiration);
        controller.getRemoteConfig().fetch(cacheExpiration)
                .addOnCompleteListener(task -> {
                    RemoteConfigDownloadTask.this.onFetchComplete(task);
                });
    }

    private void onFetchComplete(Task task) {
        // A failed fetch ends the task with an error, so doFinish skips the success timestamp and
        // the controller does not activate anything.
        if (!task.isSuccessful()) {
            DebugLog.logSevere("Remote config fetch failed");
            errorFinish(new LibException("error", Strings.get("Error")));
            return;
        }
        done();
    }

    @Override
    protected void doFinish(AsyncTask2 asyncTask2) {
        long dt = System.currentTimeMillis() - getStartMs();
        DebugLog.logDebug("RemoteConfigDownloadTask.time=" + dt);
        if (isSuccess()) {
            RemoteConfigController.setLastDownloadTime(DateUtil.currentTime());
        }
        // Called on success and failure alike, so the controller always clears its pending task
        // and re-arms its timer.
        controller.onDownloadComplete(this);
    }
}
