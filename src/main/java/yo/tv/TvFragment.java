/*
 * Runs the TV content screen. It builds a TvAppHost, hands it the launch intent and preloads it
 * into the main content frame, then reacts to three host events. When preloading finishes, it
 * hides the splash, attaches the remote key listener and readies the stage. When the host is
 * ready, it sets the sound volume. When content is ready, it takes focus and, on the host thread,
 * marks keys as accepted. Key events are copied and posted to the host thread controller, where
 * dispatchKey routes them to the stage or to slider, back and navigation actions, and several
 * posted tasks check isDestroyRequested so work queued before onDestroy does nothing afterwards.
 */
package yo.tv;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.android.util.PackageUtils;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.Stage;
import rs.lib.view.EventHub;
import rs.lib.gl.control.SlideController;
import rs.lib.gl.ui.UiFocusManagerImpl;
import rs.lib.texture.Platform;
import rs.lib.json.JsonUtil;
import rs.lib.time.Moment;
import rs.lib.util.Utils;

import yo.activity.ActivityInput;
import yo.activity.BackStackController;
import yo.activity.InvalidInputException;
import yo.activity.MainActivity;
import yo.app.AppCore;
import yo.app.PermissionHelper;
import yo.app.PermissionResultCallback;
import yo.app.R;
import app.gesture.AppSurfaceView;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.forecast.widget.LocationBar;
import yo.app.view.AppView;
import yo.host.YoHost;
import yo.host.settings.HostModel;
import yo.host.options.GeneralOptions;
import yo.host.options.SoundVolume;
import yo.host.ui.StoreHelper;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.tv.tablet.AppTabletScreenController;

public class TvFragment extends Fragment {
    private View splashView;
    /**
     * Each listener is kept in a field so onDestroy can remove the same instance that was added.
     */
    private EventListener<Event> preloadListener = e -> {
        onStageOneReady(e);
    };
    private EventListener<Event> startupListener = e -> {
        onDimmingRequested(e);
    };
    private EventListener<Event> focusListener = e -> {
        onFocusRequested(e);
    };
    private EventListener<Event> locationListener = e -> {
        onScreenLoadedListener(e);
    };
    private TvAppHost host;
    private EventHub pendingItem;
    private PermissionHelper permissionHelper;
    /**
     * The event is copied so the posted task keeps its own instance, and it is stamped with the
     * wall-clock time for dispatchKey on the host thread. The return value is decided at once:
     * only DPAD_LEFT and BACK are reported as consumed, so other keys still go on through the
     * view's normal handling.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            KeyEvent eventCopy = new KeyEvent(event);
            long time = System.currentTimeMillis();
            TvFragment.this.host.getThreadController().post(() -> this.dispatchKey(eventCopy, time));
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK;
        }

        // The null return is the Kotlin Unit result that the posted lambdas need; the other
        // Unit-returning helpers below follow the same rule.
        private Unit dispatchKey(KeyEvent event, long time) {
            TvFragment.this.dispatchKey(event, time);
            return null;
        }
    };
    /**
     * Set only by focusSelectedItem; until then dispatchKey drops every key.
     */
    private boolean isGlStarted = false;
    /**
     * Copied from a MainActivity in onCreate, then flipped by onPause and onResume; updateDimming
     * turns true into zero volume.
     */
    private boolean isPaused;
    private boolean isReady;
    /**
     * Set first thing in onDestroy and never cleared; posted tasks read it to skip work on a
     * torn-down fragment.
     */
    private boolean isDestroyRequested;
    private BackStackController navigator;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DeviceConfig.emulatedLayout = true;
        FragmentActivity activity = getActivity();
        permissionHelper = new PermissionHelper(this);
        // Only a MainActivity that is not a TvActivity has its paused state copied; in every other
        // case isPaused starts false.
        if (!(activity instanceof TvActivity) && activity instanceof MainActivity) {
            isPaused = ((MainActivity) activity).isPaused();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        Intent intent = getActivity().getIntent();
        View view = layoutinflater.inflate(R.layout.tv_fragment, viewgroup, false);
        // When the native library failed to load or a package name is set, none of the host setup
        // runs. YoHost gets a callback that shows the incompatibility dialog, host stays null, and
        // each lifecycle method that checks host does nothing.
        boolean fallback = SystemContext.nativeLoadFailed || SystemContext.packageName != null;
        if (fallback) {
            YoHost.getInstance().requestLoad(() -> {
                showErrorDialog();
            });
            return view;
        }
        splashView = view.findViewById(R.id.splash_view);
        FrameLayout app_content = (FrameLayout) view.findViewById(R.id.main_content);
        ActivityInput launchParams = new ActivityInput();
        // A malformed intent only shows a toast; the host still starts with whatever the
        // ActivityInput holds.
        try {
            launchParams.parseIntent(intent);
        } catch (InvalidInputException e) {
            Toast.makeText(getActivity(), Strings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        host = new TvAppHost(this);
        host.launchParams = launchParams;
        // focusSelectedItem returns early only for role 2, so with role 3 it goes on to focus the
        // location bar.
        host.setRole(3);

        host.onPreloadFinished.add(preloadListener);
        host.onHostReady.add(startupListener);
        host.onContentReady.add(focusListener);
        host.onCreate();
        host.startPreloading(app_content);

        // The navigator needs both the host and the parent TvRootFragment; a location id from the
        // launch intent becomes its root location.
        navigator = new BackStackController(host, getRootFragment());
        if (launchParams.locationId != null) {
            navigator.changeRootLocation(launchParams.locationId);
        }

        return view;
    }

    /**
     * The dialog tag and the logged message tell the native-library failure apart from the other
     * fallback reason tested in onCreateView.
     */
    private void showErrorDialog() {
        if (SystemContext.nativeLoadFailed) {
            StoreHelper.showIncompatibleDialog(getActivity(), "tv-rslib");
            Crashlytics.logException(new RuntimeException("TV, Rslib load error reported"));
        } else {
            StoreHelper.showIncompatibleDialog(getActivity(), "tv-res");
            Crashlytics.logException(new RuntimeException("TV, Resource NOT found dialog shown"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set even when host is null, so any task already posted sees it.
        isDestroyRequested = true;
        if (host == null) {
            return;
        }

        this.permissionHelper.dispose();
        this.permissionHelper = null;

        host.onPreloadFinished.remove(preloadListener);
        host.onHostReady.remove(startupListener);
        host.onContentReady.remove(focusListener);
        AppView appView = host.getView();
        if (appView == null) {
            // Without a view, preloading never attached the key listener, so only the navigator
            // and the host are disposed on this path.
            this.navigator.dispose();
            host.dispose();
            host = null;
            return;
        }
        // The key listener is removed before disposal so no more key events are posted to the host
        // thread.
        appView.surfaceView.setOnKeyListener(null);
        // pendingItem is set only after subscribeToWeather has run on the host thread, so it can
        // still be null here.
        if (pendingItem != null) {
            pendingItem.getDeactivated().remove(locationListener);
            pendingItem = null;
        }
        this.navigator.dispose();

        host.dispose();
        host = null;
    }

    public void onNewIntent(Intent intent) {
        // Only VIEW actions are handled; any other intent is ignored.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
            handleViewIntent(intent);
        }
    }

    /**
     * The data string is read as a JSON object with a "geoname_id" field; for example,
     * {"geoname_id":"123"} gives locationId "123". The literal "error", text that fails to parse
     * and JSON without the field all end without a change.
     */
    private void handleViewIntent(Intent intent) {
        String data = intent.getDataString();
        if (Utils.areEqual(data, "error")) {
            return;
        }
        String locationId = null;
        try {
            JSONObject jo = new JSONObject(data);
            locationId = JsonUtil.getString(jo, "geoname_id");
        } catch (JSONException e) {
            DebugLog.logException(e);
        }

        if (locationId == null) return;

        String targetId = locationId;
        host.getThreadController().post(() -> selectLocation(targetId));
    }


    /**
     * Skips the call when the current location already resolves to the requested id, so repeating
     * a VIEW intent for the place on screen does nothing.
     */
    private Unit selectLocation(String locationId) {
        if (isDestroyRequested) return null;
        if (Utils.areEqual(host.getModel().getLocation().getResolvedId(), locationId)) {
            return null;
        }
        host.selectLocation(locationId, false);

        return null;
    }

    /**
     * showScreen and prepareScreen rely on host.getView() being set once this event has fired.
     */
    private void onStageOneReady(Event event) {
        showScreen();
    }

    /**
     * The key listener is attached only here, so keys reach dispatchKey only after preloading has
     * finished.
     */
    private void showScreen() {
        this.splashView.setVisibility(View.GONE);
        host.getView().surfaceView.setOnKeyListener(keyListener);
        host.getThreadController().post(() -> subscribeToWeather());
        prepareScreen();
    }

    /**
     * Runs on the host thread. It keeps the stage's event hub in pendingItem so onDestroy can
     * detach locationListener from that hub's deactivated event.
     */
    private Unit subscribeToWeather() {
        pendingItem = host.getView().getStage().getResourceManager().getEventHub();
        pendingItem.getDeactivated().add(locationListener);
        return null;
    }

    /**
     * Host readiness, and each pause or resume once preloading is over, ends in updateDimming.
     */
    private void onDimmingRequested(Event event) {
        refreshDimming();
    }

    private void refreshDimming() {
        updateDimming();
    }

    private void onFocusRequested(Event event) {
        focusScreen();
    }

    public void focusScreen() {
        if (isDestroyRequested) return;
        AppSurfaceView surfaceView = host.getView().surfaceView;
        surfaceView.setFocusable(true);

        surfaceView.setFocusableInTouchMode(true);
        // the remote's keys go to the surface's key listener
        surfaceView.requestFocus();

        // When this unlimited edition runs without debug flags and the package checked here is
        // also installed, the uninstall dialog is shown instead. In that case focusOnStart is not
        // posted, isGlStarted stays false and dispatchKey keeps dropping keys.
        if (HostModel.edition == HostModel.Edition.UNLIMITED && !DebugFlags.enabled
                && PackageUtils.isPackageInstalled(getActivity(), "yo.app.free")) {
            StoreHelper.showUninstallFreeDialog(getActivity());
        } else {
            host.getThreadController().post(() -> focusOnStart());
        }
    }

    private Unit focusOnStart() {
        focusSelectedItem();
        return null;
    }

    /**
     * Marks keys as accepted, then focuses the location bar returned by updateHudOffset unless the
     * role is 2. A stub location also gets the bar highlighted.
     */
    private void focusSelectedItem() {
        if (isDestroyRequested) return;
        isGlStarted = true;
        int role = this.host.getRole();

        if (role == 2) {
            return;
        }

        AppTabletScreenController screen = (AppTabletScreenController) host.getView().hud;
        YoHost.getInstance().getModel().getLocationManager();

        if (host.getModel().getLocation().isStubLocation()) {
            LocationBar bar = screen.updateHudOffset();
            bar.highlight();
            bar.setFocused(true);
        } else {
            screen.updateHudOffset().setFocused(true);
        }
    }

    /**
     * Posted to the SystemContext task runner, where showRootNavigation opens the parent's
     * location selector.
     */
    private void onScreenLoadedListener(Event event) {
        SystemContext.getInstance().taskRunner.post(() -> showRootNavigation());
    }

    private Unit showRootNavigation() {
        getRootFragment().showLocationSelector();
        return null;
    }

    /**
     * Called right after showScreen posts subscribeToWeather. It casts the same stage event hub to
     * UiFocusManagerImpl and resets it, then posts markReady to set isReady.
     */
    private void prepareScreen() {
        if (isDestroyRequested) return;
        AppView view = host.getView();

        AppTabletScreenController screen = (AppTabletScreenController) view.hud;
        UiFocusManagerImpl textureControl = (UiFocusManagerImpl) view.getStage().getResourceManager().getEventHub();
        textureControl.reset();

        SystemContext.getInstance().taskRunner.post(() -> markReady());
    }

    private Unit markReady() {
        isReady = true;
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // In the fallback case no host was built, so the host calls are skipped.
        if (host == null) return;
        host.onStart();
        DebugLog.logDebug("TvActivity.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (host == null) return;
        host.onStop();
        DebugLog.logDebug("TvActivity.onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebug("TvActivity.onResume()");
        if (isDestroyRequested) return;
        if (host == null) return;
        // Only a resume that follows a recorded pause reaches the host. Because isPaused starts
        // false unless copied in onCreate, a first resume with no pause before it returns here.
        if (!isPaused) return;
        isPaused = false;
        host.onResume();
        // While the host is still preloading, the volume is left alone.
        if (host.isPreloading()) return;
        refreshDimming();
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logDebug("TvActivity.onPause()");
        if (isDestroyRequested) return;
        if (host == null) return;
        // Set before host.onPause so the refreshDimming below sets the volume to 0.
        isPaused = true;
        host.onPause();
        if (host.isPreloading()) return;
        refreshDimming();
    }

    /**
     * True only when the navigator took a back step; false leaves the BACK handling to the caller.
     */
    public boolean handleBackPressed() {
        if (navigator != null && navigator.goBack()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the host thread with the copied event. Keys are dropped until the stage exists and
     * focusSelectedItem has run. On an idle screen (see isScreenIdle) the stage never sees the
     * key.
     */
    private void dispatchKey(KeyEvent event, long id) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        Stage stage = host.getView().getStage();

        if (stage == null) return;
        if (!this.isGlStarted) {
            return;
        }

        // On an idle screen BACK goes to handleBackKey, DPAD_LEFT opens the location selector
        // through the task runner, and any other key-down sets slider state 0. Key-up events are
        // swallowed.
        if (isScreenIdle()) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBackKey();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    SystemContext.getInstance().taskRunner.post(() -> showNavigationFromKey());

                } else {
                    host.getView().hud.getMainView().getSlider().setState(0);
                }
            }
            return;
        }

        // The stage gets the key first; unhandled keys fall through to the defaults below
        if (((Platform) stage).dispatchKeyEvent(event, id)) {
            return;
        }

        // Confirm keys (center, A, Enter, right thumb) set slider state 1, and a BACK the stage
        // did not handle gets the same handling as on an idle screen.
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR
                    ) {
                host.getView().hud.getMainView().getSlider().setState(1);
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                handleBackKey();
            }
        }
    }

    private Unit showNavigationFromKey() {
        getRootFragment().showLocationSelector();
        return null;
    }

    private void handleBackKey() {
        Moment moment = host.getModel().getMomentModel().moment;
        // In debug builds, or when the moment is live, BACK leaves the activity directly;
        // otherwise it takes the moment back to live, as the LIVE button does.
        if (DebugFlags.debugBuild || moment.isLive()) {
            SystemContext.getInstance().taskRunner.post(() -> exitIfNotDestroyed());
        } else {
            host.getAppViewController().beginUserChange();
        }
    }

    /**
     * Runs later on the task runner, so it may come after onDestroy; the flag check keeps
     * onBackPressed from being called then.
     */
    private Unit exitIfNotDestroyed() {
        if (isDestroyRequested) return null;
        getActivity().onBackPressed();
        return null;
    }

    /**
     * Evaluates as (state == 1 && position == 0) || position < 0, because && binds tighter than
     * ||. For example, state 1 at position 0 is idle, state 0 at position -0.2 is idle, and state
     * 1 at position 0.3 is not. A null hud throws a RuntimeException that carries both flags in
     * its message.
     */
    private boolean isScreenIdle() {
        AbstractHudScreen screen = host.getView().hud;
        if (screen == null)
            throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it, myIsStartedInGlThread=" + isGlStarted + ", myIsDestroyRequested=" + isDestroyRequested);
        SlideController state = screen.getMainView().getSlider();
        int stateValue = state.getState();
        float position = state.getPosition();
        return 1 == stateValue && 0 == position || position < 0;
    }

    /**
     * Request code 2 routes the result to handleActivityResult, which pairs
     * beforeLandscapeOrganizer here with afterLandscapeOrganizer.
     */
    public void startLandscapeSelection(String selectedId) {
        Intent intent = new Intent();
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", selectedId);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
        beforeLandscapeOrganizer();
        startActivityForResult(intent, 2);
    }

    /**
     * Missing data or a missing id ends here, and an id with the prefix tested below is also
     * recorded on its own. The landscape is stored on the geo location info for the main geo
     * location, or on the city's LocationInfo otherwise. The info is applied, the manager is
     * invalidated and applied, and then the host switches landscape on its own thread.
     */
    void onLandscapeSelected(int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        String landscapeId = data.getStringExtra("selectedLandscapeId");
        if (landscapeId == null) {
            return;
        }

        GeneralOptions.markLandscapeSelected();
        if (landscapeId.indexOf("com.yowindow.") == 0) {
            GeneralOptions.markLandscapeWasSelected(landscapeId);
        }

        Location location = getAppScreen().getModel().getLocation();
        LocationManager lm = location.getLocationManager();
        String cityId = lm.resolveCityId(location.getMainId());
        LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationInfo info = collection.get(cityId);
        if (location.isMainGeoLocation()) {
            lm.getGeoLocationInfo().setLandscape(landscapeId);
        } else {
            info.setLandscapeId(landscapeId);
        }
        info.apply();
        lm.invalidate();
        lm.apply();

        host.getThreadController().post(() -> selectLocationIfAllowed(landscapeId));
    }

    /**
     * Skipped if the host began disposing between the post and the run.
     */
    private Unit selectLocationIfAllowed(String landscapeId) {
        if (host.isDisposing()) return null;
        host.selectLandscape(landscapeId, false);
        return null;
    }

    public void beforeLandscapeOrganizer() {
        this.host.beforeNativeWindowOpen();
    }

    public void afterLandscapeOrganizer() {
        host.afterNativeWindowClosed();
    }

    /**
     * A result that arrives before the host content is prepared is held and run once, on the next
     * onContentReady event.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        Runnable task = () -> {
            handleActivityResult(requestCode, resultCode, data);
        };
        if (host.isContentPrepared()) {
            task.run();
        } else {
            host.onContentReady.addOnce(e -> {
                runWhenReady(task, e);
            });
        }
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            onLandscapeSelected(resultCode, data);
            if (host.getNativeWindowCounter() != 0) {
                afterLandscapeOrganizer();
            }

        }
    }

    /**
     * Ignores the event so that a plain Runnable fits addOnce.
     */
    private static void runWhenReady(Runnable task, Event e) {
        task.run();
    }

    /**
     * The sound volume is the user setting scaled by 0.2, or 0 while paused; for example, a stored
     * volume of 0.5 gives 0.1.
     */
    public void updateDimming() {
        float k = 0.2f;
        float maxVolume = SoundVolume.getVolume() * k;
        float volume = isPaused ? 0 : maxVolume;
        host.getSoundManager().setVolume(volume);
    }

    /**
     * The parent fragment is cast to TvRootFragment, so this fragment works only as that
     * fragment's child.
     */
    public TvRootFragment getRootFragment() {
        getActivity().getFragmentManager();
        return (TvRootFragment) getParentFragment();
    }

    public TvAppHost getAppScreen() {
        return host;
    }

    /**
     * Results are forwarded to permissionHelper, the same helper the request methods below use;
     * both of those request with code 2.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void requestAppPermissions(String[] permissions, PermissionResultCallback callback) {
        permissionHelper.requestPermissions(2, permissions, callback);
    }

    public void requestStoragePermission(PermissionResultCallback callback) {
        permissionHelper.requestPermissions(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
    }

    public BackStackController getNavigator() {
        return this.navigator;
    }

}
