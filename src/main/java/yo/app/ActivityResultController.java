/*
 * Keeps one Signal per request code, created the first time a listener is added for that code,
 * plus onResult for the callback code. onActivityResult picks the signal by code and dispatches an
 * ActivityResultEvent. dispose clears every listener.
 */
package yo.app;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;

/**
 * Starts activities for a result from a fragment and hands the result back: to the listener
 * registered for its request code, or, for activities started with a callback, to onResult.
 * The owner passes its onActivityResult calls on to onActivityResult.
 */
public class ActivityResultController {
	public final Signal<ActivityResultEvent> onResult = new Signal<>();

	private final int callbackRequestCode;
	private final HashMap<Integer, Signal<ActivityResultEvent>> listeners = new HashMap<>();

	public ActivityResultController() {
		// 17 is the default callback code. Listeners added with addListener for that same code are
		// never called, because onActivityResult sends the code to onResult.
		this(17);
	}

	/**
	 * @param callbackRequestCode the request code of activities started with a callback
	 */
	public ActivityResultController(int callbackRequestCode) {
		this.callbackRequestCode = callbackRequestCode;
	}

	/**
	 * Several listeners may share a code; each one gets every result for that code until dispose.
	 */
	public void addListener(int requestCode, EventListener<ActivityResultEvent> listener) {
		Signal<ActivityResultEvent> signal = listeners.get(requestCode);
		if (signal == null) {
			signal = new Signal<>();
			listeners.put(requestCode, signal);
		}
		signal.add(listener);
	}

	public void startActivityForResult(int requestCode, Fragment fragment, Intent intent) {
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * The result goes to onResult; listeners usually add themselves once just before.
	 */
	public void startActivityWithCallback(Fragment fragment, Intent intent) {
		fragment.startActivityForResult(intent, callbackRequestCode);
	}

	/**
	 * Returns true when the result was handed on. foreground is passed to the listeners as args[0].
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data, boolean foreground) {
		Signal<ActivityResultEvent> signal = requestCode == callbackRequestCode ? onResult : listeners.get(requestCode);
		// Unknown codes return false, so the owner can handle them itself.
		if (signal == null) return false;
		signal.dispatch(new ActivityResultEvent(requestCode, resultCode, data, new Object[]{foreground}));
		return true;
	}

	public void dispose() {
		onResult.clear();
		for (Signal<ActivityResultEvent> signal : listeners.values()) {
			signal.clear();
		}
		listeners.clear();
	}

	public static class ActivityResultEvent extends Event {
		public final int requestCode;
		public final int resultCode;
		public final boolean success;
		public final Intent data;
		public final Object[] args;

		public ActivityResultEvent(int requestCode, int resultCode, Intent data, Object[] args) {
			super("activityResult");
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			// This is true only for RESULT_OK; cancelled and custom result codes read as false.
			this.success = resultCode == Activity.RESULT_OK;
			this.data = data;
			this.args = args;
		}
	}
}
