/*
 * Shows a wait screen while stage tasks run and hides it when none are left. start() must run
 * first: it creates a watcher composite task and subscribes to the stage's task monitor. Each new
 * monitor task goes through showTask, which adds it to the watcher, either at once or after a
 * fade-in. When the watcher finishes, a deferred check fades the screen out if the watcher has no
 * children, and a completed fade-out dispatches finishSignal. The running flag pairs each
 * startSignal with one finishSignal, and a timer reports the watcher as stuck if it starts and
 * does not finish in time.
 */
package yo.host.controller;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.deferred.Deferrer;
import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.signal.Signal;
import rs.lib.texture.Renderer;

import yo.host.YoHost;
import yo.lib.gl.ui.screen.wait.WaitScreen;

public class WaitScreenController {
	private Renderer stageController;
	/**
	 * Called when a fade-out completes; only a true flag ends the current run.
	 */
	private WaitScreen.FinishCallback finishCallback = flag -> WaitScreenController.this.finishOnFlag(flag);
	private WaitScreen waitScreen;
	private boolean running;
	private CompositeTask watcherTask;
	private Timer stuckTimer;

	private EventListener stageTaskListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			this.onStageTaskEvent((Event) event);
		}

		public void onStageTaskEvent(Event e) {
			// The task is read from the monitor when the event arrives, not from the event itself.
			final Task2 task = WaitScreenController.this.stageController.getTaskMonitor().getLastTask();
			// The task may finish before this post runs, so it is checked again on the wait screen
			// thread before being shown instantly.
			WaitScreenController.this.waitScreen.getThreadController().post(() -> {
						if (!task.isFinished())
							WaitScreenController.this.showTask(task, true);
						return null;
					}
			);
			// One-shot listener that unsubscribes itself once the task finishes.
			task.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent(Object event) {
					this.removeSelf((Event) event);
				}

				public void removeSelf(Event e) {
					task.onFinishSignal.remove(this);
				}
			});
		}
	};

	private EventListener watcherFinishListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			this.onWatcherFinish((Event) event);
		}

		public void onWatcherFinish(Event event) {
			// Cancelling here keeps a watcher that finished in time from being reported as stuck.
			WaitScreenController.this.stuckTimer.cancel();
			WaitScreenController.this.checkLater();
		}
	};

	private EventListener watcherStartListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			this.startStuckTimer((Event) event);
		}

		public void startStuckTimer(Event event) {
			// The timer is created on the first watcher start and reused by later starts.
			if (stuckTimer == null) {
				WaitScreenController.this.stuckTimer = new Timer(20000L, 1);
				WaitScreenController.this.stuckTimer.getEventDispatcher().add(e -> onWatcherStuck((Event) e));
			}
			WaitScreenController.this.stuckTimer.start();
		}

		public void onWatcherStuck(Event e) {
			// The report carries the watcher's current state and the recent log, to show which
			// child is holding it open.
			String message = "WaitScreen stuck, myWatcherTask...\n" + WaitScreenController.this.watcherTask.toString() + "\nlog...\n" + DebugLog.recentLog();
			// While debugging this only logs; otherwise it throws when throwOnAssert is set, and
			// else sends an assert report.
			if (DebugFlags.debugging) {
				DebugLog.logSevere(message);
			} else {
				if (DebugFlags.throwOnAssert) throw new RuntimeException(message);
				DebugLog.reportAssert("WaitScreen stuck", message);
			}
		}
	};

	public Signal startSignal = new Signal();
	public Signal finishSignal = new Signal();
	public String name = "empty";

	public WaitScreenController(Renderer stageController) {
		this.stageController = stageController;
		WaitScreen ws = this.waitScreen = new WaitScreen();
		ws.fadeIntervalSec = 0.3F;
		ws.setLocationManager(YoHost.getInstance().getModel().getLocationManager());
		ws.setVisible(true);
		ws.invalidate();
	}

	/**
	 * Both watcher listeners are attached before the task monitor subscription, so the first
	 * routed task already has the stuck timer and the finish check wired.
	 */
	public void start() {
		this.watcherTask = new CompositeTask();
		this.watcherTask.setName("WatcherTask, " + this.name);
		this.watcherTask.setWatcher(true);
		this.watcherTask.onStartSignal.add(watcherStartListener);
		this.watcherTask.onFinishSignal.add(watcherFinishListener);
		this.waitScreen.setTask(watcherTask);
		this.stageController.getTaskMonitor().onNewTask.add(this.stageTaskListener);
	}

	/**
	 * Unsubscribes from the task monitor so no new tasks reach a disposed screen, then cancels the
	 * watcher and the timer.
	 */
	public void dispose() {
		this.waitScreen.dispose();
		this.stageController.getTaskMonitor().onNewTask.remove(this.stageTaskListener);
		if (this.watcherTask != null) {
			this.watcherTask.cancel();
			this.watcherTask.onFinishSignal.remove(this.watcherFinishListener);
			this.watcherTask = null;
		}
		if (this.stuckTimer != null) {
			if (this.stuckTimer.isRunning()) {
				this.stuckTimer.cancel();
			}
			this.stuckTimer = null;
		}
	}

	// Waits three deferred passes before checking whether the wait screen can fade out.
	private void checkLater() {
		Deferrer deferrer = ControllerRegistry.getCurrent().getDeferrer();
		deferrer.requestFlush();
		deferrer.postLater(() -> checkInBackground(deferrer));
	}

	private Unit checkInBackground(Deferrer deferrer) {
		deferrer.postLater(() -> checkEmptyLater(deferrer));
		return null;
	}

	private Unit checkEmptyLater(Deferrer deferrer) {
		deferrer.postLater(() -> fadeOutIfEmpty());
		return null;
	}

	private Unit fadeOutIfEmpty() {
		// Several deferred passes have run by now, so the screen may already be disposed.
		if (this.waitScreen.isDisposed()) {
			return null;
		}
		// The children are counted again here because tasks may have joined the watcher during the
		// deferred passes.
		if (this.watcherTask.getChildren().size() == 0) {
			this.waitScreen.fadeOut(this.finishCallback);
		}
		return null;
	}

	private void finishOnFlag(final boolean flag) {
		if (!flag) return;
		this.notifyFinish();
	}

	public void showTask(final Task2 task, boolean instant) {
		// While the stage controller is paused, the fade-in is skipped and the instant path is
		// always taken.
		if (this.stageController.isPaused()) instant = true;
		if (this.watcherTask == null) {
			DebugLog.failWithMessage("myWatcherTask is null");
			return;
		}
		if (task.isFinished()) return;

		// The first task of a run dispatches startSignal; later tasks in the same run do not.
		if (!this.running) {
			this.notifyStart();
		}
		// The instant path sets full alpha, adds the task to the watcher at once, and starts it on
		// its own thread through two posts.
		if (instant) {
			this.waitScreen.instantFadeIn();
			this.watcherTask.add(task);
			this.waitScreen.getThreadController().post(() -> this.showTaskIfUnfinished(task));
			return;
		}

		// The animated path adds the task to the watcher only after the fade-in completes.
		WaitScreen.FinishCallback callback = flag -> this.onTaskFadeIn(task, flag);

		this.waitScreen.fadeIn(callback);
	}

	private Unit showTaskIfUnfinished(final Task2 task) {
		// A task cancelled between being added and this post is removed, so the watcher does not
		// wait on it.
		if (task.isCancelled()) {
			this.watcherTask.remove(task);
			return null;
		}

		task.getThreadController().post(() -> startTask(task));
		return null;
	}

	private static Unit startTask(Task2 task) {
		// The task may have been started elsewhere meanwhile, so it is started only if idle and
		// unfinished.
		if (!task.isFinished() && !task.isRunning()) {
			task.start();
		}
		return null;
	}

	private void onTaskFadeIn(Task2 task, boolean isInstant) {
		if (!task.isCancelled() && !task.isFinished()) {
			// The fade-in should leave alpha at 1; a mismatch is logged, and the task is added
			// anyway.
			if (this.waitScreen.getAlpha() != 1.0F) {
				DebugLog.failWithMessage("unexpected condition, this.name=" + this.name);
			}
			this.watcherTask.add(task);
			if (!task.isRunning()) {
				task.start();
			}
		}
		// If the task finished or was cancelled during the fade-in, the watcher can be empty, so
		// the screen fades straight out.
		if (this.watcherTask.getChildren().size() == 0) {
			this.waitScreen.fadeOut(this.finishCallback);
		}
	}

	/**
	 * Duplicate starts are logged and ignored, so startSignal fires once per run.
	 */
	private void notifyStart() {
		if (this.running) {
			DebugLog.logSevere("WaitScreenController.onStart(), already running, name=" + this.name);
			return;
		}
		this.running = true;
		this.startSignal.dispatch(null);
	}

	private void notifyFinish() {
		if (!this.running) {
			DebugLog.logSevere("WaitScreenController.onFinish(), not running, name=" + this.name);
			return;
		}
		this.running = false;
		this.finishSignal.dispatch(null);
	}

	public WaitScreen getWaitScreen() {
		return this.waitScreen;
	}

	public boolean isRunning() {
		return this.running;
	}


}
