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
    private final AtomicInteger requests = new AtomicInteger();
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] bytes = ("content of " + path).getBytes(StandardCharsets.UTF_8);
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
        server.stop(0);
    }

    private static void waitFinished(Task2... tasks) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (Task2 task : tasks) {
            while (!task.isFinished() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("task did not finish: " + task, task.isFinished());
        }
    }

    @Test
    public void oneUrlIsDownloadedOnceAndHttpErrorsFail() throws Exception {
        File dir = new File(app.getCacheDir(), "landscapes");
        FileTask first = new FileTask(base + "/l/abc/thumb.jpg", dir);
        FileTask second = new FileTask(base + "/l/abc/thumb.jpg", dir);
        first.start();
        second.start();
        waitFinished(first, second);
        assertNull(first.getError());
        assertEquals(new File(dir, "thumb.jpg"), first.file);
        assertEquals(first.file, second.file);
        assertEquals("content of /l/abc/thumb.jpg", new String(Files.readAllBytes(first.file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, requests.get());

        // a file already in the cache is not fetched again
        FileTask again = new FileTask(base + "/l/abc/thumb.jpg", dir);
        again.start();
        waitFinished(again);
        assertEquals(first.file, again.file);
        assertEquals(1, requests.get());

        FileTask missing = new FileTask(base + "/x/none.jpg", dir);
        missing.start();
        waitFinished(missing);
        assertNotNull(missing.getError());
        assertEquals("loadError", missing.getError().getErrorId());
        assertFalse(new File(dir, "none.jpg").exists());
    }

    @Test
    public void purgeWaitsForRunningFileTasksAndMovesOnlyTheNamedFiles() throws Exception {
        File dir = new File(app.getFilesDir(), "appdata");
        File secondary = new File(app.getFilesDir(), "purged");
        dir.mkdirs();
        Files.write(new File(dir, "old.zip").toPath(), new byte[] {1, 2});
        Files.write(new File(dir, "used.zip").toPath(), new byte[] {3});

        ManualTask running = new ManualTask();
        running.start();
        FilePurgeManager.getInstance().addTask(running);
        FilePurgeTask purge = new FilePurgeTask(dir, secondary, new String[] {"old.zip"});
        FilePurgeManager.getInstance().schedulePurge(purge);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(purge.isStarted());
        assertTrue(new File(dir, "old.zip").exists());

        running.done();
        waitFinished(purge);
        assertNull(purge.getError());
        assertTrue(purge.success);
        assertFalse(new File(dir, "old.zip").exists());
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(secondary, "old.zip").toPath()));
        assertTrue(new File(dir, "used.zip").exists());
        assertNull(FilePurgeManager.getInstance().getPurgeTask());
    }
}
