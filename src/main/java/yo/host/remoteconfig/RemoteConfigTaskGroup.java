/*
 * Builds a two-step startup group that runs remote config initialization and then one download.
 * The download is wrapped in a ProgressTask whose timeout is 3000 ms when no successful download
 * has ever been recorded, and 0 otherwise.
 */
package yo.host.remoteconfig;

import rs.lib.DebugLog;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.task.ProgressTask;
import yo.host.YoHost;

public class RemoteConfigTaskGroup extends CompositeTask {

    @Override
    protected void doInit() {
        add(new RemoteConfigInitTask(), true, "successive");
        RemoteConfigController controller = YoHost.getInstance().getRemoteConfigController();
        RemoteConfigDownloadTask downloadTask = new RemoteConfigDownloadTask(controller);
        // A device that already has a successful download gets no timeout, so no timeout callback
        // is attached.
        long requiredTimeout = RemoteConfigController.hasDownloadTimestamp()? 0 : 3000;
        ProgressTask progressTask = new ProgressTask(requiredTimeout, downloadTask);
        if (requiredTimeout != 0) {
            progressTask.onFinishCallback = (task) -> RemoteConfigTaskGroup.onFetchTimeout(progressTask, task);
        }
        add(progressTask, true, "successive");
    }

    private static void onFetchTimeout(ProgressTask progressTask, AsyncTask2 task) {
        // Logs only when progressTask reports ready by the time it finishes.
        if (progressTask.ready) {
            DebugLog.logSevere("RemoteConfigDownloadTask timeout");
        }
    }
}
