/*
 * Fetches the landscape showcase from the landscape server's /api/showcase endpoint through a
 * Retrofit service built once in the constructor on the shared HTTP client. Both request methods
 * follow the same sequence: log the URL, answer from a bundled mock when the mock flag is set,
 * return null while the internet lock is held or no network is reported, then execute the call
 * synchronously on the caller's thread. requestShowcaseVersion returns only the parsed object;
 * requestShowcase also keeps the raw JSON text. Malformed JSON, I/O errors and security exceptions
 * are caught and turned into a null result.
 */
package yo.lib.model.landscape.api;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rs.lib.DebugLog;
import rs.lib.loader.HttpLoader;
import rs.lib.loader.InternetAccessLock;
import rs.lib.util3.CrashReporter;
import rs.lib.SystemContext;
import rs.lib.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.server.YoServer;

public class ShowcaseWebClient {
    public static final String LOG_TAG = "ShowcaseWebClient";
    private final ShowcaseWebService myShowcaseWebService;
    /**
     * When true, both request methods skip the lock, connectivity and network steps and answer
     * from the showcase/showcase.json asset.
     */
    private boolean myTestIsUsingMock = false;
    /**
     * Taken from SystemContext when the client is created; in this class it is used only to open
     * the mock asset.
     */
    private Context myContext = SystemContext.getInstance().getContext();

    public ShowcaseWebClient() {
		// The base URL ends in "/api/", so the relative "showcase" paths of ShowcaseWebService
		// resolve to the landscape server's /api/showcase; the Gson converter serves the typed
		// calls.
		ShowcaseWebService service = new Retrofit.Builder()
						.baseUrl(YoServer.geti().getLandscapeServerUrl() + "/api/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(HttpLoader.getSharedClient())
				.build().create(ShowcaseWebService.class);
		myShowcaseWebService = service;
    }

    /**
     * Sends version_only=true and returns the parsed ServerShowcaseInfo, or null when locked,
     * offline, the response is missing or not 2xx, the body is not valid JSON, or an I/O or
     * security exception occurs; in mock mode it returns the full mock showcase instead.
     */
    public ServerShowcaseInfo requestShowcaseVersion() {
        Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase(true);
        DebugLog.logDebugFormatted("ShowcaseWebClient", "requestShowcaseVersion: %s", call.request().url());
        if (myTestIsUsingMock) {
            return buildMockShowcase().getShowcase();
        }
        if (InternetAccessLock.isLocked()) {
            DebugLog.logDebugTagged("ShowcaseWebClient", "requestShowcaseVersion: InternetAccessLock");
            return null;
        }
		boolean isConnected = SystemContext.getInstance().isNetworkConnected();
        if (!isConnected) {
            DebugLog.logDebugTagged("ShowcaseWebClient", "requestShowcaseVersion: NOT connected");
            return null;
        }

        try {
            // Blocks the calling thread until the response arrives; converting the body with Gson
            // happens inside execute(), so a malformed body surfaces here as an exception.
            Response<ServerShowcaseInfo> response = call.execute();
            if (response == null) {
                DebugLog.logDebugTagged("ShowcaseWebClient", "requestShowcaseVersion: resp null");
                return null;
            }
            DebugLog.logDebugFormatted("ShowcaseWebClient", "requestShowcaseVersion: resp code=%d", response.code());
            // A non-2xx code skips this return and falls through to the final null.
            if (response.isSuccessful()) {
                return response.body();
            }
        } catch (JsonSyntaxException e) {
            DebugLog.logDebugTagged("ShowcaseWebClient", "requestShowcaseVersion: NON-json response body");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            DebugLog.logCrash(e);
        }
        return null;
    }

    /**
     * Returns the body text together with its parsed form so callers can keep the exact JSON; the
     * null cases are the same as in requestShowcaseVersion.
     */
    public ShowcaseResponseWrapper requestShowcase() {
        Call<ResponseBody> call = myShowcaseWebService.getShowcase();
		DebugLog.logDebugFormatted("ShowcaseWebClient", "requestShowcase: %s", call.request().url());
        if (myTestIsUsingMock) {
            return buildMockShowcase();
        }
        if (InternetAccessLock.isLocked()) {
            DebugLog.logDebugTagged("ShowcaseWebClient", "requestShowcase: InternetAccessLock");
            return null;
        }
		boolean isConnected = SystemContext.getInstance().isNetworkConnected();
        if (!isConnected) {
            DebugLog.logDebugTagged("ShowcaseWebClient", "requestShowcase: NOT connected");
            return null;
        }

        try {
            Response<ResponseBody> response = call.execute();
            if (response == null) {
                DebugLog.logDebugTagged("ShowcaseWebClient", "requestShowcase: resp null");
                return null;
            }
            DebugLog.logDebugFormatted("ShowcaseWebClient", "requestShowcase: resp code=%d", response.code());
            if (response.isSuccessful()) {
                // The whole body is read into memory and decoded explicitly as UTF-8 before Gson
                // parses it.
                byte[] responseBytes = response.body().bytes();
                String showcaseString = new String(responseBytes, "utf-8");
                Gson gson = new Gson();
                ServerShowcaseInfo showcase = gson.fromJson(showcaseString, ServerShowcaseInfo.class);
                Utils.assertNotNull(showcase, "Showcase null");
                // Gson yields null for an empty body; the raw string is attached as a crash-report
                // key, and the IOException thrown here is caught by the handler below, so the
                // caller still receives null.
                if (showcase == null) {
                    CrashReporter.Companion.setStringKey("showcaseString", showcaseString);
                    CrashReporter.Companion.logException(new IllegalStateException("Showcase null"));
                    throw new IOException("Showcase null");
                }
                return new ShowcaseResponseWrapper(showcaseString, showcase);
            }
        } catch (JsonSyntaxException e) {
            DebugLog.logDebugTagged("ShowcaseWebClient", "requestShowcase: NON-json response body");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            DebugLog.logCrash(e);
        }

        return null;
    }

    /**
     * Reads the asset fully, decodes it with the platform default charset and parses it with Gson;
     * an I/O failure while opening or reading the asset yields null.
     */
    private ShowcaseResponseWrapper buildMockShowcase() {
        try {
            AssetManager am = myContext.getAssets();
            InputStream is = am.open("showcase/showcase.json");
			byte[] json = IOUtils.toByteArray(is);
			String showcaseString = new String(json);
            Gson gson = new Gson();

            ServerShowcaseInfo showcase = gson.fromJson(showcaseString, ServerShowcaseInfo.class);
            return new ShowcaseResponseWrapper(showcaseString, showcase);
        } catch (IOException ioe) {
        }
        return null;
    }

}
