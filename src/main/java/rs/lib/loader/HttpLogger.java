package rs.lib.loader;

import com.androidnetworking.interceptors.HttpLoggingInterceptor;

import rs.lib.DebugLog;

final class HttpLogger implements HttpLoggingInterceptor.Logger {
    public static final HttpLogger INSTANCE = new HttpLogger();

    private HttpLogger() {
    }

    @Override
    public final void log(String message) {
        // The message is put into the format string with no arguments, so a '%' in it can make
        // String.format throw.
        String format = String.format("OkHttpClient::request " + message, new Object[0]);
        DebugLog.logDebug(format);
    }
}
