/*
 * Queues named actions on a controller's thread and runs them together in a later pass posted to
 * that controller. schedule posts flushTask only when no pass is pending or running. drain then
 * runs batches, each swapping in a fresh queue, until nothing new is queued, and reports runs of
 * more than 5 rounds. cancel marks an action in the running batch or drops it from the queue.
 * After dispose, flush, cancel and a posted flushTask check disposed and return.
 */
package rs.lib.core.deferred;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import rs.lib.util3.CrashReporter;
import rs.lib.util3.Logger;

public final class Deferrer {
	private final Function0<Unit> flushTask;
	private List<QueuedAction> queue;
	private List<QueuedAction> pending;
	/**
	 * True from posting flushTask until it runs, so repeated schedule calls make a single post.
	 */
	private boolean scheduled;
	/**
	 * True while drain runs; schedule posts nothing then, since the running drain loops until the
	 * queue is empty.
	 */
	private boolean running;

	private Controller controller;

	private boolean disposed;

	public Deferrer(Controller controller) {

		this.controller = controller;

		flushTask = new Function0<Unit>() {
			@Override
			public Unit invoke() {
				runFlush();
				return Unit.INSTANCE;
			}

			public void runFlush() {
				scheduled = false;
				if (disposed) return;
				Deferrer.this.drain();
			}
		};

		this.queue = new ArrayList<>();
		this.pending = new ArrayList<>();
	}

	public final void dispose() {
		this.disposed = true;
		this.queue.clear();
		this.pending = this.queue = null;

		this.controller = null;
	}

	public final void schedule(Function0<Unit> runnable, String name) {
		Intrinsics.checkParameterIsNotNull(runnable, "runnable");
		Intrinsics.checkParameterIsNotNull(name, "name");
		if (controller != null) {
			controller.checkThread();
		}
		QueuedAction action = new QueuedAction(runnable, name);
		this.queue.add(action);
		if (!this.scheduled && !this.running) {
			this.scheduled = true;
			this.controller.post(this.flushTask);
		}
	}

	public final void cancel(Function0<Unit> f) {
		Intrinsics.checkParameterIsNotNull(f, "f");
		if (controller != null) {
			controller.checkThread();
		}
		if (this.disposed) return;

		// find in pending and cancel
		for (QueuedAction action : pending) {
		    // Matched by identity, first match only; runBatch skips the action when it reaches it.
		    if (f == action.getAction()) {
		        action.setCancelled(true);
		        break;
            }
        }

		// if anything still hanging in the queue try cancel
        int index = -1;
        for (int i = 0, n = queue.size(); i < n; i++) {
            QueuedAction action = queue.get(i);
            if (f == action.getAction()) {
                index = i;
                break;
            }
        }

        if (index == -1) return;

		queue.remove(index);
	}

	/**
	 * Runs the queued actions right away. Nothing happens while a drain is already running, since
	 * that drain picks up what is queued, nor after dispose.
	 */
	public final void flush() {
		if (this.disposed || this.running) return;
		this.drain();
	}

	public final void requestFlush() {
		// Posts without setting scheduled, so it can add a second pass; a pass that finds the
		// queue empty runs no batch.
		this.controller.post(flushTask);
	}

	// Runs batches until the queue stays empty, giving up after 120 rounds
	private final void drain() {
		this.running = true;
		// Example: if every batch schedules one more action, the loop runs 121 batches and leaves
		// with n at 121, then one more batch runs below.
		int n = 0;

		try {
			do {
				if (this.disposed || this.queue.size() == 0) {
					break;
				}
				++n;
				runBatch();
			} while (n <= 120);
		} finally {
			// Reset in finally so a throwing action does not leave running set, which would stop
			// schedule from posting and flush from running.
			this.running = false;
		}
		if (this.disposed) return;
		if (this.queue.size() != 0) {
			CrashReporter.Companion.logException((Exception) (new IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + queue.size())));
			this.runBatch();
			Logger.debug("after fix, myQueue.length=" + this.queue.size());
		}

		if (n > 120) {
			CrashReporter.Companion.logException((Exception) (new IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=" + n)));
		} else if (n > 5) {
			CrashReporter.Companion.logException((Exception) (new IllegalStateException("Deferrer.apply(), many steps, be careful, n=" + n)));
		}

	}

	// Swaps in a fresh queue so that actions scheduled while running go to the next batch
	private final void runBatch() {
		List tmp = queue;
		queue = new ArrayList<>();
		pending = tmp;
		for (Object it : tmp) {
			QueuedAction action = (QueuedAction) it;
			if (action.isCancelled()) continue;

			action.getAction().invoke();
		}
		// Replaced after the batch so cancel no longer matches actions that already ran.
		pending = new ArrayList<>();
	}

	public final void postLater(Function0<Unit> lambda) {
		Intrinsics.checkParameterIsNotNull(lambda, "lambda");
		Controller controller = this.controller;
		if (controller == null) {
			Intrinsics.throwNpe();
		}
		controller.post(lambda);
	}

}
