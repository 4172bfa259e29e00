/*
 * Adapts AppCore to a TV fragment: permission requests go to the TvFragment, the HUD is an
 * AppTabletScreenController, and lifecycle progress is published through three signals. onCreate
 * initializes the core and fires onHostReady, and startPreloading attaches the view and marks
 * preloading. onLoaded then, on the task runner, clears preloading and fires onPreloadFinished
 * followed by onContentReady, unless the host is disposing.
 */
package yo.tv;

import android.view.ViewGroup;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.signal.Signal;
import yo.activity.ActivityInput;
import yo.app.AppCore;
import yo.app.PermissionResultCallback;
import yo.app.ShotController;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.host.YoHost;
import yo.host.ui.StoreHelper;
import yo.tv.tablet.AppTabletScreenController;

public class TvAppHost extends AppCore {
	public final Signal<Event> onHostReady = new Signal<>();
	public final Signal<Event> onPreloadFinished = new Signal<>();
	public final Signal<Event> onContentReady = new Signal<>();
	public ActivityInput launchParams;
	/**
	 * Zero means no override, and getRole then falls back to the AppCore role.
	 */
	private int role;
	private boolean preloading;
	private boolean contentPrepared;
	private ShotController storeShotsMaker;

	public TvAppHost(TvFragment activity) {
		super(activity.getActivity(), "tvApp");
		// fragmentActivity is inherited and is cast back to TvFragment when permissions are
		// requested.
		this.fragmentActivity = activity;
	}

	@Override
	public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
		((TvFragment)fragmentActivity).requestAppPermissions(permissions, callback);
	}

	@Override
	protected AbstractHudScreen createHud() {
		return new AppTabletScreenController(this);
	}

	/**
	 * Creates the model and the sound manager; onHostReady listeners can use them from then on.
	 */
	public void onCreate() {
		init();
		onHostReady.dispatch(null);
	}

	/**
	 * Adds the GL view to the layout; preloading lasts until the first landscape is shown.
	 */
	public void startPreloading(ViewGroup layout) {
		preloading = true;
		attachView(layout);
	}

	/**
	 * The fragment's listeners touch Android views, so the signals are dispatched on the main thread.
	 */
	@Override
	protected void onLoaded() {
		SystemContext.getInstance().taskRunner.post(() -> {
			// A host that is already disposing fires neither signal, and preloading stays true.
			if (isDisposing()) return kotlin.Unit.INSTANCE;
			preloading = false;
			onPreloadFinished.dispatch(null);
			// Each flag is set before its dispatch, so listeners already see isPreloading false
			// and isContentPrepared true.
			contentPrepared = true;
			onContentReady.dispatch(null);
			return kotlin.Unit.INSTANCE;
		});
	}

	public boolean isPreloading() {
		return preloading;
	}

	public boolean isContentPrepared() {
		return contentPrepared;
	}

	public void setRole(int role) {
		this.role = role;
	}

	@Override
	public int getRole() {
		return role != 0 ? role : super.getRole();
	}

	/**
	 * Shows the location that the LocationManager has selected now.
	 */
	public void onLocationSelected(boolean resetHome) {
		// The selected id is read at call time, before posting, so a later change of selection
		// does not alter this request.
		String id = YoHost.getInstance().getModel().getLocationManager().getSelectedId();
		getThreadController().post(() -> {
			if (!isDisposing()) selectLocation(id, resetHome);
			return kotlin.Unit.INSTANCE;
		});
	}

	public ShotController getStoreShotsMaker() {
		// Created on the first call and reused afterwards.
		if (storeShotsMaker == null) {
			storeShotsMaker = new ShotController(this);
		}
		return storeShotsMaker;
	}

	@Override
	public void addPermissionCallback(final PermissionResultCallback callback) {
		((TvFragment)fragmentActivity).requestStoragePermission(callback);
	}

	@Override
	public void onPermissionResult(int result) {
		// Opens the store for any result value; the result is not checked.
		StoreHelper.openUnlimitedInStore(fragmentActivity.getActivity());
	}
}
