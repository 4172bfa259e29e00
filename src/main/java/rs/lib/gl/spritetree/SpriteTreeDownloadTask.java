/*
 * Downloads a versioned sprite-tree zip from a server folder, unpacks it through
 * SpriteTreeFileDownloadTask, then reads the unpacked files with SpriteTreeAssetsTask and stores
 * the result in diskResult. doInit adds mainTask, a ProxyTask on the system task runner whose
 * factory builds a SpriteTreeLoadTask. That inner composite runs in order: a FilePurgeManager
 * timeout task, the file download, and, on success, a disk read posted through the renderer's
 * thread controller. doRetry swaps in a fresh mainTask carrying the retry flag, and doFinish
 * cancels a still-running mainTask when this task was cancelled. With DebugFlags on, a static map
 * keyed by zip url reports the same file being downloaded twice in parallel.
 */
package rs.lib.gl.spritetree;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.HashMap;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.display.Stage;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.ProxyTask;
import rs.lib.l.task.Task2;
import rs.lib.l.task.TaskBuilder;
import rs.lib.filecache.FilePurgeManager;
import rs.lib.signal.Signal;
import rs.lib.task.ProgressTask;
import rs.lib.texture.Renderer;
import rs.lib.thread.TimedDispatcher;
import rs.lib.util.Utils;

public class SpriteTreeDownloadTask extends SpriteTreeTask {
	// Debug-only registry of tasks in progress, keyed by zip url, used to detect parallel downloads of the same file
	private static HashMap runningTasks;

	private String fileName;
	private final String zipUrl;
	private File baseDir;
	/**
	 * Second folder searched for the unpacked .bin when it is absent from baseDir; it is also
	 * passed as the download's override directory. It must be set before the inner load task
	 * starts to take effect.
	 */
	protected File cacheDir = null;

	/**
	 * Dispatched with null each time the inner load task starts.
	 */
	public Signal signal = new Signal<>();

	private ProxyTask mainTask;

	private final int version;

	/**
	 * Captured only with DebugFlags on, so a later duplicate task can report where this one was
	 * created.
	 */
	private RuntimeException creationStack;

	private String stageName;

	public SpriteTreeDownloadTask(String fileName, int version, Renderer renderer, File baseDir, String serverDir) {
		super(renderer);
		DebugLog.logDebug("SpriteTreeDownloadTask(), serverDir=" + serverDir + ", fileName=" + fileName);
		renderer.getThreadController().flush();
		this.baseDir = baseDir;
		this.fileName = fileName;
		this.version = version;
		// For fileName "forest" and version 3 the zip is "forest_3.zip" and zipUrl is serverDir +
		// "/forest_3.zip".
		String zipName = fileName + "_" + version + ".zip";
		this.zipUrl = serverDir + "/" + zipName;
		setName("SpriteTreeDownloadTask(), zipName=" + zipName);
		if (DebugFlags.enabled) {
			creationStack = new RuntimeException();
			stageName = renderer.stage.name;
		}

		setUserCanRetryAfterError(true);
	}

	@Override
	protected void doInit() {
		DebugLog.logDebug("SpriteTreeDownloadTask.doInit(), myUri=" + this.zipUrl + ", stage.name=" + this.renderer.stage.name);
		if (DebugFlags.enabled) {
			this.creationStack = new RuntimeException();
			this.stageName = this.renderer.stage.name;
			if (runningTasks == null) {
				runningTasks = new HashMap<>();
			}
			SpriteTreeDownloadTask pending = (SpriteTreeDownloadTask)runningTasks.get(this.zipUrl);
			// Only a pending task on the same renderer (compared by hashCode) is reported. The put
			// below then replaces that entry with this task.
			if (pending != null && pending.renderer.hashCode() == this.renderer.hashCode()) {
				Crashlytics.setString("myStageName", this.stageName);
				Crashlytics.setString("myZipUrl", this.zipUrl);
				Crashlytics.setBool("pending.finished", pending.isFinished());
				Crashlytics.setBool("pending.cancelled()", pending.isCancelled());
				Crashlytics.setString("pending.error", "" + pending.getError());
				Crashlytics.setInt("renderer.hash", this.renderer.hashCode());
				Crashlytics.setInt("pending.renderer.hash", pending.renderer.hashCode());
				Crashlytics.setString("pending.stack", Utils.traceWithCauses(pending.creationStack, true));
				Crashlytics.logException(new IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"));
			}
			runningTasks.put(this.zipUrl, this);
		}

		// The first run uses a factory whose useCache is false; only doRetry can set it.
		this.mainTask = new ProxyTask(SystemContext.getInstance().taskRunner, new SpriteTreeLoadTaskFactory());
		this.mainTask.onFinishCallback = (task) -> onMainTaskFinish(task);
		this.mainTask.setName("SpriteTreeDownloadTask.myMainThreadTask, myZipUrl=" + this.zipUrl);
		this.add(this.mainTask);
	}

	private void onMainTaskFinish(AsyncTask2 task) {
		boolean cancelled = isCancelled();
		// Propagates a cancel of the inner proxy to this task, unless this task is already
		// cancelled.
		if (!cancelled && this.mainTask.isCancelled()) {
			cancel();
		}

	}

	@Override
	protected final void doRetry(boolean retry) {
		setError(null);
		// A retry may only replace a mainTask that is no longer running.
		if (mainTask != null && mainTask.isRunning()) throw new IllegalStateException("myMainThreadTask is running.");
		SpriteTreeLoadTaskFactory factory = new SpriteTreeLoadTaskFactory();
		// The retry flag reaches SpriteTreeFileDownloadTask.createMasterTask through the load task
		// built by this factory.
		factory.useCache = retry;
		this.mainTask = new ProxyTask(SystemContext.getInstance().taskRunner, factory);
		mainTask.setName("SpriteTreeDownloadTask.doRetry().myMainThreadTask, myZipUrl=" + this.zipUrl);
		this.add(mainTask);
	}

	@Override
	protected void doFinish(AsyncTask2 task) {
		super.doFinish(task);
		DebugLog.logDebug("SpriteTreeDownloadTask.doFinish(), myZipUrl=" + this.zipUrl);
		if (DebugFlags.enabled) {
			// Drops the registry entry for this zip url, whichever task put it there.
			runningTasks.remove(this.zipUrl);
		}
		if (isCancelled()) {
			// When this task was cancelled, the still-running proxy is cancelled too.
			if (this.mainTask != null && this.mainTask.isRunning()) {
				DebugLog.logDebug("Before myMainThreadTask.cancel()");
				this.mainTask.cancel();
			}
		}

		this.mainTask = null;
	}

	public void setCacheDir(File cacheDir) {
		if (this.cacheDir == cacheDir) {
			return;
		}
		this.cacheDir = cacheDir;
	}

	@Override
	public String toString() {
		return super.toString() + ", myZipUrl=" + this.zipUrl;
	}

	/**
	 * Called by the ProxyTask to build a new SpriteTreeLoadTask with the factory's useCache value.
	 */
	private class SpriteTreeLoadTaskFactory implements TaskBuilder {
		public boolean useCache;

		private SpriteTreeLoadTaskFactory() {
		}

		@Override
		public Task2 build() {
			return new SpriteTreeLoadTask(this.useCache);
		}
	}

	private class SpriteTreeLoadTask extends CompositeTask {
		private ProxyTask diskTask;

		private Task2.OnFinishCallback diskReadCallback = new Task2.OnFinishCallback() {
			@Override
			public void onFinish(AsyncTask2 currentTask) {
				// The callback is only attached to SpriteTreeFileDownloadTask instances in
				// startDownload, so the cast holds.
				SpriteTreeFileDownloadTask downloadTask = (SpriteTreeFileDownloadTask)currentTask.getTargetTask();
				DebugLog.logDebug("downloadTask.isSuccess()=" + downloadTask.isSuccess());
				// On a failed download, no disk read is added and diskTask stays null.
				if (!downloadTask.isSuccess()) {
					return;
				}

				// With baseDir "/d", fileName "forest" and version 3, filePath is "/d/forest_3"
				// and the file checked is "/d/forest_3.bin". cacheDir is tried only when that file
				// is missing.
				String suffix = "/" + SpriteTreeDownloadTask.this.fileName + "_" + SpriteTreeDownloadTask.this.version;
				String filePath = SpriteTreeDownloadTask.this.baseDir.getPath() + suffix;
				File binFile = new File(filePath + ".bin");
				if (SpriteTreeDownloadTask.this.cacheDir != null && !binFile.exists()) {
					filePath = SpriteTreeDownloadTask.this.cacheDir.getPath() + suffix;
					binFile = new File(SpriteTreeDownloadTask.this.cacheDir.getPath() + suffix + ".bin");
					if (!binFile.exists()) {
						Crashlytics.setString("filePath", filePath);
						Crashlytics.logException(new IllegalStateException("SpriteTree bin file missing even in cache"));
						SpriteTreeLoadTask.this.errorFinish(new LibException("error", Strings.get("Error")));
						return;
					}
				}

				if (SpriteTreeDownloadTask.this.renderer.isDisposed()) {
					SpriteTreeLoadTask.this.errorFinish(new LibException("error", "Error"));
					return;
				}

				TimedDispatcher dispatcher = SpriteTreeDownloadTask.this.renderer.getThreadController();
				// With DebugFlags on, a missing dispatcher throws; otherwise the load task
				// finishes with an error.
				IllegalStateException runtimeException = new IllegalStateException("glThreadController is null");
				if (dispatcher == null) {
					Crashlytics.setBool("disposed", SpriteTreeLoadTask.this.getMyIsDisposed());
					Crashlytics.setBool("cancelled", SpriteTreeLoadTask.this.isCancelled());
					Crashlytics.setBool("myRenderer.isDisposed()", SpriteTreeDownloadTask.this.renderer.isDisposed());
					if (DebugFlags.enabled) {
						throw runtimeException;
					} else {
						SpriteTreeLoadTask.this.errorFinish(new LibException("error", "Renderer disposed"));
					}
				} else {
					DebugLog.logDebug("before myDiskLoadTask = new ThreadSwitchTask()");
					// filePath is reassigned above, so a final copy is needed for the lambda to
					// capture.
					String diskPath = filePath;
					// The proxy builds the SpriteTreeAssetsTask through the renderer's dispatcher,
					// not the system task runner.
					SpriteTreeLoadTask.this.diskTask = new ProxyTask(dispatcher, () -> createDiskReadTask(diskPath));
					SpriteTreeLoadTask.this.add(SpriteTreeLoadTask.this.diskTask);
				}
			}

			private Task2 createDiskReadTask(final String filePath) {
				return new SpriteTreeAssetsTask(SpriteTreeDownloadTask.this.renderer, filePath, false);
			}
		};
		private final boolean useCache;

		public SpriteTreeLoadTask(boolean useCache) {
			this.useCache = useCache;
		}

		@Override
		protected void doInit() {
			this.setName("LoadTask(), fileName=" + SpriteTreeDownloadTask.this.fileName);
			// The first child is the purge timeout task; the download is only added once it
			// finishes.
			this.add(this.runAddTask());
		}

		@Override
		protected void doStart() {
			DebugLog.logDebug("SpriteTreeDownloadTask.doStart()");
			super.doStart();
			// Listeners are signalled after the composite has started.
			SpriteTreeDownloadTask.this.signal.dispatch(null);
		}

		private Task2 runAddTask() {
			ProgressTask progressTask = FilePurgeManager.getInstance().createTimeout();
			progressTask.onFinishCallback = (task) -> onDiskTaskFinish(task);
			return progressTask;
		}

		private void onDiskTaskFinish(AsyncTask2 task) {
			// The download starts regardless of the timeout task's outcome; its result is not
			// inspected.
			this.startDownload();
		}

		private void startDownload() {
			FilePurgeManager.getInstance().addTask(this);
			SpriteTreeFileDownloadTask downloadTask = new SpriteTreeFileDownloadTask(SpriteTreeDownloadTask.this.fileName, SpriteTreeDownloadTask.this.version, SpriteTreeDownloadTask.this.zipUrl, SpriteTreeDownloadTask.this.baseDir);
			downloadTask.setOverrideDir(SpriteTreeDownloadTask.this.cacheDir);
			// true only for a load task built by doRetry with retry set.
			downloadTask.createMasterTask = this.useCache;
			downloadTask.onFinishCallback = this.diskReadCallback;
			this.add(downloadTask);
		}

		@Override
		protected void doFinish(AsyncTask2 task) {
			super.doFinish(task);
			if (this.isSuccess()) {
				// isSuccess implies the disk read ran, so diskTask is set here and its target is a
				// SpriteTreeAssetsTask.
				SpriteTreeAssetsTask result = (SpriteTreeAssetsTask)this.diskTask.getTarget();
				SpriteTreeDownloadTask.this.diskResult = result.getSpriteTree();
			}

			// Cleared in every case, so a later run cannot read a stale disk task.
			this.diskTask = null;
		}
	}
}
