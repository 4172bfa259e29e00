/*
 * Records each download start, publishes it on the history signal, and guards against one URL
 * being fetched too often. Each call strips the no_cache parameter, dispatches the event, and
 * drops queued events older than a minute. For a non-manual request it then counts queued matches
 * of its URL before appending the event. When more than maxRequestsPerMinute match, it throws with
 * the URL, the caller's stack and the log buffer instead of queuing. A shared instance is reached
 * through getMonitor.
 */
package rs.lib.loader;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.DebugLog;
import rs.lib.signal.Signal;
import rs.lib.event.Event;
import rs.lib.util.PathUtil;
import rs.lib.util.Utils;

public final class DownloadsMonitor {
    private Signal<DownloadEvent> history;
    /**
     * Events of about the last minute, oldest first: new events go on the end and pruning removes
     * only from the head.
     */
    private final ArrayList<DownloadEvent> queue;
    public static final Companion companion;
    private static int maxRequestsPerMinute;
    private static final DownloadsMonitor instance;

    public DownloadsMonitor() {
        this.history = new Signal();
        this.queue = new ArrayList();
    }

    public final Signal<DownloadEvent> getHistory() {
        return this.history;
    }

    public final void notifyStart(String inUrl, Exception stack, String tag, boolean manual) {
        Intrinsics.checkParameterIsNotNull(inUrl, "inUrl");
        // stack is kept as the event's error, and its trace is printed in the rate-limit
        // exception.
        Intrinsics.checkParameterIsNotNull(stack, "stack");
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        DebugLog.logDebug("DownloadsMonitor.notifyStart(), url=" + inUrl + ", manual=" + manual);
        // URLs that differ only in no_cache count as the same URL.
        String url = PathUtil.removeParameter(inUrl, "no_cache");
        Intrinsics.checkExpressionValueIsNotNull(url, "PathUtil.stripNoCache(url)");
        DownloadsMonitor.DownloadEvent event = new DownloadsMonitor.DownloadEvent(url);
        Date date = new Date();
        event.setDate(date);
        event.setManual(manual);
        event.setTag(tag);
        event.setError(stack);
        // Listeners get every event, including one the rate check below then rejects.
        this.history.dispatch(event);
        // i counts removed events and caps the loop at 1000, which the assert below reports.
        int i = 0;

        DownloadsMonitor.DownloadEvent e;
        // Drop events older than one minute from the head of the queue
        while(i < 1000 && this.queue.size() != 0) {
            Object first = this.queue.get(0);
            Intrinsics.checkExpressionValueIsNotNull(first, "myEventQueue.get(0)");
            e = (DownloadsMonitor.DownloadEvent)first;
            long now = date.getTime();
            Date eventDate = e.getDate();
            if (eventDate == null) {
                Intrinsics.throwNpe();
            }

            // Example: an event from 59 s ago has age 59000 and ends the pruning; one from 61 s
            // ago is removed. Events behind a kept one are not examined.
            long age = now - eventDate.getTime();
            // Events dated in the future (age below 0) are dropped along with expired ones, so a
            // clock change resets the window.
            if (age <= 60000L && age >= 0L) {
                break;
            }

            this.queue.remove(0);
            ++i;
        }

        if (i == 1000) {
            DebugLog.reportAssert("Too many iterations", "");
        }

        if (!manual) {
            int size = this.queue.size();
            i = 0;
            outer:
            while(true) {
                // count restarts after each manual event, so only matches after the last manual
                // event in the queue count.
                int count = 0;
                // The scan covers the whole queue; after a manual event it resumes past that
                // event.
                for (; i < size; ++i) {
                    Object item = this.queue.get(i);
                    Intrinsics.checkExpressionValueIsNotNull(item, "myEventQueue.get(i)");
                    e = (DownloadsMonitor.DownloadEvent)item;
                    if (e.isManual()) {
                        ++i;
                        continue outer;
                    }

                    if (Utils.areEqual(e.getUrl(), event.getUrl())) {
                        ++count;
                    }
                }

                // The new event is not yet queued, so with the limit at 10 and no manual event
                // between, the twelfth non-manual request for one URL within a minute throws: 11
                // queued matches exceed 10, and that event is not appended.
                if (count > maxRequestsPerMinute) {
                    throw (RuntimeException)((Throwable)(new IllegalStateException("more than " + maxRequestsPerMinute + " requests per minute" + "\n" + "uri=" + event.getUrl() + "\nlast stack...\n" + Utils.stackTraceToString((Throwable)event.getError()) + "\nlog...\n" + DebugLog.logBuffer)));
                }

                break;
            }
        }

        this.queue.add(event);
    }

    public static final DownloadsMonitor getMonitor() {
        return companion.getInstance();
    }

    static {
        maxRequestsPerMinute = 10;
        companion = new Companion((DefaultConstructorMarker)null);
        maxRequestsPerMinute = 10;
        instance = new DownloadsMonitor();
    }

    public static final class Companion {
        public final DownloadsMonitor getInstance() {
            return DownloadsMonitor.instance;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * A "download" event carrying the stripped URL, start date, manual flag, caller stack and tag.
     */
    public static final class DownloadEvent extends Event {
        private final String url;
        private Date date;
        private boolean manual;
        private Exception error;
        private String tag;

        public DownloadEvent(String url) {
            super("download");
            Intrinsics.checkParameterIsNotNull(url, "url");
            this.url = url;
        }

        public final String getUrl() {
            return this.url;
        }

        public final Date getDate() {
            return this.date;
        }

        public final void setDate(Date date) {
            this.date = date;
        }

        public final void setManual(boolean manual) {
            this.manual = manual;
        }

        public final boolean isManual() {
            return this.manual;
        }

        public final void setError(Exception error) {
            this.error = error;
        }

        public final Exception getError() {
            return this.error;
        }

        public final void setTag(String tag) {
            this.tag = tag;
        }

        public final String getTag() {
            return this.tag;
        }
    }
}
