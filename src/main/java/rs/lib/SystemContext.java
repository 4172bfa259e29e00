/*
 * Process-wide singleton holding the application context, a main-thread Handler and
 * HandlerDispatcher, analytics and the clock format. initialize must run once before getInstance,
 * and creating the instance also runs DeviceConfig.init. Loading of the native "rslib" library is
 * attempted when the class loads, and a failure is recorded instead of thrown.
 */
package rs.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.signal.Signal;
import rs.lib.thread.HandlerDispatcher;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeText;
import rs.lib.core.deferred.ControllerRegistry;

public class SystemContext {
	private static SystemContext instance;

    public static boolean nativeLoadFailed;
    private TimeFormat defaultClock;
    private TimeFormat clock;
    public Signal pendingQueue;
    private Context appContext;
	public FirebaseAnalytics firebaseAnalytics;
    public static String packageName;
    private Handler mainHandler;
    public HandlerDispatcher taskRunner;

    static {
        // A missing library sets nativeLoadFailed, so callers must check it before using native
        // code.
        try {
            System.loadLibrary("rslib");
        } catch (UnsatisfiedLinkError e) {
            nativeLoadFailed = true;
        }
    }

	public static void initialize(Context context) {
        // A repeated call is logged as severe and ignored, so the first context stays in use.
        if (instance != null) {
            DebugLog.logSevere("RsSystemContext() called for the second time");
            return;
        }
        instance = new SystemContext(context);
	}

	private SystemContext(Context context) {
        // The queue is created before the null check, but a null context still throws, and no
        // instance is stored.
        this.pendingQueue = new Signal();
        if (context == null) {
            throw new RuntimeException("context is null");
        } else {
            this.appContext = context;
            this.mainHandler = new Handler(context.getMainLooper());
            this.taskRunner = new HandlerDispatcher(this.mainHandler);
            // Registers the dispatcher with the calling thread, so construction is expected to run
            // on the thread of the context's main looper.
            ControllerRegistry.register(this.taskRunner, Thread.currentThread());
            // Runs before initialize assigns instance, so isInitialized is still false during
            // DeviceConfig.init, and its debug logs skip Crashlytics.
            DeviceConfig.init(context);
        }
    }

    public void setClock(TimeFormat clock) {
        this.clock = clock;
        // Dispatches with no payload, so listeners only learn that the clock changed and must read
        // getClock themselves.
        pendingQueue.dispatch(null);
    }

    public TimeFormat getClock() {
        if (clock != null) {
            return clock;
        }

        // When no explicit clock is set, a default from TimeText is built once from the
        // application context and reused after that.
        if (defaultClock == null) {
            defaultClock = TimeText.getTimeFormat(appContext);
        }
        return defaultClock;
    }

    /**
     * Throws instead of returning null, so any call before initialize fails at once.
     */
    public static SystemContext getInstance() {
		if (instance == null) throw new RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()");
		return instance;
	}

    public Handler getMainHandler() {
        return mainHandler;
    }

    /** Shortcut */
    public AssetManager getAssets() {
		return appContext.getAssets();
	}

    public Context getContext() {
        return appContext;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) SystemContext.getInstance().getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isInitialized() {
		return instance != null;
	}

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Compares against the thread of the main looper handler that the dispatcher was built on.
     */
    public boolean isOnMainThread() {
        return taskRunner.isCurrentThread();
    }

    /**
     * Throws IllegalThreadStateException when called off that thread, so it works as a guard at
     * the start of main-thread-only methods.
     */
    public void requireMainThread() {
        if (!taskRunner.isCurrentThread()) throw new IllegalThreadStateException();
    }
}
