/*
 * The library's HEADERS and BODY levels are absent here, so nothing beyond the request line and
 * status is ever logged.
 */
package com.androidnetworking.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for Fast Android Networking's HttpLoggingInterceptor, an OkHttp interceptor: at NONE it
 * passes requests through, at BASIC it logs each request line and response status.
 */
public class HttpLoggingInterceptor implements Interceptor {
    public enum Level {
        NONE,
        BASIC
    }

    public interface Logger {
        void log(String message);
    }

    private final Logger logger;
    private volatile Level level = Level.NONE;

    public HttpLoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    public HttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) return chain.proceed(request);
        logger.log("--> " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        logger.log("<-- " + response.code() + " " + request.url());
        return response;
    }
}
