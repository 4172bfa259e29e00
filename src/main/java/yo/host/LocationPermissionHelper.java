/*
 * Runs a location-permission flow that ends in a numeric result code and a signal.
 * requestLocationPermission completes at once, shows a dialog whose Next button asks the host for
 * fine and background location, or shows a settings dialog when background location is blocked.
 * Every button, cancel and permission result goes through complete, which stores the code and
 * fires permissionSignal. Listeners then read getResultCode. setAppName and setShowRemindCheckbox
 * should be called before requesting, because both dialogs read those fields when they are built.
 */
package yo.host;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import rs.lib.util2.ActivityLauncher;
import rs.lib.util2.CompatUtils;
import rs.lib.calendar.Strings;
import rs.lib.signal.Signal;
import yo.app.PermissionHelper;
import yo.app.PermissionResultCallback;
import yo.app.R;

public class LocationPermissionHelper /**
 * Drives user through "request location permission" flow.
 * That may include flow to request background location.
 * Shows a dialog to for user to choose background location permission.
 * Then requests system permission(s) using current Activity.
 * If it was denied, shows dialog to for user to choose to open system settings manually.
 */
{

	/**
	 * Dispatched with no payload when a flow path finishes, so listeners read the outcome from
	 * getResultCode.
	 */
	public Signal permissionSignal = new Signal<>();
	private String appName;
	/**
	 * Starts true and changes only through the reminder checkbox, which is initially checked, so
	 * it stays true unless the user unticks it.
	 */
	public boolean allowBackground = true;
	private boolean completed = false;
	private boolean showRemindCheckbox = false;
	/**
	 * Set to 1 when background location is granted, 2 on Skip or an empty result, and 3 on cancel
	 * or after opening settings. It stays 0 until a path completes.
	 */
	private int resultCode = 0;
	private final PermissionHelper app;
	private final int requestCode;

	public LocationPermissionHelper(PermissionHelper app, int requestCode) {
		this.app = app;
		this.requestCode = requestCode;
	}

	public void requestLocationPermission() {

		// Checked before the granted test, so a blocked background permission goes straight to the
		// settings dialog instead of to a new request.
		if (ActivityLauncher.isPermissionBlocked(this.getActivity(), "android.permission.ACCESS_BACKGROUND_LOCATION")) {
			showSettingsDialog(this.getActivity());
			return;
		}
		if (CompatUtils.hasPermission(this.getActivity(), "android.permission.ACCESS_BACKGROUND_LOCATION")) {
			this.complete(1);
			return;
		}
		// The callback reads index 1, which is the background entry in this array.
		this.showPermissionDialog(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, new PermissionResultCallback() {

			@Override
			public void onResult(int[] values) {
				// An empty result array counts as declined. Otherwise a value of 0 (Android's
				// granted value) for the background entry gives code 1.
				if (values.length == 0) {
					complete(2);
				} else if (values[1] == 0) {
					complete(1);
				} else {
					showSettingsDialog(getActivity());
				}
			}
		});
	}

	private void complete(int code) {
		this.completed = true;
		this.resultCode = code;
		this.permissionSignal.dispatchEmpty();
	}

	/**
	 * Permission request dialog
	 */
	private void showPermissionDialog(String[] permissions, PermissionResultCallback callback) {
		View checkBoxLayout = View.inflate(this.getActivity(), R.layout.alert_check_box, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		String title = Strings.get("Location permission required");
		builder.setMessage(this.appName + " " + Strings.get("To grant location access, choose \"Allow all the time\" at the next step."));
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_near_me_grey_24dp);
		builder.setView(checkBoxLayout);
		final CheckBox checkBox = (CheckBox) checkBoxLayout.findViewById(R.id.alert_checkbox);
		checkBox.setVisibility(this.showRemindCheckbox? View.VISIBLE : View.GONE);
		if (this.showRemindCheckbox) {
			checkBox.setChecked(true);
			checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckboxChanged(checkBox, buttonView, isChecked));
			checkBox.setText(Strings.get("Remind Me Later"));
		}
		// Next only starts the system request. Completion comes later in the callback.
		builder.setPositiveButton(Strings.get("Next"), (dialog, which) -> onNextClicked(permissions, callback, dialog, which));
		builder.setOnCancelListener(dialog -> onPermissionDialogCancelled(dialog));
		builder.create().show();
	}

	private void onCheckboxChanged(CheckBox checkBox, CompoundButton buttonView, boolean isChecked) {
		this.allowBackground = checkBox.isChecked();
	}

	private void onNextClicked(String[] permissions, PermissionResultCallback callback, DialogInterface dialog, int which) {
		this.app.requestPermissions(this.requestCode, permissions, callback);
	}

	private void onPermissionDialogCancelled(DialogInterface dialog) {
		this.complete(3);
	}

	private void showSettingsDialog(Activity activity) {
		String title = Strings.get("Location permission required");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(this.appName + " " + Strings.get("Enable location access in YoWindow system settings."));
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_near_me_grey_24dp);
		builder.setCancelable(true);
		builder.setNegativeButton(Strings.get("Skip"), (dialog, which) -> onSkipClicked(dialog, which));
		builder.setPositiveButton(Strings.format("Open {0}", Strings.getSettingsName()), (dialog, which) -> onOpenSettingsClicked(activity, dialog, which));
		builder.setOnCancelListener(dialog -> onSettingsDialogCancelled(dialog));
		builder.create().show();
	}

	private void onSkipClicked(DialogInterface dialog, int which) {
		this.complete(2);
	}

	private void onOpenSettingsClicked(Activity activity, DialogInterface dialog, int which) {
		// Reports 3 right after launching settings without waiting for the user to return, so
		// listeners must check the permission again themselves.
		activity.startActivity(ActivityLauncher.createAppSettingsIntent(activity));
		complete(3);
	}

	private void onSettingsDialogCancelled(DialogInterface dialog) {
		complete(3);
	}

	/**
	 * Resolved on every call, so dialogs and requests use whichever Activity the host currently
	 * holds.
	 */
	private Activity getActivity() {
		return this.app.getActivity();
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setShowRemindCheckbox(boolean value) {
		this.showRemindCheckbox = value;
	}

	public int getResultCode() {
		return this.resultCode;
	}

	public void dispose() {
	}
}
