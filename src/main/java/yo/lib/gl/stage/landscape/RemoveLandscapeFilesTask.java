/*
 * Background task that deletes a downloaded landscape's directory, found through LandscapeServer
 * from the short id parsed out of the landscape id. A failed delete is not thrown; instead it is
 * reported to Crashlytics with the directory path attached.
 */
package yo.lib.gl.stage.landscape;

import java.io.File;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.l.task.AsyncTask2;
import rs.lib.task.ResultTask;
import rs.lib.util.FileUtils;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

public class RemoveLandscapeFilesTask extends ResultTask<Object> {
	private final String myLandscapeId;
	public RemoveLandscapeFilesTask(String landscapeId) {
		myLandscapeId = landscapeId;
	}

	@Override
	protected void doFinish(AsyncTask2 task) {
		
	}

	@Override
	protected void doRun() {
		File landscapeDir = LandscapeServer.resolveFile("landscape/" + PhotoLandscape.parseShortId(myLandscapeId));
		if (!FileUtils.delete(landscapeDir)) {
			Crashlytics.setString("downloadDir", landscapeDir.getAbsolutePath());
			Crashlytics.logException(new IllegalStateException("landscape delete failed"));
		}
	}
	
	@Override
	protected void log(String message, Object... args) {
		// Prefixes each message with the task's identity, then passes it on to the base logger.
		DebugLog.logDebugFormatted("RemoveLandscapeFilesTask", super.toString() + "::" + message, args);
		super.log(message, args);
	}
}
