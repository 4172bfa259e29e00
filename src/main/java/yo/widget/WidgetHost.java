/*
 * Keeps one WidgetController per system widget id and manages its life. start restores controllers
 * for the stored widget configs, createWidget and onWidgetConfigFinish add new ones, and
 * removeWidget drops them. Before a controller is made, the widget's location id is resolved, and
 * its location info must already be in LocationInfoCollection; otherwise the widget is skipped,
 * and most paths also request a download. Every add goes through putController, which also keeps
 * the update service in line on older Android versions, registers a refresh receiver once and
 * dispatches widgetAddedSignal.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util2.ResourceUtils;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.settings.HostModel;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.widget.clock.ClockWidget;
import yo.widget.forecast.ForecastWidget;
import yo.widget.inspector.InspectorWidget;
import yo.widget.small.MiniWidget;
import yo.widget.small.NanoWidget;

public class WidgetHost {
    /**
     * Dispatched by putController with the widget id each time a controller is added.
     */
    public Signal<Integer> widgetAddedSignal = new Signal<>();
    /**
     * Keyed by system widget id and holds only live controllers; the stored configs live in
     * WidgetState.
     */
    private SparseArray<WidgetController> controllers = new SparseArray<>();
    private Context context;
    private RefreshReceiver refreshReceiver;
    /**
     * Set only after restoreWidgets returns without throwing. WidgetProvider ignores updates and
     * option changes until it is set.
     */
    private boolean widgetsReady;

    public WidgetHost(Context context) {
        this.context = context;
    }

    public void start() {
        restoreWidgets();
        this.widgetsReady = true;
    }

    public boolean isStarted() {
        return this.widgetsReady;
    }

    private void restoreWidgets() {
        String providerName;
        WidgetController widgetController;
        // Runs any deferred tasks before the model is read.
        SystemContext.getInstance().taskRunner.getDeferrer().flush();
        HostModel model = YoHost.getInstance().getModel();
        // If the model is not loaded, the method falls through to the throw at the end, so start
        // must come after loading.
        if (YoHost.getInstance().isLoadFinished()) {
            WidgetState widgetManager = model.getWidgetManager();
            LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
            ArrayList widgets = widgetManager.getWidgets();
            if (DebugLog.debugLogEnabled) {
                DebugLog.logDebug("Restoring widets, size=" + widgets.size());
            }
            // One bundle is reused for every analytics event, and each event overwrites the value
            // key before logging. The icon set is reported only when at least one widget is
            // stored.
            Bundle bundle = new Bundle();
            boolean hasWidgets = widgets.size() != 0;
            bundle.putString("value", Boolean.toString(hasWidgets));
            SystemContext.getInstance().firebaseAnalytics.logEvent("widgets_have", bundle);
            if (hasWidgets) {
                bundle.putString("value", widgetManager.getIconSet());
                SystemContext.getInstance().firebaseAnalytics.logEvent("widgets_icon_set", bundle);
            }
            ArrayList unboundIds = new ArrayList();
            int size = widgets.size();
            for (int i = 0; i < size; i++) {
                WidgetConfig widgetConfig = (WidgetConfig) widgets.get(i);
                String resolvedId = locationManager.resolveId(widgetConfig.locationId);
                // A widget without location info is not restored on this pass. It stays stored and
                // its info is requested, so a later restore can pick it up.
                if (LocationInfoCollection.geti().get(resolvedId) == null) {
                    Crashlytics.setString("locationId", widgetConfig.locationId);
                    Crashlytics.setString("resolvedId", resolvedId);
                    Crashlytics.logException(new IllegalStateException("location info missing, skipped, loading info..."));
                    YoHost.getInstance().downloadLocationInfo(resolvedId, "WidgetHost");
                } else if (widgetConfig.providerId != -1) {
                    // Ids past the end of the names table are reported as "?"; with the seven
                    // names, providerId 9 logs "?".
                    if (widgetConfig.providerId < WidgetProvider.PROVIDER_NAMES.length) {
                        providerName = WidgetProvider.PROVIDER_NAMES[widgetConfig.providerId];
                    } else {
                        providerName = "?";
                    }
                    bundle.putString("value", providerName);
                    SystemContext.getInstance().firebaseAnalytics.logEvent("widgets_provider", bundle);
                    // Ids the system no longer knows are only collected here. They are removed
                    // after the loop so the list being walked does not shift under the index.
                    boolean bound = AppWidgetManager.getInstance(this.context).getAppWidgetInfo(widgetConfig.id) != null;
                    if (DebugLog.debugLogEnabled) {
                        DebugLog.logDebug("restore widget, id=" + widgetConfig.id + ", bound=" + bound + ", providerId=" + widgetConfig.providerId);
                    }
                    if (!bound) {
                        unboundIds.add(Integer.valueOf(widgetConfig.id));
                    } else {
                        // Ids that already have a controller are skipped, so a second restore does
                        // not duplicate them.
                        if (getController(widgetConfig.id) == null) {
                            widgetController = createWidget(SystemContext.getInstance().getContext(), widgetConfig.providerId, widgetConfig.id);
                            if (widgetController != null) {
                                widgetController.start();
                            }
                        }
                    }
                }
            }
            int unboundCount = unboundIds.size();
            for (int i = 0; i < unboundCount; i++) {
                int unboundId = ((Integer) unboundIds.get(i)).intValue();
                widgetManager.removeWidget(unboundId);
                DebugLog.logDebug("widget purged, id=" + unboundId);
            }
            // removeWidget has already marked the state dirty, so notify only when something was
            // purged.
            if (unboundIds.isEmpty()) {
                return;
            }
            model.getWidgetManager().notifyIfChanged();
            return;
        }
        throw new IllegalStateException("HostModel is not loaded yet");
    }

    public void onWidgetConfigFinish(Context context, int providerId, int widgetId, Intent intent) {
        if (DebugLog.debugLogEnabled) {
            DebugLog.logDebug("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
        }

        // The selected location overwrites the stored one, even when the config already existed.
        String locationId = intent.getStringExtra("selectedId");

        HostModel model = YoHost.getInstance().getModel();

        WidgetState widgetManager = model.getWidgetManager();

        WidgetConfig widget = widgetManager.getWidget(widgetId);

        if (widget == null) {

            widget = new WidgetConfig(widgetId, providerId, locationId);

            widgetManager.addWidget(widget);

        }

        widget.locationId = locationId;

        // A missing showControls extra gives false here, while a missing showLocation gives true.
        widget.setShowControls(intent.getBooleanExtra("showControls", false));

        widget.showLocation = intent.getBooleanExtra("showLocation", true);

        Options.getWrite().invalidate();

        // markChanged has just set the dirty flag, so notifyIfChanged dispatches changeSignal
        // right away.
        widgetManager.markChanged();

        widgetManager.notifyIfChanged();

        // First refreshes every other controller whose location is not missing, then deals with
        // the edited widget.
        int size = controllers.size();

        for (int i = 0; i < size; i++) {

            int id = controllers.keyAt(i);

            if (id != widgetId) {

                WidgetController controller = controllers.get(id);

                if (!controller.isLocationMissing()) {

                    controller.refreshOnResume();

                }
            }
        }

        // An existing controller for the edited widget is refreshed and kept. A new one is made
        // only when none exists.
        WidgetController widgetController = controllers.get(widgetId);

        if (widgetController != null) {

            widgetController.refreshOnResume();

            return;

        }

        String resolvedId = model.getLocationManager().resolveId(locationId);

        // Without location info no controller is made, and unlike createWidget no download is
        // requested here.
        if (LocationInfoCollection.geti().get(resolvedId) == null) {

            Crashlytics.setString("locationId", locationId);

            Crashlytics.setString("resolvedId", resolvedId);

            Crashlytics.logException(new IllegalStateException("locationInfo missing"));

            return;

        }

        // This path does not check for providerId -1; createController throws for any id outside 1
        // to 6.
        WidgetController newController = createController(SystemContext.getInstance().getContext(), providerId, widget);

        putController(widgetId, newController);

        newController.start();

    }

    public void refreshControllers() {
        int size = this.controllers.size();
        for (int i = 0; i < size; i++) {
            WidgetController controller = this.controllers.valueAt(i);
            if (!controller.isLocationMissing()) {
                controller.refreshOnResume();
            }
        }
    }

    /**
     * Registers at most once per host, since later calls find a non-null receiver and return.
     */
    private void registerRefreshReceiver() {
        IntentFilter intentFilter;
        if (this.refreshReceiver == null) {
            this.refreshReceiver = new RefreshReceiver();
            intentFilter = new IntentFilter("yo.widget.ACTION_REFRESH");
            this.context.registerReceiver(this.refreshReceiver, intentFilter);
            if (DebugLog.debugLogEnabled) {
                DebugLog.logDebugTagged("WidgetHost", "registerReceiver: receiver registered");
            }
        }
    }

    /**
     * Returns null when providerId is -1, when a controller already exists or when location info
     * is missing, so callers must check. The returned controller is not started yet.
     */
    public WidgetController createWidget(Context context, int providerId, int widgetId) {
        if (DebugLog.debugLogEnabled) {
            DebugLog.logDebug("widgetCreated(), widgetId=" + widgetId);
        }
        if (providerId == -1) {
            DebugLog.logSevere("WidgetHost.widgetCreated(), providerId is -1, skipped");
            return null;
        }
        if (controllers.get(widgetId) != null) {
            DebugLog.logSevere("WidgetHost.widgetCreated(), widgetController already exists, widgetId=" + widgetId + ", skipped");
            return null;
        }
        HostModel model = YoHost.getInstance().getModel();
        WidgetState widgetManager = model.getWidgetManager();
        WidgetConfig widget = widgetManager.getWidget(widgetId);
        if (widget == null) {
            // A widget with no stored config is bound to the home location, "#home", and saved.
            widget = new WidgetConfig(widgetId, providerId, "#home");
            widgetManager.addWidget(widget);
        }
        String resolvedId = model.getLocationManager().resolveId(widget.locationId);
        if (LocationInfoCollection.geti().get(resolvedId) == null) {
            Crashlytics.setString("resolvedId", resolvedId);
            Crashlytics.logException(new IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"));
            YoHost.getInstance().downloadLocationInfo(resolvedId, "WidgetHost");
            return null;
        }
        WidgetController newController = createController(context, providerId, widget);
        putController(widgetId, newController);
        return newController;
    }

    /**
     * Maps provider ids to controller classes: 1 mini, 2 nano, 3 forecast, 4 inspector, and 5 and
     * 6 both clock. Any other id throws.
     */
    public WidgetController createController(Context context, int providerId, WidgetConfig widgetConfig) {
        if (providerId == 1) {
            return new MiniWidget(context, widgetConfig);
        }
        if (providerId == 2) {
            return new NanoWidget(context, widgetConfig);
        }
        if (providerId == 3) {
            return new ForecastWidget(context, widgetConfig);
        }
        if (providerId == 4) {
            return new InspectorWidget(context, widgetConfig);
        }
        if (providerId == 5 || providerId == 6) {
            return new ClockWidget(context, widgetConfig);
        }
        throw new RuntimeException("Unexpected widget provider id: " + providerId);
    }

    /**
     * Mini, inspector and both clock widths come from dimension resources converted from pixels to
     * dp, paired with fixed heights. Nano and forecast are fully fixed; nano, for example, passes
     * 58, 68, 58, 68. Unknown ids throw.
     */
    public WidgetOptions getWidgetSize(Context context, int providerId) {
        int dp;
        if (providerId == 1) {
            dp = ResourceUtils.pxToDp(this.context.getResources(), R.dimen.mini_widget_min_width);
            return new WidgetOptions(dp, 68, dp, 68);
        } else if (providerId == 2) {
            return new WidgetOptions(58, 68, 58, 68);
        } else {
            if (providerId == 3) {
                return new WidgetOptions(304, 153, 304, 153);
            }
            if (providerId == 4) {
                dp = ResourceUtils.pxToDp(this.context.getResources(), R.dimen.inspector_widget_min_width);
                return new WidgetOptions(dp, 145, dp, 145);
            }
            if (providerId == 5) {
                dp = ResourceUtils.pxToDp(this.context.getResources(), R.dimen.clock_widget_min_width);
                return new WidgetOptions(dp, 145, dp, 145);
            }
            if (providerId == 6) {
                dp = ResourceUtils.pxToDp(this.context.getResources(), R.dimen.small_clock_widget_min_width);
                return new WidgetOptions(dp, 58, dp, 58);
            }
            throw new RuntimeException("Unexpected widget provider id: " + providerId);
        }
    }

    public void validateUpdateService() {
        // Below Lollipop only, keeps the update service running exactly when at least one
        // controller exists. Nothing changes when the state already matches, for example a running
        // service with three controllers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            boolean isServiceRunning = ActivityLauncher.isServiceRunning(this.context, WidgetUpdateService.class);
            boolean hasControllers = controllers.size() != 0;
            DebugLog.logDebug("WidgetHost.validateWidgetUpdateService(), size=" + controllers.size() + ", isServiceRunning=" + isServiceRunning);
            if (isServiceRunning == hasControllers) {
                return;
            }
            Intent intent = new Intent(this.context, WidgetUpdateService.class);
            if (!hasControllers) {
                this.context.stopService(intent);
            } else {
                this.context.startService(intent);
            }
        }
    }

    /**
     * The single place controllers are added, so the service check, receiver registration and
     * signal follow every add.
     */
    private void putController(int widgetId, WidgetController widgetController) {
        controllers.put(widgetId, widgetController);
        validateUpdateService();
        registerRefreshReceiver();
        widgetAddedSignal.dispatch(widgetId);
    }

    /**
     * Only drops the controller. The caller disposes it and removes its stored config, as
     * WidgetProvider.handleDeleted does. The receiver stays registered.
     */
    public void removeWidget(int widgetId) {
        controllers.remove(widgetId);
        validateUpdateService();
        registerRefreshReceiver();
    }

    public WidgetController getController(int widgetId) {
        return controllers.get(widgetId);
    }

    /**
     * Starts each controller not yet started and leaves started ones alone.
     */
    public void redrawControllers() {
        int size = controllers.size();
        for (int i = 0; i < size; i++) {
            WidgetController controller = controllers.valueAt(i);
            if (!controller.isStarted()) {
                controller.start();
            }
        }
    }

    /**
     * Intents without the widget id extra are ignored. An id with no controller is reported
     * through an assertion and an analytics event instead of a refresh.
     */
    private void handleRefreshIntent(Intent intent) {
        int widgetId = intent.getIntExtra("extra_widget_id", -1);
        if (widgetId != -1) {
            WidgetController widgetController = controllers.get(widgetId);
            Utils.assertNotNull(widgetController, String.format("WidgetController NOT found for widgetId=%d", new Object[]{Integer.valueOf(widgetId)}));
            if (widgetController == null) {
                DebugLog.analyticsAssert2("WidgetController NOT found", String.format("widgets total=%d,widgetId=%d,onIntent=%s", new Object[]{Integer.valueOf(controllers.size()), Integer.valueOf(widgetId), intent}));
            } else {
                widgetController.refreshWeather();
            }
        }
    }

    /**
     * Builds a new list each call, so callers can change it without touching the map.
     */
    public List<WidgetController> getControllers() {
        List<WidgetController> controllerList = new ArrayList<>();
        for (int i = 0; i < controllers.size(); i++) {
            WidgetController widgetController = controllers.valueAt(i);
            if (widgetController != null) {
                controllerList.add(widgetController);
            }
        }
        return controllerList;
    }

    /**
     * Returns the first controller whose location id is "#home", or null. SparseArray walks keys
     * in ascending order, so the lowest such widget id wins.
     */
    public WidgetController getHomeController() {
        int size = controllers.size();
        for (int i = 0; i < size; i++) {
            WidgetController widgetController = controllers.valueAt(i);
            if ("#home".equals(widgetController.getLocationHolder().getLocation().getId())) {
                return widgetController;
            }
        }
        return null;
    }

    /**
     * Receives the yo.widget.ACTION_REFRESH broadcasts registered in registerRefreshReceiver and
     * passes them to handleRefreshIntent.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        private RefreshReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DebugLog.debugLogEnabled) {
                DebugLog.logDebugFormatted("WidgetHost", "onReceive: intent=%s", intent);
            }
            handleRefreshIntent(intent);
        }
    }
}
