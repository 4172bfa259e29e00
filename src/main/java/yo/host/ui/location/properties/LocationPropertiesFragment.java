/*
 * Shows and edits one location's settings: landscape, weather providers in a child fragment, a
 * season override shown only in dev mode, and, on the home screen, a choice between the device's
 * current location and a fixed home. The location ids come from the host activity's intent in
 * createContentView. Every later change goes through refreshUi, which rebuilds the views from
 * LocationManager state and these fields. Searches and the landscape picker run as separate
 * activities, and their results come back through onActivityResult, keyed by request code. Back or
 * the up button calls saveChanges, which writes the season and finishes with a result intent of
 * change flags.
 */
package yo.host.ui.location.properties;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util2.CompatUtils;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;
import rs.lib.time.DateUtil;

import yo.app.PermissionHelper;
import yo.app.PermissionResultCallback;
import yo.app.R;
import yo.host.PermissionList;
import yo.host.YoHost;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.weather.WeatherPropertiesFragment;
import yo.lib.android.BaseFragment;
import yo.lib.android.view.YoSwitch;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;

public class LocationPropertiesFragment extends BaseFragment {
	/**
	 * Request codes for startActivityForResult; dispatchActivityResult uses them to route each
	 * result to its handler.
	 */
	private static final int COMMAND_LANDSCAPE = 2;
	private static final int COMMAND_LOCATION_SEARCH = 3;
	private ViewGroup rootView;
	private boolean openedPermissionsSettings;
	private PermissionHelper permissionHelper;
	private boolean landscapeChanged;
	private LocationManager locationManager;
	private GeoLocationInfo geoLocationInfo;
	private boolean canDelete = true;
	private String locationId;
	/**
	 * The id after LocationManager.resolveId, used to look up the LocationInfo; for a geo home,
	 * getLocationInfo re-resolves it from "#home" on every call.
	 */
	private String resolvedLocationId;
	private boolean isHome;
	/**
	 * Set while code changes the use-current switch itself, so onUseCurrentToggled ignores those
	 * changes; refreshUi also checks it before touching the season switch listener.
	 */
	private boolean updatingGeoSwitch;
	private boolean locationRenamed;
	private boolean locationChanged;
	private TextView landscapeTitleView;
	private String selectedSeason = null;
	private TextView seasonNameView;
	/**
	 * Set when refreshUi runs while paused; the weather fragment is then rebuilt from onResume
	 * instead.
	 */
	private boolean pendingWeatherRefresh;
	// never assigned, so the weather section is always created in createContentView()
	private Bundle savedState;
	private AlertDialog renameDialog;
	private String lastGeoLocationId;
	private String[] seasonNames;
	private View.OnClickListener landscapeClickListener = (View v) -> onLandscapeClick(v);
	private View.OnClickListener seasonClickListener = (View v) -> onSeasonOverrideClick(v);

	private YoSwitch useCurrentSwitch;
	private TextView landscapeNameView;
	/**
	 * Non-null only while a landscape manifest load is running, which keeps getLandscapeName from
	 * starting a second load; onLandscapeLoaded clears it.
	 */
	private Task2 landscapeLoadTask;
	private EventListener landscapeLoadListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			onLandscapeLoaded((Event)event);
		}
	};

	/**
	 * Detaches the listener and clears the task before anything else, so the getLandscapeName call
	 * below may start a new load if the manifest is still missing. A failed load leaves the label
	 * as it was.
	 */
	private void onLandscapeLoaded(Event e) {
		Task2 task = landscapeLoadTask;
		landscapeLoadTask.onFinishSignal.remove(landscapeLoadListener);
		landscapeLoadTask = null;
		if (!task.isSuccess()) {
			return;
		}
		landscapeNameView.setText(getLandscapeName());
	}

	private TextView seasonTitleView;
	private boolean unusedFlag = false;
	private SwitchCompat overrideSeasonSwitch;
	
	/**
	 * Unchecking disables the season controls at once, while checking asks for confirmation first.
	 * OK enables the controls and opens the season picker. Cancel, or dismissing the dialog by
	 * back, reaches the cancel listener, which unchecks the switch; that re-enters this listener
	 * unchecked and disables the controls again.
	 */
	private CompoundButton.OnCheckedChangeListener overrideSeasonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!overrideSeasonSwitch.isChecked()) {
				setSeasonControlsEnabled(false);
				return;
			}
			String title = Strings.get("Warning").toUpperCase();
			String locationName = getLocationInfo().formatTitle();
			// A geo home is named "Current Location" here instead of the resolved city title.
			String question = Strings.format("Do you really want to override the season for {0}?", isGeoLocation() ? Strings.get("Current Location") : locationName);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(question);
			builder.setTitle(title);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setSeasonControlsEnabled(true);
					showSeasonDialog();
				}
			});
			builder.setNegativeButton(Strings.get("Cancel"), (dialog, which) -> dialog.cancel());
			builder.setOnCancelListener(dialog -> overrideSeasonSwitch.setChecked(false));
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	/**
	 * Read by refreshUi to decide whether to rebuild the weather fragment now or defer it to
	 * onResume.
	 */
	private boolean paused = false;

	public LocationPropertiesFragment() {
		setLogTag("LocationPropertiesFragment");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOptionsMenuEnabled(true);
		this.permissionHelper = new PermissionHelper(getActivity());
	}

	/**
	 * Has side effects that other methods depend on. Each call reloads geoLocationInfo from the
	 * manager, re-resolves "#home" for a geo home whose geo info has an id, and records the last
	 * geo id. It then looks up resolvedLocationId, so the result can be null. refreshUi and
	 * saveChanges read geoLocationInfo only after a call to this method.
	 */
	private LocationInfo getLocationInfo() {
		geoLocationInfo = locationManager.getGeoLocationInfo();
		if (isGeoLocation() && geoLocationInfo.getLocationId() != null) {
			resolvedLocationId = locationManager.resolveId("#home");
		}
		this.lastGeoLocationId = locationManager.getLastGeoLocationId();
		return LocationInfoCollection.geti().get(resolvedLocationId);
	}

	/**
	 * Resolves the city location that the properties are applied to.
	 */
	private LocationInfo getCityLocationInfo() {
		// A missing location gives null; otherwise the id is mapped through resolveCityId, so
		// renames, seasons and landscapes are stored on the city entry.
		LocationInfo info = getLocationInfo();
		if (info == null) {
			return null;
		}
		String id = locationManager.resolveCityId(info.getId());
		return LocationInfoCollection.geti().get(id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button saves and finishes through the same path as back, and the event is
		// consumed.
		if (item.getItemId() == android.R.id.home) {
			handleBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.action_rename) {
			showRenameDialog();
		}

		// Rename and make-home both fall through to the superclass after acting.
		if (item.getItemId() == R.id.action_make_home) {
			makeHome();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.location_properties_menu, menu);
		MenuItem item = menu.findItem(R.id.action_rename);
		item.setTitle(Strings.get("Rename"));
		// Rename is offered only when a LocationInfo exists, and make-home only when this screen
		// is not already the home.
		item.setVisible(getLocationInfo() != null);
		item = menu.findItem(R.id.action_make_home);
		item.setTitle(Strings.get("Set as Home"));
		item.setVisible(!isHome);
	}

	@Override
	public View createContentView(LayoutInflater layoutInflater, ViewGroup root, Bundle savedInstanceState) {

		// Order matters: locationManager must be set before resolveId, and isHome must be read
		// before replaceWeatherFragment, because isGeoLocation depends on both.
		rootView = (ViewGroup)layoutInflater.inflate(R.layout.location_properties_layout, root, false);
		locationManager = YoHost.getInstance().getModel().getLocationManager();
		View advancedView = rootView.findViewById(R.id.advanced_section);
		advancedView.setVisibility(DebugFlags.debug ? View.VISIBLE : View.GONE);

		Intent intent = getActivityIntent();
		locationId = intent.getStringExtra("extra_location_id");
		resolvedLocationId = locationManager.resolveId(locationId);

		isHome = intent.getBooleanExtra("extra_is_home", false);
		if (savedState == null) {
			replaceWeatherFragment();
		}
		rootView.findViewById(R.id.home_properties).setVisibility(isHome ? View.VISIBLE : View.GONE);
		if (isHome) {
			updateHomeSection();
		}

		// trace if resolvedLocationInfo is null why it is so
		if (getLocationInfo() == null) {
			String message = "myResolvedInfo is null, myResolvedId=" + resolvedLocationId + ", myLocationId=" + locationId + ", myIsGeoLocation=" + isGeoLocation();
			// In dev mode a missing LocationInfo throws; otherwise it is only logged to analytics
			// and the screen goes on, so later code has to handle a null info.
			if (DebugFlags.devMode) {
				throw new RuntimeException(message);
			} else {
				DebugLog.analyticsAssert2("LocationPropertiesActivity.onCreate(), myResolvedInfo is null", message);
			}
		}

		canDelete = intent.getBooleanExtra("canDelete", false);

		refreshUi();

		// Read after refreshUi so the flag survives recreation while the user is in system
		// settings; restoreGeoSwitchState acts on it after the user returns.
		if (savedInstanceState != null) {
			openedPermissionsSettings = savedInstanceState.getBoolean("opened_permissions_settings", false);
		}

		return rootView;
	}

	@Override
	public void onViewDestroyed() {
		permissionHelper.dispose();
		permissionHelper = null;
		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
		}
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only this flag is saved; everything else is rebuilt from the intent and LocationManager.
		outState.putBoolean("opened_permissions_settings", openedPermissionsSettings );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// PermissionHelper routes the result to the callback registered in enableCurrentLocation.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Turns off geo location and stores the shown locationId as the fixed home. The home section
	 * is then revealed, and refreshUi hides the make-home menu item, because isHome is now true.
	 */
	private void makeHome() {
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		locationManager.setGeoLocationEnabled(false);
		locationManager.setFixedHomeId(locationId);
		locationChanged = true;
		isHome = true;
		rootView.findViewById(R.id.home_properties).setVisibility(View.VISIBLE);
		refreshUi();
	}

	/**
	 * Edits the name of the city entry, which may differ from the resolved location. The cursor is
	 * placed at the end of the current name. The dialog is kept in renameDialog until it is
	 * dismissed.
	 */
	private void showRenameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Strings.get("Rename"));
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		@SuppressLint("InflateParams")
		View editLocationDialogLayout = inflater.inflate(R.layout.rename_location_dialog, null);
		final EditText locationNameInput = (EditText) editLocationDialogLayout.findViewById(R.id.location_name);
		locationNameInput.setHint(Strings.get("Name"));
		final LocationInfo info = getCityLocationInfo();
		String name = info.getName();
		locationNameInput.setText(name);
		if (!TextUtils.isEmpty(name)) {
			locationNameInput.setSelection(name.length());
		}
		builder.setView(editLocationDialogLayout);
		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(di -> onRenameDialogDismissed(di));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, Strings.get("Ok"), (di,w) -> onOkClick(di, w));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Strings.get("Cancel"), (di,w) -> onCancelClick(di, w));
		// The positive button's click handler can only be replaced once the dialog is shown,
		// because the button does not exist before then.
		dialog.setOnShowListener(di -> setupRenameDialog(dialog, locationNameInput, info, di));
		dialog.show();
		renameDialog = dialog;

		locationNameInput.setOnFocusChangeListener((v, hasFocus) -> focusKeyboardOnView(v, hasFocus));
		locationNameInput.requestFocus();
	}

	private void onRenameDialogDismissed (DialogInterface dialog) {
		renameDialog = null;
	}

	/**
	 * Replacing the button's own click listener skips AlertDialog's automatic dismiss, so an empty
	 * name leaves the dialog open; applyRename dismisses it itself.
	 */
	private void setupRenameDialog(final AlertDialog dialog, final EditText locationNameInput, final LocationInfo info, DialogInterface dialogInterface) {
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setOnClickListener((View view) -> applyRename(locationNameInput, info, dialog, view));

		InputMethodManager imm = (InputMethodManager) button.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(locationNameInput, 0);
	}

	/**
	 * The text is trimmed, so "  Paris " becomes "Paris". A blank or whitespace-only entry returns
	 * without closing the dialog. locationRenamed is set only when the name really differs, yet
	 * the name is applied either way. saveChanges reports the flag.
	 */
	private void applyRename(EditText locationNameInput, LocationInfo info, AlertDialog dialog, View view) {
		String name = locationNameInput.getText().toString();
		if (!TextUtils.isEmpty(name)) {
			name = name.trim();
		}
		if (name.isEmpty()) {
			return;
		}
		if (!info.getName().equals(name)) {
			locationRenamed = true;
		}

		info.setName(name);
		info.apply();

		refreshUi();
		dialog.dismiss();
	}

	private void focusKeyboardOnView(View v, boolean hasFocus) {
		// Posting defers the keyboard change until the focus change has been handled.
		v.post(() -> toggleSoftKeyboard(hasFocus, v));
	}

	private void toggleSoftKeyboard(boolean showSoftKeyboard, View v) {
		InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (showSoftKeyboard) {
			inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		} else {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * The navigation icon needs both geo mode and the fine-location permission. The switch is
	 * checked only if the location service is also on. Its listener is detached during setChecked,
	 * so this sync does not run onUseCurrentToggled. refreshUi calls this even when the home
	 * section is hidden.
	 */
	private void updateHomeSection() {
		ImageView imageView = (ImageView) rootView.findViewById(R.id.image_home);
		boolean isGeo = isGeoLocation();
		boolean hasLocationPermission = CompatUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
		imageView.setImageResource(isGeo && hasLocationPermission ? R.drawable.ic_near_me_grey_24dp : R.drawable.ic_home_grey600_24dp);

		final Button button = (Button) rootView.findViewById(R.id.change_button);
		button.setOnClickListener(v -> onChangeLocationClick(v));
		button.setText(Strings.get("Change"));

		useCurrentSwitch = (YoSwitch) rootView.findViewById(R.id.use_current);
		useCurrentSwitch.setText(Strings.get("Use current location"));
		useCurrentSwitch.setOnCheckedChangeListener(null);
		useCurrentSwitch.setChecked(isGeo && hasLocationPermission && ActivityLauncher.isLocationServiceEnabled(getActivity()));
		useCurrentSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onUseCurrentToggled(buttonView, isChecked));

		TextView nameView = (TextView)rootView.findViewById(R.id.name_home);
		nameView.setText(getHomeTitle());
	}

	private void onChangeLocationClick(View view) {
		openLocationSearch();
	}

	/**
	 * Ignores changes made by this class's own code. Checking the switch passes through two gates,
	 * permission and location service, before geo location is turned on; unchecking goes back to
	 * the fixed home.
	 */
	private void onUseCurrentToggled(CompoundButton buttonView, boolean isChecked) {
		if (updatingGeoSwitch) {
			return;
		}
		// Android permissions check
		if (isChecked && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityLauncher.isPermissionBlocked(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				// explain that location access is blocked for the app
				showLocationPermissionRationale();
				useCurrentSwitch.setChecked(false);
				return;
			}
		}
		// The flag lets restoreGeoSwitchState re-check the switch on resume if the user turns the
		// service on in settings.
		if (isChecked && !ActivityLauncher.isLocationServiceEnabled(getActivity())) {
			// geo location control off
			openedPermissionsSettings = true;
			ActivityLauncher.openLocationServiceSettings(getActivity());
			// The guard keeps this setChecked(false) from running this handler again.
			updatingGeoSwitch = true;
			useCurrentSwitch.setChecked(false);
			updatingGeoSwitch = false;
			return;
		}
		if (isChecked) {
			enableCurrentLocation();
		} else {
			switchToFixedHome();
		}
	}

	/**
	 * The single button opens this app's system settings page, where a blocked permission can be
	 * granted again.
	 */
	private void showLocationPermissionRationale() {
		final FragmentActivity activity = getActivity();
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		String text = Strings.get("Location access restricted for YoWindow.") + " " + Strings.get("Enable location access in YoWindow system settings.");
		b.setMessage(text);
		b.setPositiveButton(Strings.format("Open {0}", Strings.getSettingsName()), (DialogInterface dialog, int which) -> onOpenSettingsClick(dialog, which));
		AlertDialog dialog = b.create();
		dialog.show();
	}

	private void onOpenSettingsClick(DialogInterface dialog, int which) {
		Intent intent = ActivityLauncher.createAppSettingsIntent(getActivity());
		startActivity(intent);
		openedPermissionsSettings = true;
	}

	/**
	 * Falls back to a localized "Home ?" when no LocationInfo resolves.
	 */
	private String getHomeTitle() {
		LocationInfo info = getLocationInfo();
		String name = info != null ? info.formatTitleWithSubtitle() : null;
		if (name == null) {
			name = Strings.get("Home") + " ?";
		}
		return name;
	}

	/**
	 * Keeps updatingGeoSwitch set for the whole flow, so its own setChecked calls are ignored.
	 * With the service off, it unchecks the switch and opens location settings, ignoring devices
	 * that have no such screen. On M and later, without permission, it requests permission and
	 * returns with the guard still set. A denial unchecks the switch; a grant calls this method
	 * again. Otherwise geo location is enabled.
	 */
	private void enableCurrentLocation() {
		updatingGeoSwitch = true;
		if (!ActivityLauncher.isLocationServiceEnabled(getActivity())) {
			YoSwitch button = (YoSwitch)rootView.findViewById(R.id.use_current);
			button.setChecked(false);
			updatingGeoSwitch = false;
			try {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			catch (ActivityNotFoundException e) {
			}
			return;
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// A request is made when the permission is missing; otherwise geo location is turned on
			// directly.
			if (!CompatUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				String[] permissionList = PermissionList.getLocationPermissions();
				permissionHelper.requestPermissions(2, permissionList, new PermissionResultCallback() {
					@Override
					public void onResult(int[] grantResults) {
						if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
							YoSwitch button = (YoSwitch) rootView.findViewById(R.id.use_current);
							button.setChecked(false);
						} else {
							enableCurrentLocation();
						}
						updatingGeoSwitch = false;
					}
				});
				return;
			}
		}

		locationManager.setGeoLocationEnabled(true);
		locationChanged = true;
		// Called for its side effects: with geo now enabled, this refreshes geoLocationInfo and
		// resolves resolvedLocationId from "#home" before refreshUi reads them.
		getLocationInfo();
		refreshUi();
		updatingGeoSwitch = false;
		Toast.makeText(getActivity(), Strings.get("Current Location") + ": " + getHomeTitle(), Toast.LENGTH_SHORT).show();
	}


	private void openLocationSearch() {
		startLocationSearch("", COMMAND_LOCATION_SEARCH);
	}


	/**
	 * Launches nothing when the server URL is null, and only reports the failure. CLEAR_TOP reuses
	 * an existing search activity, and the query, server URL and UI language are passed as extras.
	 */
	private void startLocationSearch(String query, int requestCode) {
		Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra("query", query);
		String url = YoServer.geti().locationServerUrl;
		if (url == null) {
			DebugLog.failWithMessage("locationServerUrl is null, skipped");
			return;
		}
		intent.putExtra("extraServerUrl", url);
		intent.putExtra("extraLanguage", Strings.getLanguage(Strings.getLocale()));
		startActivityForResult(intent, requestCode);
	}

	private void onLandscapeClick(View v) {
		openLandscapeOrganizer();
	}

	/**
	 * The organizer gets both ids plus the landscape currently assigned, and returns its choice
	 * under COMMAND_LANDSCAPE.
	 */
	private void openLandscapeOrganizer () {
		Intent intent = new Intent();
		intent.putExtra("locationId", locationId);
		intent.putExtra("resolvedLocationId", resolvedLocationId);
		intent.putExtra("selectedLandscapeId", YoHost.getInstance().getRandomLandscapeSettings().findLandscapeIdForLocation(locationId));
		intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		intent.putExtra("extra_landscape_selection_mode", true);
		startActivityForResult(intent, COMMAND_LANDSCAPE);
	}

	/**
	 * With no assigned landscape, the result is the localized "Default", and with a loaded
	 * manifest, the manifest's localized name. A remote landscape without a manifest starts one
	 * load and shows "" until onLandscapeLoaded sets the name. While a load is running, "" is
	 * returned without starting another. A local landscape with no manifest also gives "".
	 */
	private String getLandscapeName() {
		String defaultName = Strings.get("Default");
		String landscapeId = YoHost.getInstance().getRandomLandscapeSettings().findLandscapeIdForLocation(locationId);
		if (landscapeId == null) {
			return defaultName;
		}
		String result = "";

		LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
		if (landscapeInfo != null  && landscapeInfo.getManifest() != null) {
			result = Strings.get(landscapeInfo.getManifest().getName());
		} else if (LandscapeInfo.isRemote(landscapeId)) {
			if (landscapeLoadTask != null) {
				return "";
			}
			Task2 task = new LandscapeManifestLoadTask(landscapeId);
			task.onFinishSignal.add(landscapeLoadListener);
			landscapeLoadTask = task;
			task.start();
		}
		return result;
	}

	private void onSeasonOverrideClick(View view) {
		showSeasonDialog();
	}


	/**
	 * indexOf gives -1 when selectedSeason is not in SEASONS, and the dialog then starts with no
	 * item checked.
	 */
	protected void showSeasonDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		int selected = SeasonMap.SEASONS.indexOf(selectedSeason);
		dialogBuilder.setTitle(Strings.get("Override current season"));
		dialogBuilder.setSingleChoiceItems(seasonNames, selected, (DialogInterface dialog, int which) -> onSeasonSelected(dialog, which));
		dialogBuilder.setOnCancelListener(dialog -> onSeasonDialogCancelled(dialog));
		dialogBuilder.create().show();

	}

	/**
	 * which indexes seasonNames, which refreshUi builds in SEASONS order, so setSeason maps it
	 * back to the same season id.
	 */
	private void onSeasonSelected(DialogInterface dialog, int which) {
		setSeason(which);
		dialog.dismiss();
	}

	/**
	 * Cancelling the picker turns the override off; that re-enters overrideSeasonListener, which
	 * disables the season controls.
	 */
	private void onSeasonDialogCancelled(DialogInterface dialog) {
		overrideSeasonSwitch.setChecked(false);
	}

	/**
	 * The choice is only held here and in the label; saveChanges persists it, and only if the
	 * override switch is still checked.
	 */
	private void setSeason(int which) {
		selectedSeason = SeasonMap.SEASONS.get(which);
		String name = SeasonMap.SEASON_NAMES.get(selectedSeason);
		seasonNameView.setText(Strings.get(name));
	}

	private void setSeasonControlsEnabled(boolean enabled) {
		seasonTitleView.setEnabled(enabled);
		seasonNameView.setEnabled(enabled);
	}

	@Override
	public void onResume() {
		paused = false;
		// Both tasks are posted, so they run after onResume returns, the weather refresh first.
		SystemContext.getInstance().getMainHandler().post(() -> refreshWeatherIfPending());
		SystemContext.getInstance().getMainHandler().post(() -> restoreGeoSwitchState());
		super.onResume();
	}

	private void refreshWeatherIfPending() {
		if (pendingWeatherRefresh) {
			replaceWeatherFragment();
			pendingWeatherRefresh = false;
		}
	}

	/**
	 * Acts only after a trip to settings, and clears the flag first so it runs once per trip. If
	 * the switch is off, the permission is not blocked and the service is on, it checks the
	 * switch. That fires onUseCurrentToggled, which may still request the permission.
	 */
	private void restoreGeoSwitchState() {
		if (!openedPermissionsSettings) {
			return;
		}
		openedPermissionsSettings = false;
		// location module turned on while the properties screen was open, check if location permissions are granted
		if (!useCurrentSwitch.isChecked()) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean isDenied = ActivityLauncher.isPermissionBlocked(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
				boolean isLocationModuleOn = ActivityLauncher.isLocationServiceEnabled(getActivity());
				if (!isDenied && isLocationModuleOn) {
					useCurrentSwitch.setChecked(true);
				}
			}
		}
	}

	@Override
	public boolean handleBackPressed() {
		saveChanges();
		return true;
	}

	/**
	 * A null seasonId clears the override. getCityLocationInfo runs before isGeoLocation, which
	 * also refreshes geoLocationInfo, so a geo home writes to the fresh geo info and other
	 * locations write to the city entry. Location changes are reported only for the home screen.
	 * The weather child adds its own extras, and the manager is invalidated and applied before
	 * finishing.
	 */
	private void saveChanges() {
		Intent intent = new Intent();

		String seasonId = overrideSeasonSwitch.isChecked() ? selectedSeason : null;
		LocationInfo info = getCityLocationInfo();
		if (isGeoLocation()) {
			geoLocationInfo.setSeasonId(seasonId);
			geoLocationInfo.apply();
		} else {
			if (info != null) {
				info.setSeasonId(seasonId);
				info.apply();
			}
		}

		intent.putExtra("extra_location_id", locationId);
		intent.putExtra("exta_location_changed", locationChanged && isHome);
		intent.putExtra("extra_location_renamed", locationRenamed);
		intent.putExtra("extra_landscape_changed", landscapeChanged);

		WeatherPropertiesFragment weatherPropertiesFragment = (WeatherPropertiesFragment) getChildFragmentManager().findFragmentById(R.id.weather_section);
		if (weatherPropertiesFragment != null) {
			weatherPropertiesFragment.addLocationExtra(intent);
		}

		locationManager.invalidate();
		locationManager.apply();
		finishWithResult(Activity.RESULT_OK, intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		dispatchActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Unknown request codes are ignored.
	 */
	private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case COMMAND_LANDSCAPE:
				handleLandscapeResult(resultCode, data);
				break;

			case COMMAND_LOCATION_SEARCH:
				handleLocationSearchResult(resultCode, data);
				break;
		}
	}

	/**
	 * A missing intent or a non-OK result changes nothing. The chosen id becomes both locationId
	 * and resolvedLocationId without resolving. On the home screen, it also disables geo location
	 * and becomes the fixed home.
	 */
	private void handleLocationSearchResult(int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		switch (resultCode) {
			case Activity.RESULT_OK:
				String resultId = data.getStringExtra("extraLocationId");
				this.locationId = resultId;
				resolvedLocationId = locationId;
				locationChanged = true;
				if (isHome) {
					// update fixed home
					LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
					locationManager.setGeoLocationEnabled(false);
					this.locationManager.setFixedHomeId(resultId);
					locationManager.setFixedHomeId(resultId);
				}
				refreshUi();
				break;
			default:
				break;
		}
	}

	/**
	 * Reverts the screen to the stored fixed home: both ids take that id and geo location is
	 * disabled.
	 */
	private void switchToFixedHome() {
		LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
		String id = lm.getFixedHomeId();
		locationId = id;
		resolvedLocationId = id;
		lm.setGeoLocationEnabled(false);
		locationManager.setFixedHomeId(id);
		locationChanged = true;
		refreshUi();
	}

	/**
	 * Rebuilds the whole screen from current state: the weather fragment (deferred while paused),
	 * the menu, the title, the landscape label, the season section, the debug location id and the
	 * home section.
	 */
	private void refreshUi() {

		if (paused) {
			pendingWeatherRefresh = true;
		} else {
			replaceWeatherFragment();
		}

		refreshOptionsMenu();
		setActivityTitle(getLocationTitle());

		TextView weatherCaption = (TextView) rootView.findViewById(R.id.weatherCaption);
		weatherCaption.setText(Strings.get("Weather"));
		View landscapeCaption = rootView.findViewById(R.id.landscape_label);
		landscapeCaption.setOnClickListener(landscapeClickListener );

		landscapeTitleView = (TextView) rootView.findViewById(R.id.landscape_title);
		landscapeTitleView.setText(Strings.get("Landscape"));

		landscapeNameView = (TextView) rootView.findViewById(R.id.landscape_name);
		landscapeNameView.setText(getLandscapeName());

		LocationInfo info = getCityLocationInfo();

		// The season override is shown only in dev mode and only when a city entry exists.
		boolean advancedSectionVisible = DebugFlags.devMode && info != null;


		TextView advancedCaption = (TextView) rootView.findViewById(R.id.advancedCaption);
		advancedCaption.setText(Strings.get("Advanced"));

		View seasonOverrideView = rootView.findViewById(R.id.season_override);
		seasonOverrideView.setVisibility(advancedSectionVisible ? View.VISIBLE : View.GONE);
		seasonTitleView = (TextView) rootView.findViewById(R.id.title_season_override);
		seasonTitleView.setText(Strings.get("Override current season"));
		seasonTitleView.setOnClickListener(seasonClickListener);
		
		// The season source is the geo info for a geo home, else the city entry, else summer when
		// there is no entry. A null season means no override: the switch is unchecked and winter
		// is preselected. For example, a city with no season gives overrideSeason false,
		// selectedSeason winter, and disabled controls.
		String season = null;
		if (isGeoLocation()) {
			season = geoLocationInfo.getSeasonId();
		}
		else if (info != null) {
			season = info.getSeasonId();
		}
		else {
			season = SeasonMap.SEASON_SUMMER;
		}
		
		selectedSeason = season;
		if (selectedSeason == null) selectedSeason = SeasonMap.SEASON_WINTER;
	
		String seasonName = SeasonMap.SEASON_NAMES.get(selectedSeason);
		seasonNameView = (TextView) rootView.findViewById(R.id.season_name);
		seasonNameView.setOnClickListener(seasonClickListener);
		seasonNameView.setVisibility(seasonName == null ? View.GONE : View.VISIBLE);

		if (seasonName != null) {
			seasonNameView.setText(Strings.get(seasonName));
		}

		boolean locationIdVisible = DebugFlags.debug || DebugFlags.enabled;
		boolean overrideSeason = season != null;
		overrideSeasonSwitch = (SwitchCompat) rootView.findViewById(R.id.override_season);

		// Only during a geo switch update is the listener detached before setChecked; it is
		// reattached right after in every case.
		if (updatingGeoSwitch) {
			overrideSeasonSwitch.setOnCheckedChangeListener(null);
		}
		overrideSeasonSwitch.setChecked(overrideSeason);
		overrideSeasonSwitch.setOnCheckedChangeListener(overrideSeasonListener);
		setSeasonControlsEnabled(overrideSeason);

		// Rebuilt on every refresh, in SEASONS order, so positions match the indexes
		// showSeasonDialog uses.
		seasonNames = new String[SeasonMap.SEASONS.size()];
		for (int i = 0, n = SeasonMap.SEASONS.size(); i < n; ++i) {
			String value = SeasonMap.SEASONS.get(i);
			String title = SeasonMap.SEASON_NAMES.get(value);
			seasonNames[i] = Strings.get(title);
		}

		View locationIdContainer = rootView.findViewById(R.id.locationIdBlock);
		locationIdContainer.setVisibility(locationIdVisible ? View.VISIBLE : View.GONE);
		if (locationIdVisible) {
			TextView locationIdLabel = (TextView) rootView.findViewById(R.id.locationIdLabel);
			locationIdLabel.setText(Strings.get("Location ID"));
			TextView locationIdTextView = (TextView) rootView.findViewById(R.id.locationId);
			// stripGn is applied only to the shown text; the stored id keeps its form.
			locationIdTextView.setText(LocationUtil.stripGn(resolvedLocationId));
			locationIdTextView.setVisibility(locationIdVisible ? View.VISIBLE : View.GONE);
		}

		updateHomeSection();
	}

	/**
	 * A geo home has no per-location weather settings: the caption is hidden and any existing
	 * child fragment is removed. Otherwise a fresh WeatherPropertiesFragment replaces the old one.
	 * It gets the location id and the default "current" and "forecast" provider ids. A missing
	 * LocationInfo is reported, but the fragment is still created.
	 */
	private void replaceWeatherFragment() {
		boolean geo = isGeoLocation();
		rootView.findViewById(R.id.weatherCaption).setVisibility(geo ? View.GONE : View.VISIBLE);

		if (geo) {
			WeatherPropertiesFragment fragment = (WeatherPropertiesFragment) getChildFragmentManager().findFragmentById(R.id.weather_section);
			if (fragment != null) {
				getChildFragmentManager().beginTransaction().remove(fragment).commit();
			}
			return;
		}
		WeatherPropertiesFragment fragment = new WeatherPropertiesFragment();
		Bundle b = new Bundle();

		b.putString("extra_location_id", locationId);
		b.putBoolean("isGeoLocation", isGeoLocation());
		LocationInfo info = getLocationInfo();
		if (info == null) {
			DebugLog.reportAssertNoDetail("locationInfo is null, myResolvedId=" + resolvedLocationId);
		}
		DateUtil.currentTime();
		String currentProviderId = locationManager.resolveDefaultProviderId(locationId, "current");
		b.putString("defaultCurrentProviderId", currentProviderId);
		String forecastProviderId = locationManager.resolveDefaultProviderId(locationId, "forecast");
		b.putString("defaultForecastProviderId", forecastProviderId);
		fragment.setArguments(b);

		getChildFragmentManager().beginTransaction().replace(R.id.weather_section, fragment).commit();

	}

	private String getLocationTitle() {
		LocationInfo info = getLocationInfo();
		// Priority: geo home, then home, then the location's name, with "?" when nothing resolves.
		return isGeoLocation() ? Strings.get("Current Location") : isHome ? Strings.get("Home") : info != null ? info.getName() : "?";
	}

	/**
	 * Geo mode applies only to the home screen; for any other location this is false whatever the
	 * manager's setting.
	 */
	private boolean isGeoLocation() {
		return isHome && locationManager.isGeoLocationEnabled();
	}

	/**
	 * A missing intent or a missing landscape id means no change. The choice is stored on the city
	 * entry, and the label update may start a manifest load for a remote landscape.
	 */
	private void handleLandscapeResult(int resultCode, Intent data) {
		if (data == null) return;
		String landscapeId = data.getStringExtra("selectedLandscapeId");
		if (landscapeId == null) return;

		landscapeChanged = true;

		LocationInfo info = getCityLocationInfo();
		if (info != null) {
			info.setLandscapeId(landscapeId);
			info.apply();
		}
		landscapeNameView.setText(getLandscapeName());
	}

	private static void onCancelClick(DialogInterface dialog, int which) {
		// No op
	}

	/**
	 * setupRenameDialog replaces the positive button's click handler when the dialog shows, so
	 * applyRename handles OK clicks.
	 */
	private static void onOkClick(DialogInterface dialog, int which) {
		// No op
	}

}
