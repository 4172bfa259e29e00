/*
 * Delivers each set value only to observers that were already subscribed when it was set, and at
 * most once each. Every caller observer is wrapped; setValue marks every known key pending before
 * LiveData dispatches to the wrappers, and a wrapper forwards only while its key is pending, then
 * clears it.
 */
package yo.host.ui.landscape.livedata;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Each observer gets a value at most once per setValue call, and only values set after it subscribed.
 */
public class OneShotLiveData<T> extends MutableLiveData<T> {

    /**
     * Pending flags, keyed by the caller observer's toString, not by the observer itself.
     */
    private Map<String, Boolean> pendingSubscribers = new HashMap<>();

    /**
     * Maps each caller observer to its wrapper, so removal can find what LiveData actually holds.
     */
    private Map<Observer<? super T>, Observer<? super T>> wrappers = new HashMap<>();

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        hasActiveObservers();
        // A new observer starts not pending, so the current value LiveData replays on activation
        // is dropped.
        pendingSubscribers.put(observer.toString(), false);
        Observer<T> wrapper = value -> this.dispatchIfPending(observer, value);
        wrappers.put(observer, wrapper);
        super.observe(owner, wrapper);
    }

    @Override
    public void removeObserver(@NonNull Observer<? super T> observer) {
        Observer<? super T> wrapper = wrappers.remove(observer);
        if (wrapper == null) {
            // LiveData may pass the wrapper itself here, for example when the owner is destroyed,
            // so the entry holding that wrapper as its value is dropped instead.
            wrappers.values().remove(observer);
        }
        super.removeObserver(wrapper != null ? wrapper : observer);
    }

    private void dispatchIfPending(Observer observer, Object value) {
        String key = observer.toString();
        // The containsKey check keeps an unknown key from unboxing null.
        boolean dispatchThis = pendingSubscribers.containsKey(key) && pendingSubscribers.get(key);
        if (dispatchThis) {
            // Cleared before forwarding, so one setValue reaches each key once.
            pendingSubscribers.put(key, false);
            observer.onChanged(value);
        }
    }

    @Override
    public void setValue(T value) {
        Set<String> keySet = pendingSubscribers.keySet();
        // Every known observer is marked pending before the value is handed to super.setValue.
        for (String key : keySet) {
            pendingSubscribers.put(key, true);
        }
        super.setValue(value);
    }
}
