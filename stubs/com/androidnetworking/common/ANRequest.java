/*
 * Each request runs once on a shared cached thread pool, using the builder's client or else the
 * shared one, and any IOException becomes a connectionError with code 0. Results and progress pass
 * through deliver, which drops them if cancel has been called either before queuing or before
 * running, and which goes to the builder's executor when one is set. Progress is reported after
 * every 8 KB buffer written.
 */
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for Fast Android Networking's ANRequest: one GET request, run through OkHttp on a
 * background thread. A download streams the body into dirPath/fileName; a bitmap request decodes
 * the body. Listeners are called on the main thread (or on the executor set on the builder); after
 * cancel nothing more is reported.
 */
public class ANRequest {
    private static final ExecutorService network = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Request request;
    private final OkHttpClient client;
    private final File file;
    private final Executor executor;
    private volatile boolean cancelled;
    private volatile Call call;
    private volatile DownloadProgressListener progressListener;
    private volatile DownloadListener downloadListener;
    private volatile BitmapRequestListener bitmapListener;

    private ANRequest(Request request, OkHttpClient client, File file, Executor executor) {
        this.request = request;
        this.client = client != null ? client : AndroidNetworking.getClient();
        this.file = file;
        this.executor = executor;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(DownloadListener listener) {
        downloadListener = listener;
        network.execute(this::runDownload);
    }

    public void getAsBitmap(BitmapRequestListener listener) {
        bitmapListener = listener;
        network.execute(this::runBitmap);
    }

    public void cancel(boolean forceCancel) {
        cancelled = true;
        Call c = call;
        if (c != null) c.cancel();
    }

    /**
     * Queued callbacks read the listener fields when they run, so clearing them here also silences
     * deliveries already posted.
     */
    public void destroy() {
        progressListener = null;
        downloadListener = null;
        bitmapListener = null;
    }

    private void runDownload() {
        try (Response response = execute()) {
            if (!response.isSuccessful()) {
                deliverError(new ANError("responseFromServerError", response.code(), response, null));
                return;
            }
            long total = response.body().contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            file.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final long downloaded = done;
                    deliver(() -> {
                        DownloadProgressListener l = progressListener;
                        if (l != null) l.onProgress(downloaded, total);
                    });
                }
            }
            deliver(() -> {
                DownloadListener l = downloadListener;
                if (l != null) l.onDownloadComplete();
            });
        }
        catch (IOException e) {
            deliverError(new ANError("connectionError", 0, null, e));
        }
    }

    private void runBitmap() {
        try (Response response = execute()) {
            if (!response.isSuccessful()) {
                deliverError(new ANError("responseFromServerError", response.code(), response, null));
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            if (bitmap == null) {
                deliverError(new ANError("parseError", response.code(), response, null));
                return;
            }
            deliver(() -> {
                BitmapRequestListener l = bitmapListener;
                if (l != null) l.onResponse(bitmap);
            });
        }
        catch (IOException e) {
            deliverError(new ANError("connectionError", 0, null, e));
        }
    }

    private Response execute() throws IOException {
        if (cancelled) throw new IOException("Canceled");
        call = client.newCall(request);
        return call.execute();
    }

    private void deliverError(ANError error) {
        deliver(() -> {
            DownloadListener d = downloadListener;
            if (d != null) d.onError(error);
            BitmapRequestListener b = bitmapListener;
            if (b != null) b.onError(error);
        });
    }

    private void deliver(Runnable r) {
        if (cancelled) return;
        Runnable checked = () -> {
            if (!cancelled) r.run();
        };
        if (executor != null) executor.execute(checked);
        else mainHandler.post(checked);
    }

    public static class GetRequestBuilder {
        private final String url;
        private Executor executor;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(new Request.Builder().url(url).build(), null, null, executor);
        }
    }

    public static class DownloadBuilder {
        private final File file;
        private final Request.Builder request = new Request.Builder();
        private final HttpUrl.Builder query;
        private OkHttpClient client;
        private Priority priority = Priority.MEDIUM;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.file = new File(dirPath, fileName);
            this.query = HttpUrl.get(url).newBuilder();
        }

        public DownloadBuilder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public DownloadBuilder doNotCacheResponse() {
            request.cacheControl(new CacheControl.Builder().noStore().build());
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadBuilder addQueryParameter(String key, String value) {
            query.addQueryParameter(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(request.url(query.build()).build(), client, file, null);
        }
    }
}
