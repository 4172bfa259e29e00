/*
 * Shows a dialog of the app's widget types and asks the launcher to pin the chosen one to the home
 * screen. Choosing an item calls requestPinWidget, which on supported systems registers a one-shot
 * broadcast receiver for the pin callback and a one-shot listener on the widget manager's
 * widgetAddedSignal. The receiver shows a confirmation toast once the launcher reports a widget
 * id, and the listener assigns locationId to the new widget and refreshes its controller. release
 * unregisters whichever of the two is still registered.
 */
package yo.host.ui.widgetpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.calendar.Strings;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.host.YoHost;
import yo.widget.WidgetController;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;

public class WidgetPicker {
    private Activity activity;

    /**
     * The chosen item; the success toast needs it set and clears it afterwards.
     */
    private WidgetItem pendingWidget;
    private PinResultReceiver pinReceiver;
    private EventListener pinListener;
    /**
     * Applied to the newly added widget; while null the listener only unregisters itself.
     */
    private String locationId;

    public WidgetPicker(Activity activity) {
        this.activity = activity;
    }

    public void release() {
        unregisterPinReceiver();
        unregisterPinListener();
    }

    private void unregisterPinListener() {
        // Does nothing when no listener is registered, so release can run at any time.
        if (pinListener == null) return;
        YoHost.getInstance().getWidgetManager().widgetAddedSignal.remove(pinListener);
        pinListener = null;
    }

    private void registerPinListener() {
        // Keeps at most one listener registered, however often a pin is requested.
        if (pinListener != null) return;
        pinListener = new WidgetPinListener();
        YoHost.getInstance().getWidgetManager().widgetAddedSignal.add(pinListener);
    }

    public void show2() {

        final Activity activity = this.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Strings.get("Select a widget"));

        final List<WidgetItem> items = new ArrayList<>();
        // Each item pairs a preview drawable and label with the provider class to pin and its
        // configuration activity.
        items.add(new WidgetItem(R.drawable.nano_widget_preview, Strings.get("Small"), NanoWidgetProvider.class, NanoWidgetConfigurationActivity.class));
        items.add(new WidgetItem(R.drawable.mini_widget_preview, Strings.get("Medium"), MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class));
        items.add(new WidgetItem(R.drawable.forecast_widget_preview, Strings.get("Forecast"), ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class));
        items.add(new WidgetItem(R.drawable.inspector_widget_preview, Strings.get("Inspector"), InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class));
        items.add(new WidgetItem(R.drawable.clock_widget_preview, Strings.get("Clock"), ClockWidgetProvider.class, ClockWidgetConfigurationActivity.class));
        items.add(new WidgetItem(R.drawable.clock_small_widget_preview, Strings.get("Small clock"), ClockSmallWidgetProvider.class, ClockSmallWidgetConfigurationActivity.class));
        final LayoutInflater inflater = LayoutInflater.from(activity);

        BaseAdapter listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Recycled rows keep their inflated layout; only title and image are rebound.
                if (view == null) {
                    view = inflater.inflate(R.layout.widget_select_list_item, parent, false);
                }
                WidgetItem item = (WidgetItem) getItem(position);
                TextView title = view.findViewById(R.id.title);
                title.setText(item.title);
                ImageView image = view.findViewById(R.id.image);

                Drawable drawable = ContextCompat.getDrawable(activity, item.previewRes);
                int containerHeight = activity.getResources().getDimensionPixelSize(R.dimen.list_item_height);
                int containerWidth = LayoutDirectionUtils.dpToPx(activity, 100);

                // Both values are scale factors: container height over drawable height, and
                // container width over drawable width.
                float widgetAR = containerHeight / ((float) drawable.getIntrinsicHeight());
                float previewAR = containerWidth / ((float) drawable.getIntrinsicWidth());

                // scale the preview to fit into the container keeping its aspect ratio
                int width;
                int height;
                // The smaller factor makes both sides fit. E.g. a 150px-high, 300px-wide container
                // and a 100x200 preview give 0.75 and 3, so width = round(0.75*100) = 75 and
                // height = 150.
                if (widgetAR < previewAR) {
                    width = Math.round(widgetAR * drawable.getIntrinsicWidth());
                    height = containerHeight;
                } else {
                    width = containerWidth;
                    height = Math.round(previewAR * drawable.getIntrinsicHeight());
                }

                // The Drawable above only supplies intrinsic dimensions; Picasso loads the
                // resource itself at the computed size.
                Picasso.get().load(item.previewRes).resize(width, height).into(image);

                return view;
            }
        };

        // Row 0 starts checked; tapping any row, the checked one included, runs onItemChosen.
        builder.setSingleChoiceItems(listAdapter, 0, (di, i) -> onItemChosen(items, di, i));

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onItemChosen(List<WidgetItem> items, DialogInterface di, int i) {
        // The launcher's answer comes back later through the receiver, after pendingWidget is set
        // below.
        requestPinWidget(items.get(i));
        pendingWidget = items.get(i);
        di.dismiss();
    }

    private void requestPinWidget(WidgetItem widget) {
        Activity activity = this.activity;
        AppWidgetManager appWidgetManager = (AppWidgetManager) activity.getSystemService(Context.APPWIDGET_SERVICE);
        ComponentName component = new ComponentName(activity, widget.providerClass);

        // Pinning needs API 26 and a launcher that supports it; otherwise nothing happens and no
        // receiver or listener is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            pinReceiver = new PinResultReceiver(this);
            activity.registerReceiver(pinReceiver, new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS"));
            Intent intent = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
            // Setting the package limits the broadcast to this app, matching the receiver
            // registered above.
            intent.setPackage(activity.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across requests and
            // updates its extras.
            PendingIntent callback = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            registerPinListener();
            // The launcher sends the callback with EXTRA_APPWIDGET_ID added once the user accepts
            // the pin.
            appWidgetManager.requestPinAppWidget(component, null, callback);
        }
    }

    private void handlePinResult(Context context, Intent intent) {
        // Unregistered first, so each registration handles a single callback.
        unregisterPinReceiver();

        // -1 is the default for a missing id extra, in which case no toast is shown.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (widgetId == -1) {
            return;
        }

        if (pendingWidget == null) {
            return;
        }
        Toast.makeText(activity, Strings.get("The widget has been added to Home Screen"), Toast.LENGTH_SHORT).show();
        pendingWidget = null;
    }

    private void unregisterPinReceiver() {
        // Also requires an activity; with nothing registered the call does nothing.
        if (pinReceiver != null && activity != null) {
            activity.unregisterReceiver(pinReceiver);
            pinReceiver = null;
        }
    }

    private static class WidgetItem {
        public int previewRes;
        public String title;
        public Class providerClass;
        public Class configClass;

        public WidgetItem(int previewRes, String title, Class providerClass, Class configClass) {
            this.previewRes = previewRes;
            this.title = title;
            this.providerClass = providerClass;
            this.configClass = configClass;
        }
    }


    /**
     * Static, so it holds only the picker passed in; every broadcast it gets is forwarded to
     * handlePinResult.
     */
    public static class PinResultReceiver extends BroadcastReceiver {
        private final WidgetPicker picker;

        public PinResultReceiver(WidgetPicker picker) {
            this.picker = picker;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            picker.handlePinResult(context, intent);
        }
    }

    private class WidgetPinListener implements EventListener {
        @Override
        public void onEvent(Object e) {
            // The signal's payload is the new widget's id as an Integer.
            handleWidgetId((Integer) e);
        }

        public void handleWidgetId(Integer id) {
            // Removes itself before applying, so only the first widget added after a pin request
            // is handled.
            unregisterPinListener();
            applyLocationToWidget(id);
        }
    }

    private void applyLocationToWidget(Integer id) {
        if (locationId == null) {
            return;
        }
        // The widget's model entry must exist for this id; the controller is looked up separately
        // and may be absent.
        YoHost.getInstance().getModel().getWidgetManager().getWidget(id).locationId = locationId;

        WidgetController controller = YoHost.getInstance().getWidgetManager().getController(id);
        // Without a controller only the model changes; with one, refreshOnResume is called.
        if (controller != null) {
            controller.refreshOnResume();
        }
    }
}
