package rs.lib.loader;

import rs.lib.DebugLog;

final class HttpLogger implements com.a.f.a_2.b_2 {
    public static final HttpLogger INSTANCE = new HttpLogger();

    private HttpLogger() {
    }

    @Override
    public final void a(String message) {
        // The message is put into the format string with no arguments, so a '%' in it can make
        // String.format throw.
        String format = String.format("OkHttpClient::request " + message, new Object[0]);
        DebugLog.logDebug(format);
    }
}
