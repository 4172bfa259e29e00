/*
 * Widget settings screen that embeds a WidgetConfigurator in the config section, with the location
 * hidden, widget type 6 and widget id -100. It also provides a create button that opens a
 * WidgetPicker. Permission results and color picks are forwarded to the configurator. onStop saves
 * pending edits and refreshes every widget controller, so changes take effect when the screen is
 * left.
 */
package yo.host.ui.options;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import rs.lib.calendar.Strings;
import rs.lib.collect.ListUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.widgetpicker.WidgetPicker;
import yo.lib.android.BaseActivity;
import yo.widget.WidgetConfigurator;
import yo.widget.WidgetFeatures;
import yo.widget.WidgetController;

public class WidgetSettingsActivity extends BaseActivity implements ColorPickerDialogListener {
    private WidgetPicker widgetController;
    private WidgetConfigurator configView;

    public WidgetSettingsActivity(){
        super(YoHost.getInstance().requestLoader);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setTitle(Strings.get("Widgets"));
        setContentView(R.layout.widget_settings_layout);
        ViewGroup configSection = findViewById(R.id.config_section);
        Button createWidgetButton = findViewById(R.id.create_widget_button);
        createWidgetButton.setText(Strings.get("Create Widget"));
        createWidgetButton.setOnClickListener(this::onCreateWidgetClicked);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The button appears only on API 26 or later when the launcher supports pinning; otherwise
        // it keeps the visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            createWidgetButton.setVisibility(View.VISIBLE);
        }
        // The configuration layout is attached to configSection before the configurator is created
        // and set up.
        LayoutInflater.from(this).inflate(R.layout.widget_configuration_layout, configSection, true);
        configView = new WidgetConfigurator(this);
        configView.setLocationHidden(true);
        configView.setWidgetType(6);
        configView.setWidgetId(-100);
        WidgetFeatures features = new WidgetFeatures();
        // True when any controller's widget config has a providerId other than 3; an empty
        // controller list yields null and so false.
        features.supported = ListUtils.first(YoHost.getInstance().getWidgetManager().getControllers(), new ListUtils.Filter<WidgetController>() {
            @Override
            protected boolean condition() {
                return item.getLocationHolder().getWidgetConfig().providerId != 3;
            }
        }) != null;
        // Also requires an SDK above JELLY_BEAN, so API 16 and below always report no support.
        features.supported = features.supported && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
        configView.setFeatures(features);
        configView.setupViews();
        widgetController = new WidgetPicker(this);
    }

    private void onCreateWidgetClicked(View event) {
        widgetController.show2();
    }
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Pending edits are saved and live widgets redrawn each time the screen stops, so changes take
     * effect without a save button. Saving is skipped if setupContent has not yet set configView.
     */
    @Override
    protected void onStop() {
        if (configView != null) {
            configView.saveSettingsIfEditing();
        }
        YoHost.getInstance().getWidgetManager().refreshControllers();
        super.onStop ();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Guarded because configView is only assigned in setupContent, and a callback can arrive
        // before it runs.
        if (configView != null) {
            configView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        if (configView != null) {
            // Forwards the dialog id and chosen color unchanged to the configurator.
            configView.onColorPicked(dialogId, color);
        }
    }

}
