/*
 * Drives a home-screen widget's settings screen. It binds switches, a transparency seek bar, a
 * location picker and a theme selector to a working copy of the shared widget settings, and
 * renders a live preview of the widget. The owning activity first sets the widget id, type,
 * features, location-hidden flag and creation mode, then calls setupViews. setupViews fills the
 * controls from stored settings, clones those settings into editedSettings and builds the preview
 * controller. The switch, seek bar and color handlers each change editedSettings and redraw
 * through updatePreview, and buildResultIntent copies the chosen values back into the host's
 * stored settings when a widget is created or edited.
 */
package yo.widget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import rs.lib.DebugLog;
import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;
import yo.app.PermissionHelper;
import yo.app.R;
import yo.host.LocationPermissionHelper;
import yo.host.YoHost;
import yo.host.ui.location.LocationPickerActivity;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.repository.Options;
import yo.widget.forecast.ForecastWidget;

/**
 * Not an Activity itself; the hosting activity forwards onActivityResult,
 * onRequestPermissionsResult and onDestroy to it.
 */
public class WidgetConfigurator {
	private final Activity activity;
	private YoSwitch showControlsSwitch;
	/**
	 * When true, the Create Widget button is shown and leaving the screen saves nothing; when
	 * false, saveSettingsIfEditing writes the settings back.
	 */
	private boolean creatingWidget;
	private ThemeSelector settingsHelper;
	/**
	 * Stored settings from the host model; they give the initial control states and serve as
	 * ThemeSelector's default config.
	 */
	private WidgetState savedSettings;

	private TextView locationNameView;
	/**
	 * Location chosen for this widget; starts as "#home" when creating, otherwise the widget's
	 * stored id.
	 */
	private String locationId;
	private YoSwitch showLocationSwitch;

	private SeekBar transparencySeekBar;
	/**
	 * Working copy cloned from savedSettings with this widget's config added; preview edits land
	 * here until buildResultIntent copies fields back.
	 */
	private WidgetState editedSettings;
	private WidgetController widgetPreview;
	private PermissionHelper permissionHelper;
	private int widgetType;
	private YoSwitch roundedCornersSwitch;
	private YoSwitch boldFontSwitch;

	/**
	 * Set only while the geolocation warning is pending; dialogListener reads its result and then
	 * clears it.
	 */
	private LocationPermissionHelper messageDialog;
	private int widgetId;
	/**
	 * Hides the location title, the location row and the show-controls switch, and makes
	 * buildResultIntent return null instead of an intent.
	 */
	private boolean locationHidden;
	private WidgetFeatures features = new WidgetFeatures();

	public WidgetConfigurator(Activity activity) {
		this.activity = activity;
		permissionHelper = new PermissionHelper(activity);
		settingsHelper = new ThemeSelector(activity);
	}

	public void setCreatingWidget(boolean creatingWidget) {
		this.creatingWidget = creatingWidget;
	}

	/**
	 * Must run after setWidgetId, setWidgetType, setLocationHidden, setFeatures and
	 * setCreatingWidget, because each value is read here. Each control gets its initial state
	 * before its listener is attached, so setup does not call updatePreview while widgetPreview is
	 * still null.
	 */
	public void setupViews() {
		TextView locationTitleView = (TextView)activity.findViewById(R.id.location_title);
		locationTitleView.setText(Strings.get("Location"));
        locationTitleView.setVisibility(locationHidden ? View.GONE : View.VISIBLE);

        locationNameView = (TextView)activity.findViewById(R.id.location_name);
        locationNameView.setOnClickListener(view -> onLocationClicked(view));

		activity.findViewById(R.id.location_property).setVisibility(locationHidden ? View.GONE : View.VISIBLE);

		activity.findViewById(R.id.font_section).setVisibility(features.showFont ? View.VISIBLE : View.GONE);
		boldFontSwitch = (YoSwitch)activity.findViewById(R.id.bold_font);
		boldFontSwitch.setText(Strings.get("Bold font"));

		showLocationSwitch = (YoSwitch)activity.findViewById(R.id.show_location);
		showLocationSwitch.setVisibility(features.showLocation ? View.VISIBLE : View.GONE);
		// This default is overwritten below by setChecked from the widget config, whether or not
		// the location is hidden.
		if(!locationHidden) {
            showLocationSwitch.setText(Strings.get("Show Location"));
            showLocationSwitch.setChecked(true);
        }

        showControlsSwitch = (YoSwitch)activity.findViewById(R.id.show_controls_switch);
        showControlsSwitch.setText(Strings.get("Show controls"));
        showControlsSwitch.setVisibility(features.showControls ? View.VISIBLE : View.GONE);
		// A hidden location overrides the showControls feature flag.
		if(locationHidden) {
		    showControlsSwitch.setVisibility(View.GONE);
        }
		TextView iconsHeadingView = (TextView) activity.findViewById(R.id.weather_icons_label);
		iconsHeadingView.setText(Strings.get("Weather icons"));

		TextView colorHeadingView = (TextView)activity.findViewById(R.id.theme_label);
		colorHeadingView.setText(Strings.get("Theme"));


		savedSettings = YoHost.getInstance().getModel().getWidgetManager();
        // A widget with no stored config gets a fresh one pointing at "#home".
        WidgetConfig widgetInfo = savedSettings.getWidget(widgetId);
        if(savedSettings.getWidget(widgetId) == null) {
            widgetInfo = new WidgetConfig(widgetId, widgetType, "#home");
        }

		boldFontSwitch.setChecked(savedSettings.boldFont);
		boldFontSwitch.setOnCheckedChangeListener((button, checked) -> {
            onBoldFontChanged(button, checked);
        });

		showLocationSwitch.setChecked(widgetInfo.showLocation);
		showLocationSwitch.setOnCheckedChangeListener((button, checked) -> {
            onShowLocationChanged(button, checked);
        });

		// Edits go to a clone, so the stored settings stay unchanged until saved. The widget
		// config is added to the clone, and the handlers later look it up there with
		// getWidget(widgetId).
		editedSettings = (WidgetState) savedSettings.clone();
		editedSettings.addWidget(widgetInfo);
		settingsHelper.setDefaultConfig(savedSettings);
		settingsHelper.setConfig(editedSettings);
		settingsHelper.init();


    	// A new widget takes its controls default from the shared settings, except that type 3
    	// always starts with controls off. An existing widget keeps its own flag.
    	if (creatingWidget) {
    	    boolean visible = savedSettings.showControls;
			if (widgetType == 3) {
				visible = false;
			}
            showControlsSwitch.setChecked(visible);
            widgetInfo.setShowControls(visible);
		}
    	else {
            showControlsSwitch.setChecked(widgetInfo.isShowControls());
		}
    	showControlsSwitch.setOnCheckedChangeListener((button, checked) -> {
    	    onShowControlsChanged(button, checked);
        });

		transparencySeekBar = (SeekBar) activity.findViewById(R.id.background_alpha_seekBar);

        // Icon set is chosen in order: the stored one if present; otherwise "shape" when more than
        // one widget is stored; otherwise null, passed as is to ThemeSelector.
        String iconsThemeName = null;
        if (savedSettings.hasIconSet()) {
            iconsThemeName = savedSettings.getIconSet();
        }
        if (savedSettings.getWidgets().size() > 1 && iconsThemeName == null) {
            iconsThemeName = "shape";
        }
		settingsHelper.setSelectedTheme(iconsThemeName);
		settingsHelper.setMode(savedSettings.theme);
		TextView transparencyLabel = (TextView)activity.findViewById(R.id.background_alpha_label);
		transparencyLabel.setText(Strings.get("Transparency"));

		roundedCornersSwitch = (YoSwitch)activity.findViewById(R.id.rounded_corners);
		roundedCornersSwitch.setChecked(savedSettings.roundedCorners);
		roundedCornersSwitch.setText(Strings.get("Rounded corners"));
		roundedCornersSwitch.setOnCheckedChangeListener((button, checked) -> {
			onRoundedCornersChanged(button, checked);
		});

		View createWidgetButton = activity.findViewById(R.id.create_widget_button);
		createWidgetButton.setVisibility(creatingWidget ? View.VISIBLE : View.GONE);

		// setupControls copies the stored background alpha into editedSettings before setupPreview
		// styles the preview from it.
		setupControls();
		setupPreview();

		// Added last, after the preview exists, because both listeners end in updatePreview.
		settingsHelper.colorChangeListeners.add(locationListener);
    	settingsHelper.modeChangeListeners.add(alphaListener);
	}

	private void onLocationClicked(View view) {
		openLocationPicker();
	}

	private void onBoldFontChanged(CompoundButton button, boolean checked) {
	    editedSettings.boldFont = checked;
		updatePreview();
    }

	private void onShowLocationChanged(CompoundButton button, boolean checked) {
	    editedSettings.getWidget(widgetId).showLocation = checked;
		updatePreview();
    }

    private void onShowControlsChanged(CompoundButton button, boolean checked) {
        editedSettings.getWidget(widgetId).setShowControls(checked);
        updatePreview();
    }

	private void onRoundedCornersChanged(CompoundButton button, boolean checked) {
        editedSettings.roundedCorners = checked;

        refreshForecastWidget();
        updatePreview();
	}

	/**
	 * Fires on ThemeSelector color changes; its String payload becomes the icon set on
	 * editedSettings.
	 */
	private EventListener<String> locationListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			apply((String)e);
		}
		
		public void apply(String color) {
			editedSettings.setIconSet(color);
			updatePreview();
		}
	};

	/**
	 * Fires on ThemeSelector mode changes with an Integer payload. For any value other than 2, the
	 * seek bar is re-synced from the edited alpha; for example, alpha 0.25 gives progress 75. That
	 * setProgress may in turn fire the seek bar listener.
	 */
	private EventListener<Integer> alphaListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			apply((Integer)e);
		}

		public void apply(Integer alpha) {
			if(2 != alpha) {
				transparencySeekBar.setProgress((int) ((1 - editedSettings.getBackgroundAlpha()) * 100));
			}

			// Guards against events that arrive before setupPreview has built the controller.
			if(widgetPreview == null) {
				return;
			}

			refreshForecastWidget();
			updatePreview();
		}
	};
	
	/**
	 * When editing, leaving the screen writes the settings back through buildResultIntent and
	 * discards the returned intent. When creating, nothing is saved unless Create Widget is
	 * pressed.
	 */
	public void saveSettingsIfEditing() {
		if (!creatingWidget) {
			buildResultIntent();
		}
	}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A pick from the background_color control goes to editedSettings.backgroundColor, and any
     * other id goes to textColor. The forecast preview is refreshed first, and each setter then
     * redraws.
     */
    public void onColorPicked(int id, int color) {
        refreshForecastWidget();
        if (id == R.id.background_color) {
            setBackgroundAlpha(color);
        } else {
            setBackgroundColor(color);
        }
    }

    private void setBackgroundColor(int color) {
        editedSettings.textColor = color;
        settingsHelper.setTextBoxColor(color);
        updatePreview();
    }

    private void setBackgroundAlpha(int color) {
	    editedSettings.backgroundColor = color;
		settingsHelper.setBackgroundBoxColor(color);
		updatePreview();
    }

    /**
     * Request code 2 is the case handled in onActivityResult; overridePendingTransition(0, 0)
     * turns off the transition animation.
     */
    private void openLocationPicker() {
        Intent intent = new Intent(activity, LocationPickerActivity.class);
        activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Draws the wallpaper behind the preview when it can be read. The controller is styled from
     * editedSettings, disabled, made inactive, started, and redrawn on every event it dispatches.
     */
    private void setupPreview() {
        ImageView backgroundView = (ImageView)activity.findViewById(R.id.preview_background);
        Drawable wallpaperDrawable = getWallpaperDrawable();
        if (wallpaperDrawable != null) {
            backgroundView.setImageDrawable(wallpaperDrawable);
        }

        WidgetConfig params = editedSettings.getWidget(widgetId);
        YoHost host = YoHost.getInstance();
        WidgetHost widgetHost = host.getWidgetManager();
        widgetPreview = widgetHost.createController(activity, widgetType, params);

        widgetPreview.setStyle(editedSettings);
        widgetPreview.setEnabled(false);
        widgetPreview.setActive(false);

        widgetPreview.eventDispatcher.add((event) -> {
            onPreviewEvent(event);
        });
        widgetPreview.start();
		updatePreview();
    }

    private void onPreviewEvent(Event event) {
	    updatePreview();
    }

    /**
     * Any exception while reading the wallpaper yields null, which leaves the layout's own
     * background image in place.
     */
    private Drawable getWallpaperDrawable() {
        WallpaperManager wm = WallpaperManager.getInstance(activity);
        try {
            return wm.getDrawable();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the preview from scratch: it renders the controller's RemoteViews, sizes the holder
     * to the widget's size and swaps in the inflated view. It throws if the controller returns no
     * RemoteViews.
     */
    private void updatePreview() {
		ViewGroup scrollView = (ViewGroup)activity.findViewById(R.id.preview);
		ViewGroup holderView = (ViewGroup)activity.findViewById(R.id.preview_holder);
		RemoteViews remoteViews = widgetPreview.createRemoteViews();
		if (remoteViews == null) {
			throw new IllegalStateException("remoteViews is null");
		}

		WidgetHost widgetManager = YoHost.getInstance().getWidgetManager();
		WidgetOptions options = null;
		// getAppWidgetOptions exists only from API 16, hence the version check. Missing or invalid
		// options fall back to the host's default size for this widget type.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Bundle optionsBundle = AppWidgetManager.getInstance(activity).getAppWidgetOptions(widgetId);
			if (optionsBundle != null) {
				options = new WidgetOptions(optionsBundle);
			}
		}

		if (options == null || !options.isValid()) {
			options = widgetManager.getWidgetSize(activity, widgetType);
		}

		widgetPreview.setOptions(options);
		View widgetView = remoteViews.apply(activity.getApplicationContext(), holderView);
		// Orientation selects which of the two stored sizes applies; the chosen values are
		// converted with dpToPx before being set as layout sizes.
		boolean portrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		int widthDp = LayoutDirectionUtils.dpToPx(activity, portrait ? options.portraitWidth : options.landscapeWidth);
		int heightDp = LayoutDirectionUtils.dpToPx(activity, portrait ? options.portraitHeight : options.landscapeHeight);


		FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)holderView.getLayoutParams();
		frameParams.width = widthDp;
		frameParams.height = heightDp;
		holderView.setLayoutParams(frameParams);

		// The outer preview area is the widget height plus one base margin above and one below;
		// for example, 200 px with 16 px margins gives 232 px.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
		int margin = activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		layoutParams.height = heightDp + 2 * margin;
		scrollView.setLayoutParams(layoutParams);

		// Clearing first keeps exactly one rendered widget in the holder.
		holderView.removeAllViews();
		holderView.addView(widgetView);
    }

	public void setWidgetType(int widgetType) {
		this.widgetType = widgetType;
	}

    /**
     * Releases the preview controller, the ThemeSelector listeners, the cached wallpaper and the
     * permission helper; permissionHelper is null afterwards.
     */
    protected void onDestroy() {
        if(DebugLog.debugLogEnabled) DebugLog.logDebug("WidgetConfigurationActivity.onDestroy()");

        if(widgetPreview != null) {
            widgetPreview.dispose();
            widgetPreview = null;
        }
        settingsHelper.clearListeners();

        WallpaperManager.getInstance(activity).forgetLoadedWallpaper();
        permissionHelper.dispose();
        permissionHelper = null;
    }

    /**
     * A new widget defaults to "#home"; an existing widget reads its saved location from the
     * edited config.
     */
    private void setupControls() {
		locationId = "#home";
		if(!creatingWidget) {
			locationId = editedSettings.getWidget(widgetId).locationId;
		}

		updateLocationTitle();

		WidgetState hostSettings = YoHost.getInstance().getModel().getWidgetManager();

		// The seek bar shows transparency, the inverse of alpha: progress = (1 - alpha) * 100. Its
		// listener is attached after this initial setProgress so that setup does not redraw before
		// the preview exists.
		transparencySeekBar.setVisibility(View.VISIBLE);
		transparencySeekBar.setProgress((int) ((1 - hostSettings.getBackgroundAlpha()) * 100));

		editedSettings.setBackgroundAlpha(hostSettings.getBackgroundAlpha());
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Inverse mapping: progress 40 gives alpha 1 - 0.4 = 0.6. Each change also
				// refreshes a forecast preview before redrawing.
				editedSettings.setBackgroundAlpha(1 - seekBar.getProgress() / (float)100);
				refreshForecastWidget();
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		Button button = (Button)activity.findViewById(R.id.create_widget_button);
		button.setText(Strings.get("Create Widget"));
		button.setOnClickListener(view -> {
            onCreateWidgetClicked(view);
        });
	}

    private void onCreateWidgetClicked(View view) {

    	tryCreateWidget();
    }

	/**
	 * From API level Q, a widget set to "#home" while geolocation is enabled first shows a
	 * location warning; creation then continues from dialogListener.
	 */
	private void tryCreateWidget() {

		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "#home".equals(locationId) && locationManager.isGeoLocationEnabled()) {
			showGeoLocationWarning();
			return;
		}

		createWidgetAndFinish();
	}

	private void showGeoLocationWarning() {
		// Uses request code 2 and the given message; the listener is registered to fire once when
		// the permission flow ends.
		messageDialog = new LocationPermissionHelper(permissionHelper, 2);
		messageDialog.setAppName(Strings.get("YoWindow widgets are not able to display your current location."));
		messageDialog.permissionSignal.addOnce(dialogListener);
		messageDialog.requestLocationPermission();
	}

	/**
	 * Result code 3 abandons creation and keeps the screen open; any other result creates the
	 * widget.
	 */
	private EventListener dialogListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			int result = messageDialog.getResultCode();
			messageDialog = null;
			if(result == 3) {
				return;
			}


			createWidgetAndFinish();
		}
	};

    /**
     * Sets RESULT_OK with the intent from buildResultIntent, which is null when the location is
     * hidden, then closes the activity.
     */
    private void createWidgetAndFinish() {
        if(DebugLog.debugLogEnabled) DebugLog.logDebug("createWidgetAndFinish(), widgetId=" + widgetId);

        Intent resultValue = buildResultIntent();

        activity.setResult(Activity.RESULT_OK, resultValue);

		activity.finish();
	}

    /**
     * Writes into the host's stored settings rather than editedSettings. Alpha comes from the seek
     * bar, the icon set from ThemeSelector, the switch flags from the switches, and colors, theme
     * and corners from editedSettings. Both the preview and the host's controller for widgetId are
     * refreshed when they are ForecastWidgets.
     */
    private Intent buildResultIntent() {
        WidgetState settings = YoHost.getInstance().getModel().getWidgetManager();
        settings.setBackgroundAlpha(1 - transparencySeekBar.getProgress() / (float)100);
        settings.setIconSet(settingsHelper.getThemeName());
		settings.showControls = showControlsSwitch.isChecked();
        settings.backgroundColor = editedSettings.backgroundColor;
		settings.textColor = editedSettings.textColor;
		settings.theme = editedSettings.theme;
		settings.roundedCorners = editedSettings.roundedCorners;
		settings.boldFont = boldFontSwitch.isChecked();

		YoHost host = YoHost.getInstance();
		WidgetHost widgetManager = host.getWidgetManager();
		refreshForecastWidget();

		refreshForecastWidgetFromHost();

		// With the location hidden, only the stored options are invalidated; no intent is built or
		// passed to the widget host.
		if (locationHidden) {
			Options.getWrite().invalidate();
			return null;
		}

		// The extras carry the per-widget choices (location id, controls flag and location flag)
		// to the widget host's onWidgetConfigFinish.
		Intent intent = new Intent();
		intent.setClass(activity, WidgetConfigurationActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra("selectedId", locationId);
		intent.putExtra("showControls", showControlsSwitch.isChecked());
		intent.putExtra("showLocation", showLocationSwitch.isChecked());
		widgetManager.onWidgetConfigFinish(activity, widgetType, widgetId, intent);
		return intent;
	}

	/**
	 * Acts only when the preview controller is a ForecastWidget.
	 */
	private void refreshForecastWidget() {
		if (widgetPreview instanceof ForecastWidget) {
			((ForecastWidget) widgetPreview).doUpdateRemoteViews();
		}
	}

	/**
	 * Like refreshForecastWidget, but for the controller the host holds for this widget id; a null
	 * or non-forecast controller is skipped.
	 */
	private void refreshForecastWidgetFromHost() {
		WidgetHost wm = YoHost.getInstance().getWidgetManager();
		WidgetController forecastWidget = wm.getController(widgetId);
		if (forecastWidget instanceof ForecastWidget) {
			((ForecastWidget) forecastWidget).doUpdateRemoteViews();
		}
	}

    /**
     * Only successful results are handled. Code 2 comes from the location picker started by
     * openLocationPicker, and its "locationId" extra is asserted to be non-null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 2: {
                String id = data.getStringExtra("locationId");
                Utils.assertNotNull(id, "locationId null");
                onLocationSelected(id);
            }

            default:
                break;
        }
    }

    /**
     * Updates both the field and the edited widget config, then reloads current and forecast
     * weather for the preview's location before refreshing the title.
     */
    private void onLocationSelected(String locationId) {
        DebugLog.logDebug(locationId + " tapped");
        this.locationId = locationId;
        editedSettings.getWidget(widgetId).locationId = this.locationId;
        if (widgetPreview != null) {
            widgetPreview.refreshOnResume();
            LocationWeather weather = widgetPreview.getLocationHolder().getLocation().weather;
            weather.current.loadWeather(false);
            weather.forecast.loadWeather(false);
        }
        updateLocationTitle();
    }

    /**
     * A normal location is titled with its formatted name, or left empty if unknown. For "#home"
     * in any letter case, the title is "Home", with the resolved home location's title appended in
     * parentheses when it can be found, e.g. "Home (City)".
     */
    private void updateLocationTitle() {
	    if (locationHidden) return;

        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        LocationInfoCollection locationInfos = LocationInfoCollection.geti();
        LocationInfo info = locationInfos.get(locationId);
        String title = info != null ? info.formatTitle() : "";
        if(locationId.equalsIgnoreCase("#home")) {
            title = Strings.get("Home");
            String homeTitle = null;
            String homeLocationId = locationManager.resolveHomeId();
            if (homeLocationId != null) {
                info = locationInfos.get(homeLocationId);
                if(info != null) {
                    homeTitle = info.formatTitle();
                }
            }
            if(homeTitle != null) {
                title += " (" + homeTitle + ")";
            }
        }
        locationNameView.setText(title);
    }

    /**
     * Unknown ids are logged as severe and ignored.
     */
    public void onSuggestionSelected(String locationId, String title) {
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if(info == null){
            DebugLog.logSevere("onSuggestionSelected(), info is null, skipped");
            return;
        }
        setLocationInfo(info);
    }

    private void setLocationInfo(LocationInfo info) {
		locationId = info.getId();
        throw new RuntimeException("NOT implemented");
    }

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public void setLocationHidden(boolean locationHidden) {
		this.locationHidden = locationHidden;
	}

	/**
	 * Read by setupViews to show or hide the font, location and controls sections, so it must be
	 * called before setupViews.
	 */
	public void setFeatures(WidgetFeatures features) {
		this.features = features;
	}
}
