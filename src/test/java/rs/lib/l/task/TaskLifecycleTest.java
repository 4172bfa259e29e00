/*
 * Tests the Task2 lifecycle: ManualTask going from start to done, cancel or error, ResultTask
 * running its work on another thread, CompositeTask following its children, and TaskQueue limiting
 * how many tasks run at once. Each test ties a HandlerDispatcher on the main looper to the test
 * thread and unties it afterwards. watch records start and finish signals in events, which the
 * tests compare in order.
 */
package rs.lib.l.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.LibException;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.task.ManualTask;
import rs.lib.task.ResultTask;
import rs.lib.thread.HandlerDispatcher;
import task.TaskQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskLifecycleTest {
    /**
     * Filled by the watch signals in the order they fire.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void registerMainThreadController() {
        // Gives the test thread a dispatcher on the main looper, so work posted back to it runs
        // when the looper is idled.
        ControllerRegistry.register(new HandlerDispatcher(new Handler(Looper.getMainLooper())), Thread.currentThread());
    }

    @After
    public void unregister() {
        ControllerRegistry.unregister(Thread.currentThread());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Task2> T watch(T task, String name) {
        task.onStartSignal.add(e -> events.add(name + ".start"));
        task.onFinishSignal.add(e -> events.add(name + ".finish"));
        return task;
    }

    @Test
    public void taskRunsFromStartToDoneOrCancelOrError() {
        ManualTask ok = watch(new ManualTask(), "ok");
        ok.start();
        assertTrue(ok.isRunning());
        // done finishes the task at once, with no looper pass needed.
        ok.done();
        assertTrue(ok.isSuccess());

        ManualTask cancelled = watch(new ManualTask(), "cancelled");
        cancelled.start();
        // A cancel finishes the task, so its finish signal fires too.
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isSuccess());

        ManualTask failed = watch(new ManualTask(), "failed");
        failed.start();
        LibException error = new LibException("error", "failed");
        failed.errorFinish(error);
        // errorFinish keeps the very exception object passed in.
        assertSame(error, failed.getError());
        assertFalse(failed.isRunning() || failed.isSuccess());

        assertEquals(List.of("ok.start", "ok.finish", "cancelled.start", "cancelled.finish",
                "failed.start", "failed.finish"), events);
    }

    @Test
    public void resultTaskRunsInTheBackgroundAndFinishesOnItsThread() throws Exception {
        ResultTask<String> task = new ResultTask<String>() {
            @Override
            protected void doRun() {
                // Records the thread doRun runs on; the result shows it is a thread named
                // "TaskExecutor", not the test thread.
                setResult(Thread.currentThread().getName());
            }
        };
        ResultTask<String> failing = new ResultTask<String>() {
            @Override
            protected void doRun() {
                // A thrown exception becomes the task's error, keeping its message.
                throw new IllegalStateException("disk full");
            }
        };
        task.start();
        failing.start();
        // Up to 100 rounds of 10 ms, idling the main looper so the finishes posted back can run.
        for (int i = 0; i < 100 && (task.isRunning() || failing.isRunning()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(task.isSuccess());
        assertEquals("TaskExecutor", task.getResult());
        assertEquals("disk full", failing.getError().getErrorMessage());
    }

    @Test
    public void compositeFinishesWhenItsChildrenDo() {
        CompositeTask composite = watch(new CompositeTask(), "all");
        ManualTask a = new ManualTask();
        ManualTask b = new ManualTask();
        composite.add(a);
        composite.add(b);
        composite.start();
        idle();
        // Children start only after a looper pass, not inside start itself.
        assertTrue(a.isRunning() && b.isRunning());

        a.done();
        idle();
        // One child done leaves the composite running until the other finishes.
        assertTrue(composite.isRunning());
        b.done();
        idle();
        assertTrue(composite.isSuccess());
        // Only the composite is watched, so its children's signals are not logged.
        assertEquals(List.of("all.start", "all.finish"), events);
    }

    @Test
    public void compositeFailsWithItsChildAndCancelsTheOthers() {
        CompositeTask composite = new CompositeTask();
        ManualTask a = new ManualTask();
        ManualTask b = new ManualTask();
        composite.add(a);
        composite.add(b);
        composite.start();
        idle();

        LibException error = new LibException("error", "no network");
        a.errorFinish(error);
        idle();
        assertTrue(composite.isFinished());
        assertSame(error, composite.getError());
        // The child's error object becomes the composite's error, and the sibling still running is
        // cancelled.
        assertTrue(b.isCancelled());
    }

    @Test
    public void cancellingACompositeCancelsItsRunningChildren() {
        CompositeTask composite = new CompositeTask();
        ManualTask a = new ManualTask();
        composite.add(a);
        composite.start();
        idle();

        composite.cancel();
        // The cancel reaches the child at once, with no looper pass.
        assertTrue(a.isCancelled());
        assertTrue(composite.isCancelled() && composite.isFinished());
        assertFalse(composite.isSuccess());
    }

    @Test
    public void queueRunsAtMostItsLimitAtOnceAndFinishesAfterTheLast() {
        // A limit of 2 tasks at once.
        TaskQueue queue = watch(new TaskQueue(2), "queue");
        ManualTask a = new ManualTask();
        ManualTask b = new ManualTask();
        ManualTask c = new ManualTask();
        queue.add(a);
        queue.add(b);
        queue.start();
        queue.add(c);
        assertTrue(a.isRunning() && b.isRunning());
        // c was added after start and waits, since a and b fill the limit.
        assertFalse(c.isStarted());

        b.done();
        // c starts as soon as b is done, with no looper pass.
        assertTrue(c.isRunning());
        a.errorFinish(new LibException("error", "failed"));
        c.done();
        assertTrue(queue.isSuccess());
        // a's error does not fail the queue: it still ends in success with no error.
        assertNull(queue.getError());
        assertEquals(List.of("queue.start", "queue.finish"), events);
    }

    @Test
    public void doneOnAnUnnamedTaskNeverStartedIsOnlyReported() {
        ManualTask idle = watch(new ManualTask(), "idle");
        // done is called on a task that was never started.
        idle.done();
        assertTrue(idle.isFinished());
        // The task counts as finished, but neither its start signal nor its finish signal fires.
        assertEquals(List.of(), events);
    }
}
