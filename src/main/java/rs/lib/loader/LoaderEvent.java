/*
 * An Event subtype that carries either an error or a progress and total pair, chosen by which
 * constructor is used; fields left unset stay null or 0.
 */
package rs.lib.loader;

import rs.lib.LibException;
import rs.lib.event.Event;

/**
 * What an HttpLoader reports: "onLoaderStart", "onLoaderProgress" (bytes loaded and total, -1 when
 * unknown), "onLoaderComplete" and "onLoaderIOError" (with the error).
 */
public class LoaderEvent extends Event {
    /**
     * Null unless the event was built with the error constructor.
     */
    private LibException error;
    private int progress;
    private int total;

    public LoaderEvent(String type) {
        super(type);
    }

    public LoaderEvent(String type, LibException error) {
        super(type);
        this.error = error;
    }

    /**
     * Progress and total are stored as given; nothing checks that progress stays within total.
     */
    public LoaderEvent(String type, int progress, int total) {
        super(type);
        this.progress = progress;
        this.total = total;
    }

    public LibException getError() {
        return error;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }
}
