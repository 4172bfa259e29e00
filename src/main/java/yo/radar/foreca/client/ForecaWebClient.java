/*
 * Talks to the Foreca radar service through ForecaApi and holds one bearer token shared by all
 * callers. getTile and getCapabilities first make sure a token exists through authenticate and
 * read that token once into a local. They then send the request synchronously on the calling
 * thread, and on HTTP 401 they pass that same token to reauthenticate. authenticate and
 * reauthenticate are synchronized on the client, so at most one authorization request runs at a
 * time and the token changes only under that lock. Each request that returns a response also logs
 * an analytics download event.
 */
package yo.radar.foreca.client;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.ResponseBody;

import rs.lib.SystemContext;
import rs.lib.loader.HttpLoader;
import rs.lib.time.DateUtil;
import rs.lib.util3.CrashReporter;

import yo.lib.utils.IoUtils;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ForecaToken;
import yo.radar.log.YoLog;
import yo.radar.tile.RadarSettings;
import yo.skyeraser.log.StreamUtils;

public class ForecaWebClient {

    public static final SimpleDateFormat TIME_FORMAT;

    private final ForecaApi api;
    private Context context;
    private ForecaToken token;
    private boolean authenticated = false;
    private boolean throttleEnabled = false;
    private AtomicInteger requestCount = new AtomicInteger();


    static {
        // ISO 8601 time in UTC
        TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Retrofit runs on the shared HTTP client with a Gson converter, which parses JSON bodies into
     * CapabilitiesData and ForecaToken.
     */
    public ForecaWebClient() {
        api = new Retrofit.Builder()
                .baseUrl(RadarSettings.getInstance().getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(HttpLoader.getSharedClient())
                .build()
                .create(ForecaApi.class);

        // The context is used only to open the bundled capabilities asset.
        context = SystemContext.getInstance().getContext();
    }

    public CapabilitiesData getCapabilities() {
        // Authentication runs only when no token is held at all, so an expired token is still sent
        // and is replaced only after the server answers 401.
        if (token == null && !authenticate()) {
            return null;
        }

        if (authenticated) {
            // serve the bundled capabilities instead of requesting them
            return loadCapabilitiesAsset();
        }

        // The token is read once because another thread's reauthenticate may swap or clear the
        // field mid-call, and this exact instance must go to reauthenticate for its identity
        // check.
        ForecaToken tk = token;
        if (tk == null) {
            return null;
        }

        Call<CapabilitiesData> c = api.fetchCapabilities(tk.getAuthorization());

        YoLog.debug("YoRadar::ForecaWebClient", "getCapabilities: %s", c.request().url());

        try {
            Response<CapabilitiesData> resp = c.execute();

            logDownloadEvent("caps");

            if (resp == null) {
                YoLog.warning("YoRadar::ForecaWebClient", "getCapabilities: resp null");
                return null;
            }

            YoLog.debug("YoRadar::ForecaWebClient", "getCapabilities: resp code=%d", resp.code());
            if (resp.isSuccessful()) {
                return resp.body();
            } else if (resp.code() == 401) {
                // On 401 the token is dropped and a new one fetched, but this call still returns
                // null and only later calls use the new token.
                reauthenticate(tk);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private CapabilitiesData loadCapabilitiesAsset() {
        CapabilitiesData capabilitiesData = null;
        InputStream raw = null;

        try {
            // Parsed with Gson into the same CapabilitiesData type the network call returns; any
            // IOException yields null.
            raw = context.getAssets().open("radar/capabilities_response.json");

            byte[] bytes = StreamUtils.readStreamToString(raw);
            String content = new String(bytes);

            Gson gson = new Gson();

            capabilitiesData = gson.fromJson(content, CapabilitiesData.class);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(raw);
        }

        return capabilitiesData;
    }

    public byte[] getTile(int tileX, int tileY, int zoom, int id, long time) {
        if (token == null && !authenticate()) {
            return null;
        }

        ForecaToken tk = token;
        if (tk == null) {
            return null;
        }

        // The time path segment is the formatted period start with a trailing Z.
        String t = DateUtil.formatDate(time) + "Z";
        Call<ResponseBody> c = api.fetchTile(zoom, tileX, tileY, t, id, tk.getAuthorization());

        YoLog.debug("YoRadar::ForecaWebClient", "getTile: %s", c.request().url());

        if (throttleEnabled) {
            int i = requestCount.incrementAndGet();

            if (i % 2 == 0) {
                return null;
            }
        }

        try {
            Response<ResponseBody> resp = c.execute();

            logDownloadEvent("tile");

            String desc = String.format("x=%d, y=%d, z=%d, id=%d %s", tileX, tileY, zoom, id, t);
            if (resp == null) {
                YoLog.warning("YoRadar::ForecaWebClient", "requestTile: %s resp null", desc);
                return null;
            }

            if (resp.isSuccessful()) {
                // bytes() reads the whole streamed body into memory.
                return resp.body().bytes();
            }

            YoLog.debug("YoRadar::ForecaWebClient", "requestTile: resp code=%d for %s", resp.code(), desc);

            // A 400 yields an empty array rather than null; ForecaTileRequest treats both as
            // failure.
            if (resp.code() == 400) {
                return handleTileError(c.request(), resp);
            }

            if (resp.code() == 401) {
                // As in getCapabilities, a 401 refreshes the token but this tile request is not
                // retried and returns null.
                reauthenticate(tk);
            }

            YoLog.debug("YoRadar::ForecaWebClient", "requestTile: error=%s", resp.errorBody().string());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always returns an empty array; the error body is read only to log and report the date-format
     * case.
     */
    private byte[] handleTileError(Request req, Response<ResponseBody> resp) throws IOException {
        if (resp.code() == 400) {
            // only date format errors are reported
            ResponseBody body = resp.errorBody();

            if (body != null) {
                byte[] data = body.bytes();

                if (data != null) {
                    // A null from bytesToString skips the check instead of throwing.
                    String errText = bytesToString(data);

                    if (errText != null && errText.contains("Invalid date format")) {
                        YoLog.warning("YoRadar::ForecaWebClient", "handleTileErrorResponse: url=%s, %s", req.url(), errText);
                        CrashReporter.Companion.logException(new IOException(errText));
                    }
                }
            }
        }

        return new byte[0];
    }

    private static String bytesToString(byte[] data) {
        try {
            // UTF-8 is always supported, so the catch is reached only through unexpected runtime
            // errors.
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops the token the server rejected, unless another thread has already replaced it, and
     * fetches a new one.
     */
    private synchronized void reauthenticate(ForecaToken rejected) {
        if (token == rejected) token = null;
        authenticate();
    }

    synchronized public boolean authenticate() {
        // Because this method is synchronized, a thread that waited while another refreshed the
        // token finds it valid here and returns without a second request.
        if (token != null && isTokenValid()) {
            // no need to authenticate every time, skip it
            return true;
        }

        // The old token is cleared first, so if authorization fails no token is held and getTile
        // and getCapabilities will try again on their next call.
        token = null;

        String user = RadarSettings.getInstance().getUser();
        String pass = RadarSettings.getInstance().getPassword();
        Call<ForecaToken> c = api.authorize(user, pass);

        try {
            Request req = c.request();
            HttpUrl url = req.url();
            // Only scheme, host and path are logged; the query string, which carries the user and
            // password, is left out.
            StringBuilder sb = new StringBuilder();

            sb.append(url.scheme());
            sb.append("://");
            sb.append(url.host());
            for (int i = 0; i < url.pathSize(); i++) {
                sb.append("/");
                sb.append(url.pathSegments().get(i));
            }

            YoLog.debug("YoRadar::ForecaWebClient", "authenticate: %s", sb.toString());
            Response<ForecaToken> resp = c.execute();

            logDownloadEvent("auth");

            if (resp == null) {
                YoLog.warning("YoRadar::ForecaWebClient", "authenticate: resp null");
                return false;
            }

            YoLog.debug("YoRadar::ForecaWebClient", "authenticate: resp code=%d", resp.code());

            if (resp.isSuccessful()) {
                ForecaToken t = resp.body();
                // Stamped with the local receive time; isTokenValid measures token age from this
                // point.
                t.timestamp = System.currentTimeMillis();
                // Stored as the complete Authorization header value that the other calls pass
                // straight to ForecaApi.
                t.setAuthorization("Bearer " + t.getAccessToken());
                token = t;
                return true;
            }

            YoLog.warning("YoRadar::ForecaWebClient", "authenticate: error");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean isTokenValid() {
        // Age is compared in whole seconds with expiresIn: a token received 3600 s ago with
        // expiresIn 3600 gives 3600 < 3600, false, so it counts as expired.
        long tokenAgeSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - token.timestamp);
        return tokenAgeSec < token.expiresIn;
    }

    /**
     * Logs a radar_foreca event with action=download.
     */
    private void logDownloadEvent(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "download");
        SystemContext.getInstance().firebaseAnalytics.logEvent("radar_foreca", bundle);
    }
}
