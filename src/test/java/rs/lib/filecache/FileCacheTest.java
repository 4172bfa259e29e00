/*
 * Tests that FileTask downloads each url once from a local HTTP server into a cache directory, and
 * that FilePurgeManager holds a scheduled FilePurgeTask until the file tasks it tracks have
 * finished. setUp starts a server that counts every request and ties the SystemContext task runner
 * to the test thread through ControllerRegistry before any task starts. waitFinished pumps the
 * Robolectric main looper until the tasks finish. The download-once checks read the shared request
 * counter, so each test starts from a fresh counter and server.
 */
package rs.lib.filecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.SystemContext;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.task.ManualTask;

/**
 * Files fetched through FileTask (one download per url, into the cache dir) from a local server,
 * and the purge that waits for the running file tasks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileCacheTest {
    private HttpServer server;
    private String base;
    /**
     * Incremented on the server's own thread and read on the test thread, hence atomic; the tests
     * compare it with 1 to prove a download was shared or reused.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back into base once the
        // server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The body is written even for a 404, so a failed FileTask must be told apart by the
            // status code alone, not by an empty body.
            byte[] bytes = ("content of " + path).getBytes(StandardCharsets.UTF_8);
            // Only paths under /l/ succeed: "/l/abc/thumb.jpg" gets 200, while "/x/none.jpg" and
            // "/x/held.jpg" get 404.
            int code = path.startsWith("/l/") ? 200 : 404;
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        SystemContext.initialize(app);
        ControllerRegistry.register(SystemContext.getInstance().taskRunner, Thread.currentThread());
        SystemContext.getInstance().firebaseAnalytics = FirebaseAnalytics.getInstance(app);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * One 10 second deadline covers all the given tasks together, so a slow first task leaves less
     * time for the rest.
     */
    private static void waitFinished(Task2... tasks) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (Task2 task : tasks) {
            while (!task.isFinished() && System.currentTimeMillis() < end) {
                // Runs whatever is posted to the main looper, so callbacks that finish the tasks
                // can run; the short sleep gives the server and background threads time to
                // progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // Reached also when the deadline passes, so a hung task fails here with its own
            // description.
            assertTrue("task did not finish: " + task, task.isFinished());
        }
    }

    @Test
    public void oneUrlIsDownloadedOnceAndHttpErrorsFail() throws Exception {
        File dir = new File(app.getCacheDir(), "landscapes");
        FileTask first = new FileTask(base + "/l/abc/thumb.jpg", dir);
        FileTask second = new FileTask(base + "/l/abc/thumb.jpg", dir);
        first.start();
        // Both tasks start before any waiting, so the second starts while the first may still be
        // downloading; the request count of 1 below shows they share a single request.
        second.start();
        waitFinished(first, second);
        assertNull(first.getError());
        // The file is named after the last path segment and placed directly in dir, not in a
        // subfolder for "abc".
        assertEquals(new File(dir, "thumb.jpg"), first.file);
        assertEquals(first.file, second.file);
        assertEquals("content of /l/abc/thumb.jpg", new String(Files.readAllBytes(first.file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, requests.get());

        // a file already in the cache is not fetched again
        FileTask again = new FileTask(base + "/l/abc/thumb.jpg", dir);
        again.start();
        waitFinished(again);
        assertEquals(first.file, again.file);
        // The count stays at 1 because the file already exists in dir.
        assertEquals(1, requests.get());

        FileTask missing = new FileTask(base + "/x/none.jpg", dir);
        missing.start();
        waitFinished(missing);
        assertNotNull(missing.getError());
        // A 404 ends the task with the error id "loadError", and no partial file is left behind.
        assertEquals("loadError", missing.getError().getErrorId());
        assertFalse(new File(dir, "none.jpg").exists());
    }

    @Test
    public void purgeWaitsForRunningFileTasksAndMovesOnlyTheNamedFiles() throws Exception {
        // The purge works on the files directory, apart from the cache directory used by the
        // download tests.
        File dir = new File(app.getFilesDir(), "appdata");
        File secondary = new File(app.getFilesDir(), "purged");
        dir.mkdirs();
        Files.write(new File(dir, "old.zip").toPath(), new byte[] {1, 2});
        Files.write(new File(dir, "used.zip").toPath(), new byte[] {3});

        ManualTask running = new ManualTask();
        running.start();
        // Registers a started ManualTask with the manager as a running file task, so the purge has
        // something to wait for.
        FilePurgeManager.getInstance().addTask(running);
        FilePurgeTask purge = new FilePurgeTask(dir, secondary, new String[] {"old.zip"});
        FilePurgeManager.getInstance().schedulePurge(purge);
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the looper is idled, the purge has not started and old.zip is still in place
        // while the registered task runs.
        assertFalse(purge.isStarted());
        assertTrue(new File(dir, "old.zip").exists());

        // Finishing the last tracked task is what lets the scheduled purge start.
        running.done();
        waitFinished(purge);
        assertNull(purge.getError());
        assertTrue(purge.success);
        assertFalse(new File(dir, "old.zip").exists());
        // old.zip is moved to secondary with its bytes intact, while used.zip is not in the names
        // array and stays in dir.
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(secondary, "old.zip").toPath()));
        assertTrue(new File(dir, "used.zip").exists());
        // The manager drops its purge task once the purge has finished.
        assertNull(FilePurgeManager.getInstance().getPurgeTask());
    }

    @Test
    public void aTaskJoiningAFailedDownloadFinishesWithItUnlessCancelledOnTheError() throws Exception {
        File dir = new File(app.getCacheDir(), "landscapes");
        // Under /x/, so the shared download always fails with a 404.
        String url = base + "/x/held.jpg";
        FileTask first = new FileTask(url, dir);
        // A one-element array lets the lambda below hand the erroring task back to the test.
        AsyncTask2[] held = new AsyncTask2[1];
        // holds the error open, so the shared download waits with its error
        first.onErrorSignal.add(e -> {
            held[0] = (AsyncTask2) e;
            // Raising the pending count keeps the error response open until
            // completePendingResponse is called later in this test.
            held[0].setPendingCount(held[0].getPendingCount() + 1);
        });
        first.start();
        long end = System.currentTimeMillis() + 10000;
        // Waits until the first task's error handler has run, so the failed download exists before
        // the other tasks join it.
        while (held[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        FileTask cancelled = new FileTask(url, dir);
        cancelled.onErrorSignal.add(e -> cancelled.cancel());
        cancelled.start();
        // Checked right after start with no looper pass, so the joined error reached this task
        // during start and its handler cancelled it there.
        assertTrue(cancelled.isCancelled());

        FileTask joined = new FileTask(url, dir);
        joined.start();
        // Releasing the held response lets the first task and the task that joined it finish
        // together.
        held[0].completePendingResponse();
        waitFinished(first, joined);
        // The joined task ends with the same "loadError" as the download it joined.
        assertEquals("loadError", joined.getError().getErrorId());
    }

    @Test
    public void aSecondPurgeScheduledWhileFileTasksRunReplacesTheFirst() throws Exception {
        File dir = new File(app.getFilesDir(), "appdata2");
        File secondary = new File(app.getFilesDir(), "purged2");
        dir.mkdirs();
        Files.write(new File(dir, "a.zip").toPath(), new byte[] {1});
        Files.write(new File(dir, "b.zip").toPath(), new byte[] {2});

        ManualTask running = new ManualTask();
        running.start();
        FilePurgeManager.getInstance().addTask(running);
        FilePurgeTask first = new FilePurgeTask(dir, secondary, new String[] {"a.zip"});
        FilePurgeTask second = new FilePurgeTask(dir, secondary, new String[] {"b.zip"});
        FilePurgeManager.getInstance().schedulePurge(first);
        // Both purges are scheduled while the registered task still runs; the second replaces the
        // first.
        FilePurgeManager.getInstance().schedulePurge(second);
        running.done();
        waitFinished(second);
        assertTrue(second.success);
        assertFalse(first.isStarted());
        // The replaced purge never starts, so a.zip stays while b.zip is moved.
        assertTrue(new File(dir, "a.zip").exists());
        assertFalse(new File(dir, "b.zip").exists());
        assertNull(FilePurgeManager.getInstance().getPurgeTask());
    }
}
