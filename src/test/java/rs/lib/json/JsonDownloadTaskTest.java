/*
 * Tests JsonDownloadTask against a local HTTP server that serves a JSON object, a JSON array, a
 * JSON error reply, a truncated body and a 404. setUp ties the SystemContext task runner to the
 * test thread, and download starts a task and pumps the main looper until it finishes. The static
 * InternetAccessLock is reset after each test.
 */
package rs.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
import rs.lib.loader.InternetAccessLock;

/**
 * JSON downloads through HttpLoader from a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonDownloadTaskTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int code = 200;
			String body;
			// Each path gives one case: an object, an array, an error object with an id and a "$t"
			// text, a cut-off object, and a 404 for anything else.
			if (path.equals("/place")) body = "{\"name\":\"Oxford\",\"station\":{\"id\":\"EGTK\"}}";
			else if (path.equals("/list")) body = "[{\"id\":1},{\"id\":2}]";
			else if (path.equals("/refused")) body = "{\"error\":{\"id\":\"badLocation\",\"$t\":\"Unknown location\"}}";
			else if (path.equals("/garbage")) body = "{\"name\": ";
			else {
				code = 404;
				body = "not found";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		SystemContext.initialize(RuntimeEnvironment.getApplication());
		ControllerRegistry.register(SystemContext.getInstance().taskRunner, Thread.currentThread());
	}

	@After
	public void tearDown() {
		// The lock is static, so it is cleared here and does not carry over into later tests.
		InternetAccessLock.setLocked(false);
		server.stop(0);
	}

	private JsonDownloadTask download(String path) throws InterruptedException {
		JsonDownloadTask task = new JsonDownloadTask(base + path);
		task.start();
		// Allows 10 seconds, idling the main looper so the finish posted there can run.
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("task did not finish: " + task, task.isFinished());
		return task;
	}

	@Test
	public void objectsAndArraysAreParsed() throws Exception {
		JsonDownloadTask task = download("/place");
		assertNull(task.getError());
		// A slash-separated path reads the nested station id.
		assertEquals("EGTK", JsonUtil.getString(task.getJson(), "station/id"));
		task = download("/list");
		assertNull(task.getError());
		// A top-level array is readable through getJsonArray.
		assertEquals(2, task.getJsonArray().length());
	}

	@Test
	public void httpErrorsBadBodiesAndServerErrorsFailTheTask() throws Exception {
		JsonDownloadTask task = download("/missing");
		assertNotNull(task.getError());
		// A 404 gives the error id "loadError" and no parsed object.
		assertEquals("loadError", task.getError().getErrorId());
		assertNull(task.getJsonObject());

		task = download("/garbage");
		assertNotNull(task.getError());
		// A body that fails to parse also fails the task, even though the status was 200.
		assertNull(task.getJsonObject());

		task = download("/refused");
		assertNotNull(task.getError());
		// A 200 reply holding an error object fails the task, and the "$t" text becomes the
		// internal detail.
		assertEquals("Unknown location", task.getError().getInternalDetail());
	}

	@Test
	public void theInternetLockStopsTheRequest() throws Exception {
		InternetAccessLock.setLocked(true);
		JsonDownloadTask task = download("/place");
		assertNotNull(task.getError());
		// With the lock on, the task fails with "internetAccessLocked".
		assertEquals("internetAccessLocked", task.getError().getErrorId());
	}
}
