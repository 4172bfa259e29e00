/*
 * Hosts the configuration screen for a single app widget, handing almost all of the work to a
 * WidgetConfigurator. setupContent reads the widget id from the launching intent and finishes at
 * once if it is missing. Otherwise it feeds the configurator the new-widget flag, id, features and
 * type before setupViews. The lifecycle, permission, color-picker and activity-result callbacks
 * are forwarded to the configurator while it exists. onReleaseResources destroys it and sets it to
 * null, and every forwarding callback checks for that null.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import rs.lib.DebugLog;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class WidgetConfigurationActivity extends BaseActivity implements ColorPickerDialogListener {
	private WidgetConfigurator configController;
	private int widgetType;
    private int appWidgetId;
    private boolean isNewWidget;
    private WidgetFeatures settings = new WidgetFeatures();

    /**
     * The widget type is fixed per instance by the constructor and passed to the configurator in
     * setupContent.
     */
    public WidgetConfigurationActivity(int widgetType) {
		super(YoHost.getInstance().requestLoader);
		this.widgetType = widgetType;
	}

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		if (DebugLog.debugLogEnabled) DebugLog.logDebug("WidgetConfigurationActivity.onCreate()");

		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		setContentView(R.layout.widget_configuration_layout);
		handleIntent(getIntent());
		configController = new WidgetConfigurator(this);
        // Without the extra, the screen treats the widget as newly created.
        this.isNewWidget = getIntent().getBooleanExtra("extra_new_widget", true);
        configController.setCreatingWidget(isNewWidget);
		configController.setWidgetId(appWidgetId);
		configController.setFeatures(settings);
		configController.setWidgetType(widgetType);
		// setupViews is called after every setter, so id, features and type are already set when
		// views are built.
		configController.setupViews();
	}

	@Override
	protected void onReleaseResources() {
		if (DebugLog.debugLogEnabled) DebugLog.logDebug("WidgetConfigurationActivity.onDestroy()");
		if (configController != null) {
			configController.onDestroy();
			configController = null;
		}
	}

    @Override
    protected void onStop() {
        if (configController != null) {
            // Leaving the screen while editing an existing widget saves its settings here.
            configController.saveSettingsIfEditing();
        }
        super.onStop();
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (configController != null) configController.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onColorSelected(int requestCode, int color) {
		if (configController != null) configController.onColorPicked(requestCode, color);
	}

	@Override
	public void onDialogDismissed(int requestCode) {}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Below Honeycomb, returning null lets the layout inflater fall back to its default view
		// creation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return null;
		return super.onCreateView(parent, name, context, attrs);
	}

	private void handleIntent(Intent intent) {
		setIntent(intent);
		DebugLog.logDebug("WidgetConfigurationActivity.onNewIntent()");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.logDebug("onActivityResult, requestCode=" + requestCode);
		// Results arriving before the activity is ready are dropped.
		if (!isReady()) return;
		// Request code 1 is the location search. It returns a location id in "extraLocationId",
		// which is resolved to a title through the location collection. Every other code goes to
		// the configurator.
		if (requestCode != 1) {
			configController.onActivityResult(requestCode, resultCode, data);
		} else {
            String locationId = data.getStringExtra("extraLocationId");
            LocationInfo info = LocationInfoCollection.geti().get(locationId);
            configController.onSuggestionSelected(locationId, info.formatTitle());
        }
	}

    /**
     * The configurator receives the settings object in setupContent, so replacing it afterwards
     * does not reach the configurator.
     */
    public void setSettings(WidgetFeatures s) {
        settings = s;
    }


}
