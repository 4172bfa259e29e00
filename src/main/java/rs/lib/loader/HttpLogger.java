package rs.lib.loader;

import com.androidnetworking.interceptors.HttpLoggingInterceptor;

import rs.lib.DebugLog;

final class HttpLogger implements HttpLoggingInterceptor.Logger {
    public static final HttpLogger INSTANCE = new HttpLogger();

    private HttpLogger() {
    }

    @Override
    public final void log(String message) {
        // The message is passed as an argument, so it is not read as part of the format string.
        String format = String.format("OkHttpClient::request %s", message);
        DebugLog.logDebug(format);
    }
}
