/*
 * Loads a texture's pixels from a path on the appdata server: the file is downloaded into the
 * app's files directory, then decoded into the texture's base pixel buffer. An outer composite
 * task runs a proxy task wrapping a successive chain of a purge timeout and the download. When
 * that proxy succeeds, a bitmap load task is added to the same outer composite. The download
 * callback stores the file path in a field that the bitmap step later reads, so that callback must
 * run first. The outer composite's finish reports an error or completion, and does nothing if
 * cancelled.
 */
package yo.lib.gl.stage.util;

import android.content.Context;

import java.io.File;

import rs.lib.bitmap.BitmapRequestLoadTask;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.filecache.FilePurgeManager;
import rs.lib.filecache.FileTask;
import rs.lib.util2.ActivityLauncher;
import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.ProxyTask;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureHolder;
import rs.lib.util.PathUtil;
import yo.lib.model.server.YoServer;

public class AppdataTextureDownloadTask extends TextureHolder {
    private String myServerPath;
    private CompositeTask myLoadTask;
    private String myBitmapPath;

    /**
     * Keeps the texture and server path so that each create() call returns a new loading holder
     * for them.
     */
    public static class Builder extends TextureFactory {
		private final Texture myTexture;
		private final String myServerPath;

		public Builder(Texture texture, String serverPath) {
			myTexture = texture;
			myServerPath = serverPath;
		}

		@Override
		public TextureHolder create() {
			return new AppdataTextureDownloadTask(myTexture, myServerPath);
		}
	}

	protected AppdataTextureDownloadTask(Texture texture, String serverPath) {
		super(texture);
		myServerPath = serverPath;
	}

	@Override
	protected void doStart() {
		load();
	}

	@Override
	protected void doCancel() {
		// Only a running task is cancelled, but the field is cleared either way, so the next load
		// builds a new composite.
		CompositeTask task = myLoadTask;
		if (task != null) {
			if (task.isRunning()) task.cancel();
			myLoadTask = null;
		}
	}

	@Override
	protected void doRetry(boolean toBeMeasured) {
		load();
	}

	private void load() {
        CompositeTask c = new CompositeTask();
		myLoadTask = c;
		c.setName("AppdataTextureDownloadTask.myLoadTask");
		c.onFinishCallback = event -> {
			// The composite is captured before the field is cleared, so its error and cancel state
			// come from the task that just finished.
			CompositeTask task = myLoadTask;
			myLoadTask = null;
			LibException error = task.getError();
			if (task.isCancelled()) return;
			if (error != null) {
				errorFinish(error);
				return;
			}

			done();
		};
        ProxyTask mainTask = new ProxyTask(SystemContext.getInstance().taskRunner, () -> {
            CompositeTask c1 = new CompositeTask();
            c1.setName("AppdataTextureDownloadTask.c");
            c1.add(FilePurgeManager.getInstance().createTimeout(), false, "successive");
            FileTask task = createDownloadTask();
			c1.add(task, false, "successive");
            return c1;
        });
		mainTask.onFinishCallback = event -> {
			// The bitmap step is added only after a successful download; otherwise the outer
			// composite finishes with the proxy's error.
			if (!mainTask.isSuccess()) return;
			afterMainFinish();
		};

		c.add(mainTask);
		c.start();
	}

    private void afterMainFinish() {
        BitmapRequestLoadTask bitmapTask = new BitmapRequestLoadTask(myBitmapPath, false, myServerPath);
        bitmapTask.onFinishCallback = event -> {
            PixelBuffer pb = bitmapTask.getBitmap();
            if (bitmapTask.isCancelled()) return;
            // The pixel buffer is set only when decoding succeeded and was not cancelled.
            if (!bitmapTask.isSuccess()) return;
			myBaseTexture.setPixelBuffer(pb, myBitmapPath, false);
        };
        // Appended to the outer composite, so decoding runs as part of the same load as the
        // download.
        myLoadTask.add(bitmapTask);
    }
	
	private FileTask createDownloadTask() {
        // For a server path "a/b.png", the URL is the server base plus "/a/b.png", and the cache
        // part is "appdata/a/b.png".
        String httpPath = YoServer.geti().appdataServerUrl + "/" + myServerPath;
		String cachePart = "appdata/" + myServerPath;
        String path = PathUtil.resolvePath(cachePart);
        Context context = SystemContext.getInstance().getContext();
		File cacheFile = new File(context.getFilesDir(), path);
        // The same relative path under the storage directory is given to the download as its
        // override location.
        File overrideFile = new File(ActivityLauncher.getStorageDir(context), path);
        final FileTask task = new FileTask(httpPath, cacheFile);
		task.setOverrideDir(overrideFile);
        task.onStartSignal.add(e -> FilePurgeManager.getInstance().addTask(task));
        task.onFinishCallback = event -> {
			DebugLog.logDebug("downloadTask=" + task);
            if (task.isCancelled()) return;
            if (task.getError() != null) return;
            bitmapReadyOnDisk(task);
        };
        return task;
    }

	private void bitmapReadyOnDisk(FileTask task) {
		// This path is the one afterMainFinish passes to the bitmap loader.
		myBitmapPath = task.file.getPath();
	}

}
