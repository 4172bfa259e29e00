/*
 * Receives the system's app-widget callbacks for one provider type and forwards them to the app's
 * widget host and stored state. Each callback is wrapped in requestLoad, and the work runs in the
 * matching AfterHostReady method, which calls the public handler. Deletion takes the controller
 * out of WidgetHost, disposes it, deletes its stored config and stops orientation listening.
 * Updates create missing controllers and start or refresh them, while option changes and other
 * intents go to an existing controller.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.SystemContext;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.repository.Options;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Indexed by provider id. Index 0 has no controller class, and 5 and 6 both map to ClockWidget
     * in WidgetHost.
     */
    public static String[] PROVIDER_NAMES = new String[]{"empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small"};
    protected int providerId;

    /**
     * Protected, so each widget type is a subclass that passes its own provider id.
     */
    protected WidgetProvider(int providerId) {
        if (DebugLog.debugLogEnabled) {
            DebugLog.logDebug("WidgetProvider(), providerId=" + providerId);
        }
        this.providerId = providerId;
    }

    private void deleteWidgetsAfterHostReady(Context context, int[] appWidgetIds) {
        handleDeleted(context, appWidgetIds);
    }

    /**
     * Every callback is deferred through requestLoad and runs once the host is ready.
     * The host model and widget host are only touched from there.
     */
    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        WidgetProvider widgetProvider = this;
        YoHost.getInstance().requestLoad(() -> {
            widgetProvider.deleteWidgetsAfterHostReady(context, appWidgetIds);
        });
    }

    public void handleDeleted(Context context, int[] oldWidgetIds) {
        if (DebugLog.debugLogEnabled) {
            DebugLog.logDebug("WidgetProvider.onDeleted()");
        }
        WidgetState widgetManager = YoHost.getInstance().getModel().getWidgetManager();

        // An unknown id is skipped; the remaining ids, notifyIfChanged and the options
        // invalidation still run.
        for (int widgetId : oldWidgetIds) {

            if (DebugLog.debugLogEnabled) {

                DebugLog.logDebug("widget deleted, id=" + widgetId);

            }

            WidgetHost widgetHost = YoHost.getInstance().getWidgetManager();

            WidgetController controller = widgetHost.getController(widgetId);

            if (controller == null) {

                DebugLog.logSevere("WidgetProvider.onDeleted(), widgetController not found for id=" + widgetId + ", skipped");

                continue;

            } else {

                // The controller leaves the host before it is disposed, so refresh broadcasts no
                // longer reach it.
                widgetHost.removeWidget(widgetId);

                controller.dispose();

                widgetManager.removeWidget(widgetId);

                // Controllers that listen for orientation changes are also removed from YoHost's
                // listener list.
                if (controller instanceof YoHost.OrientationListener) {

                    YoHost.getInstance().removeOrientationListener((YoHost.OrientationListener) controller);

                }
            }
        }

        widgetManager.notifyIfChanged();

        Options options = Options.getWrite();

        options.invalidate();
    }

    private void receiveAfterHostReady(Context context, Intent intent) {

        processIntent(context, intent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // super.onReceive routes the standard widget actions to onUpdate, onDeleted and the other
        // callbacks, each of which defers again. The raw intent is then deferred here too.
        super.onReceive(context, intent);

        WidgetProvider widgetProvider = this;

        YoHost.getInstance().requestLoad(() -> {

            widgetProvider.receiveAfterHostReady(context, intent);

        });
    }

    private void processIntent(Context context, Intent onIntent) {

        WidgetHost widgetHost = YoHost.getInstance().getWidgetManager();

        Bundle extras = onIntent.getExtras();

        // Intents without extras are dropped. A missing appWidgetId extra reads as 0.
        if (extras == null) {

            return;

        }
        int widgetId = extras.getInt("appWidgetId");

        // A remove action goes through onDeleted, so the deletion is deferred once more through
        // requestLoad.
        if ("yo.widget.ACTION_REMOVE_WIDGET".equalsIgnoreCase(onIntent.getAction())) {

            onDeleted(context, new int[]{widgetId});

            return;

        }

        WidgetController widgetController = widgetHost.getController(widgetId);

        DebugLog.logDebug("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + widgetId + ", widgetController=" + widgetController);

        // Intents for widgets with no controller are ignored.
        if (widgetController != null) {

            String resolvedId = widgetController.getLocationHolder().getLocation().getResolvedId();

            // If the location info is gone, the intent is dropped and a download is requested
            // instead.
            if (LocationInfoCollection.geti().get(resolvedId) == null) {

                Crashlytics.setString("resolvedId", resolvedId);

                Crashlytics.logException(new IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"));

                YoHost.getInstance().downloadLocationInfo(resolvedId, "WidgetProvider");

                return;

            }

            widgetController.onIntent(onIntent);

        }
    }

    private void updateWidgetsAfterHostReady(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        WidgetProvider widgetProvider = this;
        YoHost.getInstance().requestLoad(() -> {
            widgetProvider.updateWidgetsAfterHostReady(context, appWidgetManager, appWidgetIds);
        });
    }

    /**
     * Does nothing until WidgetHost has started. One id whose controller cannot be created is
     * skipped, and the rest of the batch still runs.
     */
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetHost widgetManager = YoHost.getInstance().getWidgetManager();
        if (widgetManager.isStarted()) {
            if (DebugLog.debugLogEnabled) {
                DebugLog.logDebug("WidgetProvider.onUpdateAfterHostReady(), Host=" + YoHost.getInstance() + ", appWidgetIds.length=" + appWidgetIds.length);
            }
            // Ids that already have a controller get an update if started, or are started
            // otherwise. New ids get a controller created with this provider's id.
            for (int i : appWidgetIds) {
                WidgetController controller = widgetManager.getController(i);
                if (controller == null) {
                    controller = widgetManager.createWidget(SystemContext.getInstance().getContext(), this.providerId, i);
                    if (controller == null) {
                        DebugLog.logDebug("widgetController is null, skipped");
                        continue;
                    }
                }
                if (controller.isStarted()) {
                    controller.requestUpdate();
                } else {
                    controller.start();
                    if (DebugLog.debugLogEnabled) {
                        DebugLog.logDebug("WidgetProvider.onUpdate(), widgetId=" + i);
                    }
                }
            }
            // Dispatches changeSignal if createWidget stored configs for new ids.
            YoHost.getInstance().getModel().getWidgetManager().notifyIfChanged();
        }
    }

    private void applyOptionsAfterHostReady(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle bundle) {
        applyOptions(context, appWidgetManager, appWidgetId, bundle);
    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle bundle) {
        WidgetProvider widgetProvider = this;
        YoHost.getInstance().requestLoad(() -> {
            widgetProvider.applyOptionsAfterHostReady(context, appWidgetManager, appWidgetId, bundle);
        });
    }

    /**
     * Ignored until the host has started, and also when the widget has no controller.
     */
    public void applyOptions(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle bundle) {
        WidgetHost widgetManager = YoHost.getInstance().getWidgetManager();
        if (widgetManager.isStarted()) {
            WidgetController controller = widgetManager.getController(appWidgetId);
            if (controller != null) {
                controller.onAppWidgetOptionsChanged(bundle);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
