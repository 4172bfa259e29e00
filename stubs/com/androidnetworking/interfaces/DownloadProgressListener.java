/*
 * Gets the running byte total after each buffer written.
 */
package com.androidnetworking.interfaces;

/**
 * Stand-in for Fast Android Networking's DownloadProgressListener, called on the main thread;
 * totalBytes is -1 when the server sends no length.
 */
public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
