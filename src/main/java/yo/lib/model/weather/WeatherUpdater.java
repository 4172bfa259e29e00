package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.core.deferred.Controller;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.core.time.Timer;
import rs.lib.loader.InternetAccessLock;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.lib.model.location.Location;
import yo.lib.model.weather.cache.WeatherCacheRecord;

public class WeatherUpdater {
	/**
	 * Retry waits in seconds, indexed by retry count and clamped to the last entry. LAN intervals
	 * are used for unknown-host errors and server intervals for other errors.
	 */
	private static int[] LAN_RETRY_INTERVALS = {1, 1, 5, 10, 20, 60, 300};
	private static int[] DEFAULT_SERVER_RETRY_INTERVALS = {5, 10, 60, 300, 900, 1800};
	public static int[] LONG_CURRENT_RETRY_INTERVALS = {300, 600, 900, 1800};
	public static int[] LONG_FORECAST_RETRY_INTERVALS = {600, 1200, 2400};

	private static int ERROR_SOURCE_NO = -1;
	private static int ERROR_SOURCE_UNKNOWN = 0;
	private static int ERROR_SOURCE_LAN = 1;
	private static int ERROR_SOURCE_NO_CONNECTION = 2;

	private static int INFINITE_LOOP_CHECK_COUNT = 50;
	private static int INFINITE_LOOP_CHECK_SECONDS = 5;

	private long myInifiniteLoopCheckStart;
	
    boolean myIsDisposed;
    public String name;
    private Timer myTimer;
    private WeatherRequest myRequest;
    private WeatherLoadTask myWeatherLoadTask;
    private EventListener tick = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (DebugLog.debugLogEnabled) {
                WeatherUpdater.this.appendLog("WeatherUpdater.tick(), name=" + WeatherUpdater.this.name);
            }
            SystemContext.getInstance().taskRunner.checkThread();
            validate();
        }
    };
    private EventListener onWeatherTaskFinish = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            SystemContext.getInstance().taskRunner.checkThread();
            if (DebugLog.debugLogEnabled) {
                WeatherUpdater.this.appendLog("WeatherUpdater.onWeatherTaskFinish(), name=" + WeatherUpdater.this.name + ", request...\n" + WeatherUpdater.this.myRequest);
            }
            WeatherLoadTask task = (WeatherLoadTask)((AsyncTask2)e).getTargetTask();
            task.onFinishSignal.remove(this);
            WeatherUpdater.this.myWeatherLoadTask = null;
            // A cancelled task counts as neither success nor failure. Retry state is left alone
            // and the updater just re-evaluates.
            if (task.isCancelled()) {
                if (DebugLog.debugLogEnabled) {
                    WeatherUpdater.this.appendLog("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()");
                }
                WeatherUpdater.this.validate();
                return;
            }
            String errorId = null;
            LibException error = task.getError();
            if (error != null) {
                errorId = error.getErrorId();
                WeatherUpdater.this.appendLog("errorId=" + errorId);
            }
            int errorSource = WeatherUpdater.this.findErrorSource(errorId);
            // A clean finish resets the retry count. A no-connection error also resets it while
            // connectivity is being tracked, because the broadcast receiver will call validate()
            // again when the network returns.
            if (errorSource == WeatherUpdater.ERROR_SOURCE_NO || (errorSource == WeatherUpdater.ERROR_SOURCE_NO_CONNECTION && WeatherUpdater.this.myIsConnectionDetectionSupported)) {
                WeatherUpdater.this.myRetryCount = 0;
            } else {
                // Counting restarts whenever the kind of error changes, so back-off for one source
                // does not carry over to another.
                if (WeatherUpdater.this.myLastErrorSource != errorSource) {
                    WeatherUpdater.this.myRetryCount = 0;
                }
                WeatherUpdater.this.myRetryCount = WeatherUpdater.this.myRetryCount + 1;
            }
            WeatherUpdater.this.myLastErrorSource = errorSource;
            // A no-connection result does not reschedule here. The next attempt waits for a
            // connectivity broadcast, the screen turning on, or an internet-lock change.
            if (errorSource != WeatherUpdater.ERROR_SOURCE_NO_CONNECTION) {
                if (DebugLog.debugLogEnabled && errorSource != WeatherUpdater.ERROR_SOURCE_NO) {
                    WeatherUpdater.this.appendLog("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource);
                }
                WeatherUpdater.this.validate();
            }
        }
    };
    private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.SCREEN_ON")) {
                if (DebugLog.debugLogEnabled) {
                    WeatherUpdater.this.appendLog("WeatherUpdater, onScreenOn()");
                }
                WeatherUpdater.this.validate();
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                WeatherUpdater.this.onConnectivityAction(context);
            }
        }
    };
    private EventListener onInternetAccessLockChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            WeatherUpdater.this.appendLog("WeatherUpdater.onInternetAccessLockChange()");
            WeatherUpdater.this.validate();
        }
    };
    public boolean background = false;
    private long debugInitTime = 0;
    private long debugRequestsCount = 0;
    private String debugSevereLog = "";
    private boolean myIsEnabled = false;
    private Controller myThreadController;
    private boolean myIsConnected = false;
	private Location myLocation;
	private int myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
	private String myInfiniteLoopLog = "";
	private int myLastErrorSource = ERROR_SOURCE_NO;
	private int myRetryCount = 0;
	private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
	private boolean myIsConnectionDetectionSupported = true;

    public WeatherUpdater(Location location) {
		this.myThreadController = location.getThreadController();
        this.debugInitTime = System.currentTimeMillis();
		this.myLocation = location;
    }

    /**
     * Marks the updater disposed immediately but tears it down on the task runner, so teardown is
     * ordered after already-queued setEnabled/setRequest work. Queued setEnabled calls check
     * myIsDisposed and do nothing.
     */
    public void dispose() {
        this.myThreadController.checkThread();
        this.myIsDisposed = true;
        SystemContext.getInstance().taskRunner.post(new Function0<Unit>() {
 			@Override
 			public Unit invoke() {
                WeatherUpdater.this.setMainEnabled(false);
                if (WeatherUpdater.this.myWeatherLoadTask != null) {
                    WeatherUpdater.this.myWeatherLoadTask.onFinishSignal.remove(WeatherUpdater.this.onWeatherTaskFinish);
                    WeatherUpdater.this.myWeatherLoadTask = null;
                }
                return null;
            }
        });
        if (DebugLog.debugLogEnabled) {
            appendLog("WeatherUpdater.dispose(), name=" + this.name);
        }
    }

    /**
     * Applied on the next frame of the task runner. All state changes go through that runner, so
     * the listeners and timer are touched from one thread.
     */
    public void setEnabled(final boolean isEnabled) {
        SystemContext.getInstance().taskRunner.postNextFrame(new Function0<Unit>() {
			@Override
			public Unit invoke() {
                if (!WeatherUpdater.this.myIsDisposed) {
                    WeatherUpdater.this.setMainEnabled(isEnabled);
                }
                return null;
            }
        });
    }

    /**
     * Idempotent: a repeated call with the same value does nothing, so the receiver is never
     * registered or unregistered twice. Disabling assumes an earlier enable created myTimer.
     */
    void setMainEnabled(boolean isEnabled) {
        SystemContext.getInstance().taskRunner.checkThread();
        if (DebugLog.debugLogEnabled) {
            appendLog("WeatherUpdater.validate(), run(), b=" + isEnabled + ", name=" + this.name);
        }
        Context context = SystemContext.getInstance().getContext();
        if (this.myIsEnabled != isEnabled) {
            this.myIsEnabled = isEnabled;
            if (!this.myIsEnabled) {
                this.myTimer.stop();
                this.myTimer.getEventDispatcher().remove(this.tick);
                context.unregisterReceiver(this.myBroadcastReceived);
                InternetAccessLock.instance.removeListener(this.onInternetAccessLockChange);
                return;
            }
            if (this.myTimer == null) {
                // The timer is created once, on first enable, and reused across enable/disable
                // cycles. Its 1000 ms value is replaced by setDelay before each start.
                this.myTimer = new Timer(1000);
                this.myTimer.setName("WeatherUpdater/" + this.name);
            }
            this.myTimer.getEventDispatcher().add(this.tick);
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.intent.action.SCREEN_ON");
            context.registerReceiver(this.myBroadcastReceived, filter);
            // Without connection detection the updater assumes it is always connected.
            this.myIsConnected = SystemContext.getInstance().isNetworkConnected();
            if (!this.myIsConnectionDetectionSupported) {
                this.myIsConnected = true;
            }
            InternetAccessLock.instance.addListener(this.onInternetAccessLockChange);
            validate();
        }
    }

    private void validate() {
    	SystemContext.getInstance().taskRunner.checkThread();
    	if (DebugLog.debugLogEnabled) {
    		appendLog("validate(), request...\n" + this.myRequest);
    	}

    	// check for endless loop
    	long ms = System.currentTimeMillis();
    	// Clock going backwards (negative elapsed time) also opens a new window, so a clock change
    	// cannot leave the counter stuck mid-window.
    	long passed = ms - this.myInifiniteLoopCheckStart;
    	// Loop guard: more than 50 validate() calls inside one 5-second window throws instead of
    	// letting the updater spin. A window older than 5000 ms resets the budget to 50.
    	if (passed > INFINITE_LOOP_CHECK_SECONDS * 1000 || passed < 0) {
    		if (DebugLog.debugLogEnabled) {
    			appendLog("myInifiniteLoopCheckStart reset, name=" + this.name);
    		}
    		this.myInifiniteLoopCheckStart = ms;
    		this.myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
        	this.myInfiniteLoopLog = "";
    	} else {
    		this.myInfiniteLoopCounter--;
    		if (DebugLog.debugLogEnabled) {
    			appendLog("c=" + this.myInfiniteLoopCounter + ", myInifiniteLoopCheckStart=" + DateUtil.toDateString(this.myInifiniteLoopCheckStart) + ", ms=" + ms);
    		}
    		// Diagnostic state is stored on the crash reporter before throwing so it is attached
    		// to the resulting crash.
    		if (this.myInfiniteLoopCounter == 0) {
    			Crashlytics.setString("name", name);
    			Crashlytics.setString("myRequest", "" + myRequest);
    			Crashlytics.setString("myInifiniteLoopCheckStart", DateUtil.toDateString(this.myInifiniteLoopCheckStart));
    			Crashlytics.setLong("ms", ms);
    			
    			String loopLog = myInfiniteLoopLog;

    			// Keeps the tail of the log, the most recent entries, so the crash report shows
    			// what led into the loop. The "[cut]" prefix marks that earlier lines were
    			// dropped.
    			final int maxLength = 1018;
    			if (loopLog.length() > maxLength) {
    				int start = Math.max(0, loopLog.length() - maxLength);
    				loopLog = "[cut]" + loopLog.substring(start, start + maxLength);
    			}
    			Crashlytics.setString("loopLog", loopLog);
    			throw new RuntimeException("Infinite loop");
    		}
    	}

    	
        if (DebugLog.debugLogEnabled) {
            appendLog("WeatherUpdater.validate(), name=" + this.name + ", running=" + this.myIsEnabled + ", name=" + this.name + ", myWeatherLoadTask=" + this.myWeatherLoadTask);
        }
        if (!this.myIsEnabled) {
        	if (DebugLog.debugLogEnabled) {
        		appendLog("skip a");
        	}
        	return;
        }

        // While internet access is locked nothing is scheduled. The lock-change listener calls
        // validate() when it is released.
        if (InternetAccessLock.isLocked()) {
            return;
        }
        if (this.myRequest == null) {
        	if (DebugLog.debugLogEnabled) {
        		appendLog("skip c");
        	}
            return;
        }
        // The timer is stopped before any path that could start it again or send a request. This
        // ensures at most one pending tick.
        this.myTimer.stop();
        // Only one load may be in flight. Its finish listener calls validate() again.
        if (this.myWeatherLoadTask != null) {
        	if (DebugLog.debugLogEnabled) {
        		appendLog("skip d");
        	}
            return;
        }

        String locationId = this.myRequest.getLocationId();
        String requestId = this.myRequest.getRequestId();
        String providerId = this.myRequest.getProviderId();
        // If another component already runs a load for the same location, request and provider,
        // this updater attaches to it instead of starting a duplicate.
        WeatherLoadTask task = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId);
        if (task != null) {
            if (task.isFinished()) {
                throw new IllegalStateException("Task is already finished");
            }
            this.myWeatherLoadTask = task;
            this.myWeatherLoadTask.onFinishSignal.add(this.onWeatherTaskFinish);
        	if (DebugLog.debugLogEnabled) {
        		appendLog("skip e");
        	}
            return;
        }
        WeatherManager.geti().getCache().asyncRequestRecord(this.myRequest, new OnCacheRecordReady());
    }

    private class OnCacheRecordReady implements WeatherCacheRecord.Callback {
        @Override
        public void run(WeatherCacheRecord record) {
        	// Check added to the cache callback: it can arrive after the location is gone.
        	if (myLocation == null) {
        		return;
        	}
            if (DebugLog.debugLogEnabled) {
                appendLog("WeatherUpdater.OnCacheRecordReady()");
            }
            // In background mode the main geo-location uses the best transient record from the
            // location manager instead of this request's own cache record.
            if (myLocation.isMainGeoLocation() && background) {
                myLocation.getLocationManager().findBestTransientWeatherRecord(true, myRequest.getRequestId(), new OnBestWeatherRecordReady());
                return;
            }
            validateStep2(record);
        }
    }

    private class OnBestWeatherRecordReady implements WeatherCacheRecord.Callback {
        @Override
        public void run(WeatherCacheRecord bestWeatherRecord) {
        	// The updater may have been disabled while the lookup was pending, so a late callback
        	// must not schedule or send anything.
        	if (!myIsEnabled) {
        		return;
        	}
            if (bestWeatherRecord == null) {
                appendLog("WeatherUpdater, best-record is null");
                sendRequest();
                return;
            }
            long gmtNow = DateUtil.currentTime();
            if (DebugLog.debugLogEnabled) {
                appendLog("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + bestWeatherRecord);
            }
            long downloadGmt = bestWeatherRecord.getDownloadTimeAsDate();
            long nextDownloadGmt = downloadGmt + (bestWeatherRecord.getNextDownloadIntervalSec() * 1000L);
            boolean isBestWeatherRecordUpdated = bestWeatherRecord.isUpdated();
            if (DebugLog.debugLogEnabled) {
            	DebugLog.logDebug("updated=" + isBestWeatherRecordUpdated + ", downloadDelay=" + myRequest.downloadDelay);
            }
            // A non-zero downloadDelay can keep a stale record counted as updated until
            // downloadGmt + downloadDelay. For example, with downloadDelay 600000 and a download 4
            // minutes ago, the record waits 6 more minutes.
            if (!isBestWeatherRecordUpdated && myRequest.downloadDelay != 0L && !DateUtil.isInvalid(downloadGmt)) {
            	nextDownloadGmt = downloadGmt + myRequest.downloadDelay;
            	if (gmtNow < nextDownloadGmt) {
                	isBestWeatherRecordUpdated = true;
                	DebugLog.logDebug("WeatherUpdater, updated is true because of downloadDelay");
    			}
            }
            // An updated best record defers the next check until its next-download time instead of
            // issuing a request.
            if (isBestWeatherRecordUpdated) {
                if (downloadGmt == 0) {
                    throw new IllegalStateException("downloadGmt is NaN");
                }
                long delay = nextDownloadGmt - gmtNow;
                if (DebugLog.debugLogEnabled) {
                    appendLog("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + (delay / 1000) + " sec, bestWeatherRecord.locationId=" + bestWeatherRecord.getLocationId());
                }
                // A negative delay is reported and replaced by 5 minutes.
                if (delay < 0) {
						Crashlytics.setLong("delay", delay);
						Crashlytics.setString("gmtNow", DateUtil.toDateString(gmtNow));
						Crashlytics.setString("downloadGmt", DateUtil.toDateString(downloadGmt));
						Crashlytics.setString("nextDownloadGmt", DateUtil.toDateString(nextDownloadGmt));
						Crashlytics.setLong("bestWeatherRecord.getExpireAgeSec()", (long) bestWeatherRecord.getExpireAgeSec());
						Crashlytics.logException(new IllegalStateException("WeatherUpdater, delay < 0"));
						delay = 300 * 1000;
                }
                myTimer.setDelay(delay);
                myTimer.start();
                return;
            }
            validateStep2(bestWeatherRecord);
        }
    }

	private void validateStep2(WeatherCacheRecord bestWeatherRecord) {
        String locationId = this.myRequest.getLocationId();
        String requestId = this.myRequest.getRequestId();
        this.myRequest.getProviderId();
        long gmtNow = DateUtil.currentTime();
        if (DebugLog.debugLogEnabled) {
            appendLog("record.getDownloadTime()=" + bestWeatherRecord.getDownloadTime());
        }
        this.myRequest.ignoreLocalCache = false;
        long nextDownloadGmt = 0;
        long downloadGmt = 0;
        if (bestWeatherRecord.getDownloadTime() == null && bestWeatherRecord.getError() != null) {
        	Crashlytics.setString("error", bestWeatherRecord.getError().toString());
        	throw new IllegalStateException("record.downloadTime is null, but error is not");
        }
        Crashlytics.setString("record.getDownloadTime()", bestWeatherRecord.getDownloadTime());
        Crashlytics.setString("error", "" + bestWeatherRecord.getError());
        if (bestWeatherRecord.getDownloadTime() != null) {
            long httpCacheAgeSec = bestWeatherRecord.getNextDownloadIntervalSec();
            String cacheProviderId = bestWeatherRecord.getProviderId();
            String cacheStationId = bestWeatherRecord.getStationId();
            // A cached record from a different provider or station cannot satisfy this request.
            // The cache is bypassed and a fresh download is made immediately.
            if (!Utils.areEqual(cacheProviderId, this.myRequest.resolveServerProviderId()) || !Utils.areEqual(cacheStationId, this.myRequest.getStationId())) {
                if (DebugLog.debugLogEnabled) {
                    appendLog("before sendRequest(), cacheProviderId=" + cacheProviderId + ", myRequest.providerId=" + this.myRequest.getProviderId() + ", cacheStationId=" + cacheStationId + ", myRequest.stationId=" + this.myRequest.getStationId());
                }
                this.myRequest.ignoreLocalCache = true;
                sendRequest();
                return;
            }

			// download time type should be GMT
			downloadGmt = bestWeatherRecord.getDownloadTimeAsDate();
			// A missing download time is treated as "just now", so the retry or cache interval is
			// counted from the current moment.
			if (downloadGmt == 0) {
				downloadGmt = DateUtil.currentTime();
				appendLog("WeatherUpdater.getNextDownloadGmt(), downloadTime missing");
			}

			LibException error = bestWeatherRecord.getError();
			if (error != null) {
			    appendLog("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error);
			    int errorSource = findErrorSource(error.getErrorId());
			    // Retry state is also reset here, because a cached error can differ from the last
			    // one seen in onWeatherTaskFinish.
			    if (this.myLastErrorSource != errorSource) {
			        this.myRetryCount = 0;
			        this.myLastErrorSource = errorSource;
			    }
			    int[] retryIntervals = this.myServerRetryIntervals;
			    if (errorSource == ERROR_SOURCE_LAN) {
			        retryIntervals = LAN_RETRY_INTERVALS;
			    }
			    int intervalSec;
			    if (this.myRetryCount == 0) {
			        intervalSec = retryIntervals[0];
			    } else {
			        // Index is myRetryCount-1, clamped to the last entry. For example, with LAN
			        // intervals {1,1,5,10,20,60,300}, retry 3 waits 5 s and retry 9 stays at 300
			        // s. A count of 0 uses the first entry.
			        intervalSec = retryIntervals[this.myRetryCount - 1 <= retryIntervals.length - 1 ? this.myRetryCount - 1 : retryIntervals.length - 1];
			    }
			    appendLog("WeatherUpdater, RETRY. myRetryCount=" + this.myRetryCount + ", intervalSec=" + intervalSec+ ", name=" + this.name + ", lastTime=" + downloadGmt);
			    nextDownloadGmt = downloadGmt + (intervalSec * 1000L);
			} else if (downloadGmt > gmtNow) {
			    appendLog("before sendRequest(), downloadTime.getTime() > gmtNow.getTime(), downloadTime=" + DateUtil.toDateString(downloadGmt) + ", gmtNow=" + DateUtil.toDateString(gmtNow) + ", record.downloadTime=" + bestWeatherRecord.getDownloadTime() + ", locationId=" + locationId + ", requestId=" + requestId);
			    this.myRequest.ignoreLocalCache = true;
			    sendRequest();
			    return;
			} else {
			    nextDownloadGmt = downloadGmt + (httpCacheAgeSec * 1000L);
			}
		}
        // nextDownloadGmt stays 0 only when the record has no download time, meaning nothing was
        // ever downloaded, so a request goes out at once.
        if (nextDownloadGmt == 0) {
            if (DebugLog.debugLogEnabled) {
                appendLog("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()");
            }
            sendRequest();
        } else {
            long delay = nextDownloadGmt - gmtNow;
            if (DebugLog.debugLogEnabled) {
                appendLog("WeatherUpdater.validate(), name=" + this.name + ", delay=" + ((delay / 1000) / 60) + " min, delay=" + delay + ", nextDownloadGmt=" + DateUtil.toDateString(nextDownloadGmt) + ", gmt=" + DateUtil.formatDate(DateUtil.currentTime()) + ", downloadTime=" + DateUtil.toDateString(downloadGmt) + ", downloadTimeText=" + bestWeatherRecord.getDownloadTime() + ", httpCacheAgeSec=0");
            }
            // An overdue record forces a network load that skips the local cache, because the
            // cached copy is already stale.
            if (delay <= 0) {
            	appendLog("delay <= 0, sendRequest(), delay=" + delay);
                if (DebugLog.debugLogEnabled) {
                    appendLog("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay);
                }
                this.myRequest.ignoreLocalCache = true;
                sendRequest();
            } else {
                this.myTimer.setDelay(delay);
                this.myTimer.start();
            }
        }
    }

    /**
     * The new task is recorded and listened to before start(). This ensures a task that finishes
     * synchronously still reaches onWeatherTaskFinish.
     */
    private void sendRequest() {
    	SystemContext.getInstance().taskRunner.checkThread();
        if (DebugLog.debugLogEnabled) {
            appendLog("WeatherUpdater.sendRequest(), name=" + this.name + ", request...\n" + this.myRequest + ", retryCount=" + myRetryCount);
        }
        this.debugRequestsCount++;
        this.myRequest.background = this.background;
        this.myRequest.clientItem = myLocation.clientItem;
        WeatherLoadTask task = new WeatherLoadTask(this.myRequest);
        task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
        myWeatherLoadTask = task;
        this.myWeatherLoadTask.onFinishSignal.add(this.onWeatherTaskFinish);
        try {
            this.myWeatherLoadTask.start();
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, requestCount=" + this.debugRequestsCount + ", lifeTime=" + ((((double)System.currentTimeMillis() - (double)this.debugInitTime) / 1000.0d) / 3600.0d) + " hours\ncaused by " + Utils.stackTraceToString(e));
        }
    }

    /**
     * Maps a load error id to a retry category: null means success, an unknown host counts as a
     * LAN fault, "noConnection" as no connection, and anything else as unknown (server intervals).
     */
    private int findErrorSource(String errorId) {
        if (errorId == null) {
            return ERROR_SOURCE_NO;
        }
        if (Utils.areEqual(errorId, "java.net.UnknownHostException")) {
            return ERROR_SOURCE_LAN;
        }
        if (Utils.areEqual(errorId, "noConnection")) {
            return ERROR_SOURCE_NO_CONNECTION;
        }
        return ERROR_SOURCE_UNKNOWN;
    }

    /**
     * Switching to a different location, provider or station resets the retry count and opens a
     * fresh loop-guard window, so a burst of validate() calls for the new target is not blamed on
     * the old one. A same-target update only replaces the request object.
     */
    public void setRequest(final WeatherRequest request) {
        SystemContext.getInstance().taskRunner.postNextFrame(new Function0<Unit>() {
 			@Override
 			public Unit invoke() {
                if (myRequest == null || !Utils.areEqual(myRequest.getLocationId(), request.getLocationId()) || !Utils.areEqual(myRequest.getProviderId(), request.getProviderId()) || !Utils.areEqual(myRequest.getStationId(), request.getStationId())) {
                	myRetryCount = 0;
            		myInifiniteLoopCheckStart = System.currentTimeMillis();
            		myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
                	if (DebugLog.debugLogEnabled) {
                		DebugLog.logDebug("setRequest(), myInifiniteLoopCheckStart=" + DateUtil.toDateString(myInifiniteLoopCheckStart) + ", myInfiniteLoopCounter=" + myInfiniteLoopCounter);
                	}
                }
                myRequest = request;
                if (DebugLog.debugLogEnabled) {
                    appendLog("WeatherUpdater.setRequest(), main thread, locationId=" + request.getLocationId());
                }
                validate();
                return null;
           }
        });
    }

    public void setServerRetryIntervals(int[] intervals) {
    	SystemContext.getInstance().taskRunner.checkThread();
		this.myServerRetryIntervals = intervals;
	}

	private void onConnectivityAction(Context context) {
        // Without connection detection every connectivity broadcast resets the back-off and
        // retries immediately.
        if (!this.myIsConnectionDetectionSupported) {
            this.myRetryCount = 0;
            if (DebugLog.debugLogEnabled) {
                appendLog("WeatherUpdater.onConnectivityAction(), not supported");
            }
            validate();
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A missing active network counts as disconnected.
        boolean connected = activeNetwork != null && activeNetwork.isConnected();
        // Only a real change in connectivity triggers work. Repeated broadcasts with the same
        // state are ignored.
        if (this.myIsConnected != connected) {
            if (DebugLog.debugLogEnabled) {
                appendLog("WeatherUpdater.onConnectivityAction(), connected=" + connected + ", name=" + this.name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + (activeNetwork != null ? activeNetwork.getExtraInfo() : null));
            }
            this.myIsConnected = connected;
            if (connected) {
                this.myRetryCount = 0;
            }
            appendLog("WeatherUpdater.onConnectivityAction(), end");
            validate();
        }
    }

	/**
	 * Turning detection off pins the state to connected, matching setMainEnabled.
	 */
	public void setConnectionDetectionSupported(boolean has) {
    	SystemContext.getInstance().taskRunner.checkThread();
		if (this.myIsConnectionDetectionSupported == has) return;
		this.myIsConnectionDetectionSupported = has;
		if (has) {
			this.myIsConnected = SystemContext.getInstance().isNetworkConnected();
		}
		else {
			this.myIsConnected = true;
		}
	}

	/**
	 * Every log line is also kept in myInfiniteLoopLog, which is cleared when a new loop-guard
	 * window starts in validate(). That text becomes the crash payload if the guard fires.
	 */
	private void appendLog(String s) {
		DebugLog.logDebug(s);
		StringBuffer buffer = new StringBuffer();
		long ms = DateUtil.currentLocalTime();
		buffer.append(DateUtil.formatClock(ms)).append(".").append(ms % 1000).append(" ").append(s).append("\n");
		this.myInfiniteLoopLog = this.myInfiniteLoopLog + buffer;
	}
}
