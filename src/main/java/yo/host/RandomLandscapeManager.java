/*
 * Keeps a rotating landscape id: the current one, a downloaded next one waiting to be shown, and a
 * short history of earlier ids. start attaches the timer listener and fills in a default current
 * id; seeCurrent marks the current landscape as seen, queues a download when no next id is waiting
 * and fixes the switch time; onNextReady stores the downloaded id. Both of those then call
 * updateSwitch, which either switches at once or arms the timer. switchLandscape moves next into
 * current, records history, resets seen, picks the next switch time, flushes, fires changeSignal
 * and queues the next download. Setters call host.markDirty only after loadState sets loaded, and
 * host.flushIfDirty persists through the saveState JSON.
 */
package yo.host;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.SystemContext;
import rs.lib.util3.Logger;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.core.time.Timer;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;
import yo.host.settings.HostModel;
import yo.lib.model.server.LandscapeServer;

/**
 * Manages the current random landscape, its id and its switching.
 */
public final class RandomLandscapeManager {
    /**
     * Set true by seeCurrent and false by switchLandscape; a switch is only allowed while it is
     * true, so a landscape the user has not viewed is never replaced.
     */
    private boolean seen;
    /**
     * Capacity of history; switchLandscape drops the oldest entry once the list grows past it.
     */
    private final int historyLimit = 7;
    /**
     * Incremented by one on each switch and persisted as "counter".
     */
    private long counter;
    private RandomLandscapeSettings host;

    public final Signal<Event> changeSignal = new Signal<>();

    /**
     * Its delay is overwritten by scheduleSwitch before each start, so the constructor value only
     * matters until the first schedule.
     */
    private final Timer switchTimer = new Timer(86400000L, 1);

    /**
     * Switch period, one day by default (86,400,000 ms = 24 h); it is also the grid that
     * findNextSwitchLocalTime rounds to and the fallback download delay in getNextLoadDelayMs.
     */
    private long switchDelayMs = 86400000L;

    /**
     * Ordered oldest first; switchLandscape removes an id before appending it, so a switch never
     * leaves the same id twice.
     */
    private final ArrayList<String> history = new ArrayList<>(historyLimit);
    /**
     * Until start, null: the first current landscape is the landscape server's, known from then on.
     */
    private String currentId;
    /**
     * Local time when the next switch is due; it stays invalid until seeCurrent or loadState sets
     * it, and updateSwitch treats invalid as due now.
     */
    private long switchLocalTime = DateUtil.INVALID_TIME;
    /**
     * Set by loadState after the current and next ids are restored, so restoring those does not
     * mark the host dirty, while the fields restored after it do when they change.
     */
    private boolean loaded;

    /**
     * The landscape that is downloaded but not switched to yet.
     */
    private String nextId;

    /**
     * The next time the next random landscape download is scheduled
     */
    private long nextLoadTime;

    /**
     * Number of landscapes downloaded today.
     */
    private long todayDownloadCount;

    public RandomLandscapeManager(RandomLandscapeSettings host) {
        this.host = host;
    }

    public final ArrayList<String> getHistory() {
        return history;
    }

    public final String getCurrentId() {
        return currentId;
    }

    public final void setCurrentId(String value) {
        // Equal values return early so no write is flagged when nothing changed; the other setters
        // follow the same rule.
        if (Objects.equals(currentId, value)) return;
        currentId = value;
        if (loaded) host.markDirty();
    }

    public final long getCounter() {
        return counter;
    }

    public final void setCounter(long value) {
        if (counter == value) return;
        counter = value;
        if (loaded) host.markDirty();
    }

    /**
     * True if the current landscape was seen by the user.
     */
    public final boolean isSeen() {
        return seen;
    }

    private void setSeen(boolean value) {
        if (seen == value) return;
        seen = value;
        if (loaded) host.markDirty();
    }

    /**
     * Id of the downloaded next landscape, or null.
     */
    public final String getNextId() {
        return nextId;
    }

    /**
     * @param id if null the nextId is set to be null.
     */
    public final void setNextId(String id) {
        if (Objects.equals(nextId, id)) return;
        nextId = id;
        if (loaded) host.markDirty();
    }

    private void setSwitchLocalTime(long time) {
        if (switchLocalTime == time) return;
        if (DateUtil.dayNumber(switchLocalTime) != DateUtil.dayNumber(time)) {
            //new day starts so we reset daily download counter
            setTodayDownloadCount(0);
        }
        switchLocalTime = time;
        if (loaded) host.markDirty();
    }

    private void setTodayDownloadCount(long count) {
        if (todayDownloadCount == count) return;
        todayDownloadCount = count;
        if (loaded) host.markDirty();
    }

    public final void start() {
        if (DebugFlags.development && yo.host.settings.BuildDefaults.defaultStore != HostModel.Store.HUAWEI) {
            // in debug mode we use one minute switch delay...
            switchDelayMs = 60000L;
        }

        switchTimer.getEventDispatcher().add(tickListener);
        // The default id must match the value saveState compares against, so that a current
        // landscape left at the default is not written out.
        if (currentId == null) currentId = LandscapeServer.resolvePhotoLandscapeUrl("2469");

        // With no downloaded next landscape there is nothing to switch to; seeCurrent later queues
        // the download.
        if (nextId == null) {
            return;
        }

        updateSwitch();
    }

    /**
     * Called when new landscape data is loaded and ready to be instantiated
     */
    public final void onNextReady(String landscapeId) {
        Logger.debug("random-landscape onNextReady(), landscapeId=" + landscapeId);
        setNextId(landscapeId);
        // Counts every ready call; the count goes back to 0 in setSwitchLocalTime when the switch
        // time moves to another day.
        setTodayDownloadCount(todayDownloadCount + 1);

        // In release builds a third or later download on the same day is reported to Crashlytics
        // as a non-fatal; the landscape is still accepted.
        if (!DebugFlags.development && todayDownloadCount > 2) {
            Crashlytics.setLong("todayLandscapeDownloadCount", todayDownloadCount);
            Crashlytics.logException(new IllegalStateException("Too many landscape downloads today"));
        }

        host.flushIfDirty();
        updateSwitch();
    }

    private final EventListener<Event> tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            onTickSwitch(event);
        }

        // Runs when the timer expires. The next download delay is drawn uniformly from [0, max),
        // where max is 2 h in release and switchDelayMs / 12 in development (60,000 / 12 = 5,000
        // ms with the one-minute delay). nextLoadTime is set before switchLandscape because the
        // download scheduled inside it reads that value.
        public void onTickSwitch(Event event) {
            Logger.debug("random-landscape onTickSwitch()");
            if (getNextId() == null) {
                Logger.debug("random-landscape nextId is null, skipped");
                return;
            }

            long maxNextLoadDelayMs = DebugFlags.development ? switchDelayMs / 12 : 7200000L;
            long nextLoadDelayMs = (long) (Math.random() * maxNextLoadDelayMs);
            Logger.debug("random-landscape.onTickSwitch(), " + "nextLoadDelayMs=" + nextLoadDelayMs);

            nextLoadTime = DateUtil.currentTime() + nextLoadDelayMs;
            switchLandscape();
        }
    };

    /**
     * Requires a seen current landscape and a waiting next id. An invalid or past switch time
     * switches immediately; otherwise the timer is armed for the remaining time, e.g. switch at
     * 10:00 and now 09:30 gives delta 1,800,000 ms.
     */
    private void updateSwitch() {
        Logger.debug("random-landscape updateSwitch(), switchLocalTime=" + DateUtil.toDateString(switchLocalTime) + ", currentSeen=" + seen + ", nextId=" + nextId);

        if (!seen) {
            return;
        }

        if (nextId == null) {
            return;
        }

        if (DateUtil.isInvalid(switchLocalTime)) {
            Logger.debug("random-landscape.updateLandscape() before switchLandscape(), because switchLocalTime is NaN");
            switchLandscape();
            return;
        }
        long now = DateUtil.currentLocalTime();

        long delta = switchLocalTime - now;
        if (delta <= 0) {
            Logger.debug("random-landscape.updateLandscape() before switchLandscape(), because delta is negative, delta=" + delta);
            switchLandscape();
            return;
        }

        // A delta over one day is cut to exactly one day and reported, so the timer never waits
        // longer than a full period.
        if (delta > 86400000L) {
            Crashlytics.logException(new IllegalStateException("delta is longer than 24 hours, rescheduled"));
            delta = 86400000L;
        }
        scheduleSwitch(delta);
    }

    private void scheduleSwitch(long delay) {
        if (!seen) throw new IllegalStateException("current is not seen yet");
        Logger.debug("random-landscape scheduleSwitch(), delay.sec=" + (delay / 1000f));
        Logger.debug("random-landscape");
        // Cancel and start after setDelay restart the countdown from now with the new delay, even
        // if the timer was already running.
        switchTimer.setDelay(delay);
        switchTimer.cancel();
        switchTimer.start();
    }

    /**
     * Must run on the main thread. The request is enqueued as unique work with REPLACE, so a
     * pending download under that name is replaced rather than joined by a second one; development
     * builds retry with a linear 10-second backoff.
     */
    public final void scheduleNextDownloadWorker(long initialDelay) {
        SystemContext.getInstance().requireMainThread();
        Logger.debug("random-landscape scheduleNextDownloadWorker(), initialDelay.sec=" + (initialDelay / 1000f));
        Logger.debug("random-landscape");
        OneTimeWorkRequest.Builder b = DownloadRandomLandscapeWorker.Companion.buildRandomLandscapeWorkRequest();
        if (DebugFlags.development) {
            b.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS);
        }
        b.setInitialDelay(initialDelay, TimeUnit.MILLISECONDS);
        OneTimeWorkRequest request = b.build();
        WorkManager workManager = WorkManager.getInstance(SystemContext.getInstance().getContext());
        workManager.enqueueUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Marks the current landscape as seen by the user.
     *
     * @return landscape id that is currently visible
     */
    public final String seeCurrent() {
        // A download is queued only when no next id is waiting. The first call for a landscape
        // marks it seen and, if no switch time exists yet, sets one on the next grid boundary.
        // Returns the current id after any switch that updateSwitch performs.
        SystemContext.getInstance().requireMainThread();
        Logger.debug("random-landscape.seeCurrent(), currentId=" + currentId + ", wasSeen=" + seen + ", DebugFlags.development=" + DebugFlags.development);
        if (nextId == null) {
            long nextLoadDelayMs = getNextLoadDelayMs();
            Logger.debug("random-landscape.seeCurrent() before scheduleNextDownloadWorker() because nextId is null, nextLoadDelaySec=" + (nextLoadDelayMs / 1000f));
            scheduleNextDownloadWorker(nextLoadDelayMs);
        }
        if (!seen) {
            setSeen(true);
            if (DateUtil.isInvalid(switchLocalTime)) {
                setSwitchLocalTime(findNextSwitchLocalTime());
            }
        }

        host.flushIfDirty();
        updateSwitch();
        return currentId;
    }

    /**
     * Gives 0 when nextLoadTime is invalid or already past, the remaining time when it is within a
     * day, and switchDelayMs with a Crashlytics report when it is further than a day ahead.
     */
    private long getNextLoadDelayMs() {
        if (DateUtil.isInvalid(nextLoadTime)) {
            // if it is invalid make it now
            return 0;
        }

        long now = DateUtil.currentTime();
        long delayMs = nextLoadTime - now;
        if (delayMs < 0) {
            return 0;
        }
        if (delayMs > 86400000L) {
            Crashlytics.setLong("delayMs", delayMs);
            Crashlytics.logException(new IllegalStateException("delay exceeds a day, replaced with regular delay"));
            return switchDelayMs;
        }
        return delayMs;
    }

    public final boolean isSwitchOverdue() {
        long now = DateUtil.currentLocalTime();
        long delta = switchLocalTime - now;
        return delta < 0;
    }

    /**
     * Integer division rounds now + delay down to a multiple of the delay, giving a time strictly
     * after now and at most one delay ahead. With a one-day delay and now = 129,600,000 (1.5
     * days), (129,600,000 + 86,400,000) / 86,400,000 = 2, so the result is 172,800,000.
     */
    private long findNextSwitchLocalTime() {
        long now = DateUtil.currentLocalTime();

        // add delay time to now, then make this time multiple of the delay time
        long result = (now + switchDelayMs) / switchDelayMs * switchDelayMs;
        Logger.debug("findNextSwitchLocalTime(), result=" + DateUtil.toDateString(result) + ", myLandscapeSwitchDelayMs=" + switchDelayMs);
        return result;
    }

    /**
     * Main thread only; throws unless the current landscape is seen and a next id exists. The
     * history entry is written before the next id is checked.
     */
    public final void switchLandscape() {
        SystemContext.getInstance().requireMainThread();
        Logger.debug("random-landscape switchLandscape() selecting " + nextId + ", old=" + currentId);
        Logger.debug("random-landscape");
        if (!seen) throw new IllegalStateException("current is not seen yet");
        // Removing before adding moves an id already in history to the newest end.
        history.remove(currentId);
        history.add(currentId);
        // Only one id is added per switch, so removing a single oldest entry keeps the list at the
        // limit of 7.
        if (history.size() > historyLimit) {
            history.remove(0);
        }
        if (nextId == null) {
            throw new IllegalStateException("nextId is null unexpectedly");
        }
        setCurrentId(nextId);
        setCounter(counter + 1);
        setSeen(false);

        setNextId(null);

        // A switch can come from updateSwitch while the timer is still armed; stopping it prevents
        // a second tick from switching again.
        if (switchTimer.isRunning()) {
            switchTimer.stop();
        }
        // The new switch time is one period ahead on the grid, and moving to another day resets
        // the daily download count.
        setSwitchLocalTime(findNextSwitchLocalTime());

        // State is flushed before changeSignal fires, so listeners run after the new current id is
        // persisted.
        host.flushIfDirty();

        changeSignal.dispatch(null);

        // After a timer tick this uses the random delay set in onTickSwitch; otherwise it uses
        // whatever nextLoadTime holds, with 0 when it is invalid or past.
        long nextLoadDelayMs = getNextLoadDelayMs();
        scheduleNextDownloadWorker(nextLoadDelayMs);
    }

    /**
     * The "current" node is removed when the current id equals the default, and "next" is removed
     * when no next id exists, so stale nodes from an earlier save do not remain. The switch time
     * is stored as a formatted date string.
     */
    public final void saveState(JSONObject parent) throws JSONException {
        if (!Objects.equals(currentId, LandscapeServer.resolvePhotoLandscapeUrl("2469"))) {
            JSONObject node = JsonUtil.getOrCreateObject(parent, "current", true);
            if (node == null) throw new IllegalStateException("node is null");
            JsonUtil.putString(node, "id", currentId);
            JsonUtil.putBoolean(node, "seen", seen);
        } else {
            JsonUtil.remove(parent, "current");
        }

        if (nextId != null) {
            JSONObject node = JsonUtil.getOrCreateObject(parent, "next", true);
            if (node == null) throw new IllegalStateException("node is null");
            JsonUtil.putString(node, "id", nextId);
        } else {
            JsonUtil.remove(parent, "next");
        }
        JsonUtil.putLong(parent, "counter", counter);
        JsonUtil.putString(parent, "switchLocalTime", DateUtil.formatDate(switchLocalTime));

        JsonUtil.putLong(parent, "todayLandscapeDownloadCount", todayDownloadCount);

        writeHistory(parent);
    }

    public final void loadState(JSONObject parent) throws JSONException {
        JSONObject node = JsonUtil.getObject(parent, "current");
        if (node != null) {
            String id = JsonUtil.getAttribute(node, "id");
            if (id == null) throw new IllegalStateException("current id is null");
            setCurrentId(id);
            setSeen(JsonUtil.getBoolean(node, "seen"));
        }

        // Cleared first so a saved state without a "next" node leaves no next id from before.
        setNextId(null);
        node = JsonUtil.getObject(parent, "next");
        if (node != null) {
            setNextId(JsonUtil.getAttribute(node, "id"));
        }

        // From here on, changed values mark the host dirty.
        loaded = true;

        setCounter(JsonUtil.getLong(parent, "counter", 0));

        long time = DateUtil.parseDateAlt(JsonUtil.getAttribute(parent, "switchLocalTime"));
        setSwitchLocalTime(time);
        setTodayDownloadCount(JsonUtil.getLong(parent, "todayLandscapeDownloadCount", 0));

        readHistory(parent);
    }

    /**
     * Replaces any existing "history" with an array of {"id": ...} objects in oldest-first order.
     */
    private void writeHistory(JSONObject parent) throws JSONException {
        JsonUtil.remove(parent, "history");
        JSONArray array = new JSONArray();
        parent.put("history", array);
        for (String id : history) {
            JSONObject item = new JSONObject();
            item.put("id", id);
            array.put(item);
        }
    }

    /**
     * Clears history first, leaves it empty when the array is missing, and skips items or ids that
     * are null.
     */
    public final void readHistory(JSONObject parent) throws JSONException {
        history.clear();
        JSONArray array = JsonUtil.getArray(parent, "history");
        if (array == null) return;
        int n = array.length();
        for (int i = 0; i < n; i++) {
            JSONObject item = array.getJSONObject(i);
            if (item == null) continue;
            String id = JsonUtil.getAttribute(item, "id");
            if (id == null) continue;
            history.add(id);
        }
        for (String id : history) {
            Logger.debug(id);
        }
    }

}
