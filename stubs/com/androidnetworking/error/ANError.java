/*
 * Connection failures carry code 0 and no response; the other kinds keep the response and its
 * status.
 */
package com.androidnetworking.error;

import okhttp3.Response;

/**
 * Stand-in for Fast Android Networking's ANError: why a request failed. errorDetail is
 * "connectionError" when the server could not be reached, "responseFromServerError" for an HTTP
 * error status (errorCode holds it) and "parseError" for a body that could not be read.
 */
public class ANError extends Exception {
    private final String errorDetail;
    private final int errorCode;
    private final Response response;

    public ANError(String errorDetail, int errorCode, Response response, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.response = response;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Response getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "ANError{errorDetail=" + errorDetail + ", errorCode=" + errorCode + "}";
    }
}
