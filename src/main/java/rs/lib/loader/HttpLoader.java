/*
 * Downloads a url into memory on a new thread and reports each stage as a LoaderEvent dispatched
 * to the Controller that was current when the loader was created. load records the url, notifies
 * the DownloadsMonitor, raises the DebugLog thread counters and starts a thread running loadTask.
 * loadTask sends onLoaderStart, builds and executes the request on the shared OkHttpClient, and
 * hands the response to handleResponse. handleResponse copies the body through pump, which sends
 * progress events, then stores the bytes for getData and sends onLoaderComplete. Failures along
 * the way are reported as onLoaderIOError carrying a LibException.
 */
package rs.lib.loader;

import com.androidnetworking.interceptors.HttpLoggingInterceptor;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.signal.EventDispatcher;
import rs.lib.util.Utils;

/**
 * Downloads a url on a background thread and dispatches loader events.
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal", "IfCanBeSwitch", "TryFinallyCanBeTryWithResources", "unused"})
public final class HttpLoader extends EventDispatcher {
    // Gives loadTask access to the shared client and the debug-delay flag.
    public static final ClientHolder holder = new ClientHolder();
    private static OkHttpClient client;
    // When true, loadTask sleeps 5 seconds before sending the request.
    private static boolean debugDelay = false;

    static {
        // One client is built when the class loads and is shared by every loader, with 10-second
        // connect, read and write timeouts.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(
                (HttpLoggingInterceptor.Logger) HttpLogger.INSTANCE);
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.NONE;
        boolean debugMode = DebugFlags.DEBUG;
        interceptor.setLevel(level);
        builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).addInterceptor((Interceptor)(interceptor)).writeTimeout(10, TimeUnit.SECONDS);
        client = builder.build();
    }



    private String url;
    private byte[] data;
    private Exception error;
    private boolean cacheEnabled;

    private String cacheKey;
    // Captured at construction, so a loader can only be created while ControllerRegistry has a
    // current controller; every event is dispatched to this target.
    private final Controller eventTarget = Objects.requireNonNull(ControllerRegistry.getCurrent());
    // Runs on the thread started by load and reads url, which load assigns before starting that
    // thread.
    private final Runnable loadTask = new Runnable() {

        @Override
        public void run() {
            dispatchEvent(new LoaderEvent("onLoaderStart"), eventTarget);
            // While internet access is locked, an error with code "internetAccessLocked" is
            // reported and no request is made.
            if (InternetAccessLock.isLocked()) {
                LibException e = new LibException("internetAccessLocked", "Update error");
                e.setInternalDetail("InternetAccessLocked");
                dispatchError(e);
                return;
            }
            Request.Builder builder = new Request.Builder();
            try {
                // A malformed url makes builder.url throw IllegalArgumentException; the url is
                // recorded with the crash report and an IO error event is sent.
                builder.url(url);
            }
            catch (IllegalArgumentException e) {
                Crashlytics.setString("myUrl", url);
                Crashlytics.logException(e);
                dispatchEvent(new LoaderEvent("onLoaderIOError", new LibException(e, e.getMessage())), eventTarget);
                return;
            }
            Request request = builder.build();
            if (holder.isDebugDelay()) {
                try {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e) {
                    // An interrupt during the debug delay ends the thread with a RuntimeException,
                    // and no error event is sent.
                    throw new RuntimeException(e);
                }
            }
            try {
                // execute blocks this background thread until response headers arrive or a timeout
                // fires.
                handleResponse(holder.getClient().newCall(request).execute());
            }
            catch (java.net.SocketTimeoutException e) {
                DebugLog.logDebug("timeout error...\n" + e);
                LibException error = new LibException("loadError", Strings.get("Update error"), e.getMessage());
                dispatchEvent(new LoaderEvent("onLoaderIOError", error), eventTarget);
            }
            catch (IOException e) {
                log("error=" + e);
                LibException error;
                // The error is classified by current connectivity: with no network the code is
                // "noConnection", otherwise "loadError".
                if (!SystemContext.getInstance().isNetworkConnected()) {
                    error = new LibException("noConnection", Strings.get("No connection"), e.getMessage());
                }
                else {
                    error = new LibException("loadError", Strings.get("Update error"), e.getMessage());
                }
                dispatchEvent(new LoaderEvent("onLoaderIOError", error), eventTarget);
            }
            catch (Exception e) {
                log("error=" + e);
                LibException error = new LibException("loadError", Strings.get("Update error"), e.getMessage());
                dispatchEvent(new LoaderEvent("onLoaderIOError", error), eventTarget);
            }
            // Paths that reach the end of run, after the try/catch, lower the running-thread count
            // that load raised.
            DebugLog.runningThreadCount--;
        }

        private void handleResponse(Response response) {
            InputStream in = null;
            ByteArrayOutputStream out = null;
            try {
                int code = response.code();
                boolean success = response.isSuccessful();
                log("response code=" + code + ", successful=" + success);
                // isSuccessful is true only for codes 200 to 299; any other code closes the
                // response and reports the code in the error's internal detail.
                if (!success) {
                    LibException error = new LibException("loadError", Strings.get("Update error"));
                    error.setInternalDetail("Http error code=" + code);
                    response.close();
                    dispatchError(error);
                    return;
                }
                // OkHttp gives -1 when the length is unknown, so total can be -1 and progress
                // events then carry -1 as the total.
                long bodyLength = response.body().contentLength();
                log("response contentLength=" + bodyLength);
                total = (int)bodyLength;
                in = new BufferedInputStream(response.body().byteStream());
                out = new java.io.ByteArrayOutputStream();
                pump(in, out);
                // data is assigned only after the whole body has been read, so getData returns
                // null before completion or after a failure.
                data = out.toByteArray();
                log("reading response data finished");
                dispatchEvent(new LoaderEvent("onLoaderComplete"), eventTarget);
            }
            catch (IOException e) {
                log("handle response error=" + e);
                LibException error = new LibException("loadError", Strings.get("Update error"), e.getMessage());
                dispatchEvent(new LoaderEvent("onLoaderIOError", error), eventTarget);
            }
            finally {
                // Closing the input stream also closes the response body; errors from close are
                // ignored so they cannot replace the outcome already dispatched.
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
        }

        private void dispatchError(LibException error) {
            // The error is wrapped in a new LibException before dispatch.
            dispatchEvent(new LoaderEvent("onLoaderIOError", new LibException(error)), eventTarget);
        }

        private void log(String message, Object ... args) {
        }
    };


    private int loaded;
    private int total;

    // Requires setError and setCacheKey to have been called with non-null values and a
    // DownloadsMonitor to exist; otherwise a NullPointerException is thrown before any thread
    // starts.
    public final void load(final String url) {
        // A download is started on the task runner's thread only.
        SystemContext.getInstance().taskRunner.checkThread();
        this.url = url;
        DownloadsMonitor monitor = DownloadsMonitor.getMonitor();
        if (monitor == null) throw new NullPointerException();
        if (this.error == null) throw new NullPointerException();
        String cacheKey = this.cacheKey;
        if (cacheKey == null) throw new NullPointerException();
        monitor.notifyStart(url, error, cacheKey, cacheEnabled);
        DebugLog.totalThreadCount++;
        DebugLog.runningThreadCount++;
        try {
            new Thread(loadTask).start();
        }
        catch (OutOfMemoryError e) {
            throw new RuntimeException(
                    "Looks like too many download threads, " +
                            "running=" + DebugLog.runningThreadCount + ", " +
                            "total=" + DebugLog.totalThreadCount + "\n" +
                            DebugLog.memoryReport() + "\ncaused by " +
                            Utils.stackTraceToString(e));
        }
    }

    // Reads 4096-byte chunks until read returns -1. Each chunk is added to loaded and followed by
    // a progress event; for a 10000-byte body loaded might step 4096, 8192, 10000, though a read
    // can return fewer bytes, so the steps vary.
    private void pump(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[4096];
        while (true) {
            int n = in.read(buffer);

            if (n == -1)
                return;

            loaded += n;
            if (out == null) throw new NullPointerException();
            out.write(buffer, 0, n);
            dispatchEvent(new LoaderEvent("onLoaderProgress", this.loaded, this.total), eventTarget);
        }
    }

    public final void onReady() {
    }

    public final void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public final void setError(Exception error) {
        this.error = error;
    }

    public final void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    // Holds the full body once onLoaderComplete has been dispatched.
    public final byte[] getData() {
        return data;
    }

    // Returns the same client that holder.getClient returns.
    public static final OkHttpClient getSharedClient() {
        return client;
    }

    public static final class ClientHolder {
        private ClientHolder() {
        }

        public final OkHttpClient getClient() {
            return HttpLoader.client;
        }

        public final boolean isDebugDelay() {
            return HttpLoader.debugDelay;
        }
    }
}
