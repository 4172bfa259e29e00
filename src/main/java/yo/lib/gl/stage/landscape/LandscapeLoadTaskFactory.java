/*
 * Chooses a load task from the id's form: content and absolute-path ids become photo tasks, and
 * other ids become class-based tasks.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import rs.lib.util.FileUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask;

public class LandscapeLoadTaskFactory {

	public static LandscapeLoadTask build(YoStage stage, String id) {
		if (id.startsWith("#")) {
			Crashlytics.setString("landscapeId", id);
			throw new IllegalArgumentException("unexpected landscape id");
		}
		boolean localPath = id.startsWith("/");
		Uri uri = FileUtils.isContentUri(id)
				? Uri.parse(id)
				: localPath
				? Uri.parse("file://" + id)
				: null;
		if (uri != null) {
			return new PhotoLandscapeLoadTask(stage, uri);
		}
		return new LandscapeClassLoadTask(stage, id);
	}

}
