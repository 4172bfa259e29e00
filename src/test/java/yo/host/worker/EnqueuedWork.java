/*
 * Stands in for WorkManager's scheduler in tests: run polls the work database until work of a
 * worker class is enqueued, then runs each such spec. Database reads and writes go through
 * offMain, which runs them on a fresh single-thread executor and blocks for the result. The worker
 * itself starts on the calling thread and is waited for by idling. Each spec's state is written
 * back after it runs, so it is not found as enqueued again unless its worker returned Retry.
 */
package yo.host.worker;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import yo.host.TestHost;

/**
 * Runs the work the app has enqueued with WorkManager as WorkManager runs it (its scheduler does
 * not run under Robolectric): the worker is made by the configured WorkerFactory with the request's
 * input data, started on the main thread, and its result is stored as the work's state.
 */
public class EnqueuedWork {
	/** Waits until work of this worker class is enqueued, runs it and returns its result. */
	public static ListenableWorker.Result run(Class<? extends ListenableWorker> workerClass) throws Exception {
		List<WorkSpec> specs = waitFor(workerClass);
		// This guards against the wait ending with nothing found.
		if (specs.isEmpty()) throw new AssertionError("no " + workerClass.getSimpleName() + " enqueued");
		ListenableWorker.Result result = null;
		// Every matching spec is run in order, and only the last result is returned.
		for (WorkSpec spec : specs) result = run(spec);
		return result;
	}

	/** The enqueued work of this worker class, after waiting for it to be enqueued. */
	public static List<WorkSpec> waitFor(Class<? extends ListenableWorker> workerClass) throws Exception {
		// A one-element list is used as a holder the lambda can write into, because a local that a
		// lambda captures must be effectively final. It starts with an empty list, so the return
		// is never null.
		List<List<WorkSpec>> found = new ArrayList<>(Collections.singletonList(Collections.emptyList()));
		TestHost.idleUntil(() -> {
			found.set(0, enqueued(workerClass));
			return !found.get(0).isEmpty();
		});
		return found.get(0);
	}

	private static List<WorkSpec> enqueued(Class<? extends ListenableWorker> workerClass) {
		WorkManagerImpl wm = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
		// Room does not query on the main thread
		return offMain(() -> {
			List<WorkSpec> result = new ArrayList<>();
			for (String id : wm.getWorkDatabase().workSpecDao().getAllUnfinishedWork()) {
				WorkSpec spec = wm.getWorkDatabase().workSpecDao().getWorkSpec(id);
				// Unfinished work can also be in other states, such as running or blocked; only
				// ENQUEUED specs of exactly this worker class are kept.
				if (spec.state == WorkInfo.State.ENQUEUED && workerClass.getName().equals(spec.workerClassName)) result.add(spec);
			}
			return result;
		});
	}

	private static ListenableWorker.Result run(WorkSpec spec) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WorkManagerImpl wm = WorkManagerImpl.getInstance(context);
		// The parameters come from the spec itself (its id, input data and run attempt count) with
		// an empty tag list and empty runtime extras. The executors and the worker factory come
		// from WorkManager's configuration.
		WorkerParameters params = new WorkerParameters(UUID.fromString(spec.id), spec.input, Collections.emptyList(),
				new WorkerParameters.RuntimeExtras(), spec.runAttemptCount, 0, wm.getConfiguration().getExecutor(),
				wm.getWorkTaskExecutor(), wm.getConfiguration().getWorkerFactory(), null, null);
		// createWorkerWithDefaultFallback asks the configured factory first and falls back to
		// creating the class by name when the factory returns null.
		ListenableWorker worker = wm.getConfiguration().getWorkerFactory().createWorkerWithDefaultFallback(context, spec.workerClassName, params);
		ListenableFuture<ListenableWorker.Result> future = worker.startWork();
		// startWork returns a future, so the main looper is idled until it completes before get,
		// which then does not block.
		TestHost.idleUntil(future::isDone);
		ListenableWorker.Result result = future.get();
		// Success maps to SUCCEEDED, Retry back to ENQUEUED so a later waitFor finds the spec
		// again, and any other result to FAILED.
		WorkInfo.State state = result instanceof ListenableWorker.Result.Success ? WorkInfo.State.SUCCEEDED
				: result instanceof ListenableWorker.Result.Retry ? WorkInfo.State.ENQUEUED : WorkInfo.State.FAILED;
		offMain(() -> wm.getWorkDatabase().workSpecDao().setState(state, spec.id));
		return result;
	}

	private static <T> T offMain(Callable<T> call) {
		try {
			// Exceptions thrown by the call, or an interruption while waiting, come out wrapped in
			// a RuntimeException.
			return Executors.newSingleThreadExecutor().submit(call).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
