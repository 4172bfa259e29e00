/*
 * Asks the user for Storage access in a dialog and reports the outcome through resultSignal. start
 * finishes with OK at once when the landscape storage is already available, unless a debug flag
 * denies that; otherwise it shows a dialog whose text depends on the mode. Next launches a
 * permission intent through the ActivityResultController; a successful result with a URI
 * initializes the landscape storage and finishes with OK, while any other result shows the dialog
 * again. Cancelling the dialog finishes with CANCELLED, and showAgain records whether the user
 * wants to be asked again.
 */
package yo.host;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import kotlin.NoWhenBranchMatchedException;
import rs.lib.DebugLog;
import rs.lib.android.content.IntentFactory;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;
import yo.app.ActivityResultController;
import yo.app.R;
import yo.host.settings.HostModel;
import yo.host.ui.landscape.LandscapeStorage;

/**
 * Asks the user for an access to the Storage.
 *
 * {@link #resultSignal} is dispatched when the wizard is finished.
 */
public final class StoragePermissionWizard {
    /**
     * Chooses the dialog text, and only MIGRATION shows the checkbox.
     */
    public enum Mode {
        SAVE_LANDSCAPE(1),
        MIGRATION(2),
        RESTORATION(3);

        private final int code;

        Mode(int code) {
            this.code = code;
        }
    }

    public enum Result {
        /**
         * User granted permissions
         */
        OK(1),

        /**
         * User decided to cancel wizard
         */
        CANCELLED(2);

        private final int code;

        Result(int code) {
            this.code = code;
        }
    }

    /**
     * A weak reference, so the wizard does not keep the fragment alive; if it is gone, showDialog
     * returns without showing anything.
     */
    private WeakReference<Fragment> hostRef;
    /**
     * Starts true, follows the checkbox while the dialog is shown, and becomes false whenever the
     * wizard finishes with OK.
     */
    private boolean showAgain = true;
    private AlertDialog dialog;
    private Mode mode;

    private final ActivityResultController resultController;

    /**
     * Dispatched when the wizard is finished.
     */
    public final Signal<Result> resultSignal = new Signal<>();

    public StoragePermissionWizard(Fragment host, ActivityResultController resultController) {
        hostRef = new WeakReference<>(host);
        this.resultController = resultController;
    }

    /**
     * Starts the wizard
     *
     * @param mode {@link Mode#SAVE_LANDSCAPE} means requesting access to the Storage when the user saves a landscape;
     *             {@link Mode#MIGRATION} means granting an access to the Storage for landscapes migration
     */
    public final void start(Mode mode) {
        Utils.processWorkerQueue();

        DebugLog.logSevereFormatted("StoragePermissionWizard", "start", new Object[0]);

        this.mode = mode;
        HostModel model = YoHost.getInstance().getModel();
        LandscapeStorage storage = model.getLandscapeStorage();
        // When the debug flag is set, the dialog is shown even if the storage is already
        // available.
        if (!DebugFlags.DENY_EXTRA_STORAGE_ACCESS) {
            if (storage.isAvailable()) {
                DebugLog.logDebugTagged("StoragePermissionWizard", "start: permissions already available");
                showAgain = false;
                finish(Result.OK);
                return;
            }
        }
        this.showDialog();
    }

    private void showDialog() {
        String title = Strings.get("Storage");
        Fragment f = this.hostRef.get();
        FragmentActivity a = f != null ? f.getActivity() : null;
        Utils.assertNotNull(a, "Activity null");
        // Without an activity no dialog appears and no result is dispatched.
        if (a == null) return;

        StringBuilder text = this.buildMessage(this.mode);

        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setMessage(text);
        b.setTitle(title);
        b.setIcon(R.drawable.ic_baseline_save_alt_grey_24px);

        View layout = android.view.View.inflate(a, R.layout.alert_check_box, null);
        b.setView(layout);
        final CheckBox checkBox = layout.findViewById(R.id.alert_checkbox);
        checkBox.setVisibility(this.mode == Mode.MIGRATION ? View.VISIBLE : View.GONE);

        // The checkbox starts checked and copies its state into showAgain; once showAgain is
        // false, a later dialog gets no listener or text.
        if (showAgain) {
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> showAgain = checkBox.isChecked());
            checkBox.setText(Strings.get("Remind Me Later"));
        }

        b.setCancelable(true);
        // Next leads to the system permission request; back or touching outside the dialog goes
        // through cancel.
        b.setPositiveButton(Strings.get("Next"), (dialog, which) -> this.launchPermissionRequest());
        b.setOnCancelListener(dialog -> this.cancel());

        this.dialog = b.create();
        this.dialog.show();
    }

    private StringBuilder buildMessage(Mode mode) {
        StringBuilder b;
        switch (mode) {
            case MIGRATION:
                b = new StringBuilder();
                b.append(Strings.get("The landscapes, that you have made, could be lost."));
                b.append(" ");
                b.append(Strings.get("YoWindow needs an access to the Storage to preserve the landscapes."));
                b.append(" ");
                b.append(Strings.get("Please grant a permission to access the Storage at the next step."));
                break;
            case SAVE_LANDSCAPE:
                b = new StringBuilder();
                b.append(Strings.get("YoWindow needs an access to the Storage to save the landscape."));
                b.append(" ");
                b.append(Strings.get("Please grant a permission to access the Storage at the next step."));
                break;
            case RESTORATION:
                b = new StringBuilder();
                b.append(Strings.get("YoWindow needs an access to the Storage to restore the landscapes."));
                b.append(" ");
                b.append(Strings.get("Please grant a permission to access the Storage at the next step."));
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return b;
    }

    /**
     * Removes itself before handling, so each launch receives only the first result that is
     * dispatched.
     */
    private final EventListener<ActivityResultController.ActivityResultEvent> activityResultListener = new EventListener<ActivityResultController.ActivityResultEvent>() {
        @Override
        public void onEvent(ActivityResultController.ActivityResultEvent event) {
            resultController.onResult.remove(this);
            handleResult(event);
        }
        public void handleResult(ActivityResultController.ActivityResultEvent result) {
            // Only a success carrying a URI ends the wizard; a failure, a missing intent or a
            // missing URI reopens the dialog, so the user either grants access or cancels.
            if (result != null && result.success) {
                Intent data = result.data;
                if (data == null || data.getData() == null) {
                    showDialog();
                    return;
                }

                HostModel hostModel = YoHost.getInstance().getModel();
                LandscapeStorage landscapeStorage = hostModel.getLandscapeStorage();

                landscapeStorage.initializeWithUri(data.getData());

                showAgain = false;
                finish(Result.OK);
                return;
            }
            showDialog();
        }
    };

    /**
     * The listener is registered before the activity starts, so the result cannot arrive before it
     * is being listened for.
     */
    private void launchPermissionRequest() {
        // The listener is added on every launch and removed when the result arrives.
        resultController.onResult.add(activityResultListener);

        Intent intent = IntentFactory.createPermissionIntent();

        Fragment fragment = hostRef.get();
        resultController.startActivityWithCallback(fragment, intent);
    }

    public final void cancel() {
        DebugLog.logSevereFormatted("StoragePermissionWizard", "cancel", new Object[0]);
        // Cancels the shown dialog and reports CANCELLED to resultSignal.
        this.dialog.cancel();
        this.finish(Result.CANCELLED);
    }

    private void finish(Result result) {
        DebugLog.logSevereFormatted("StoragePermissionWizard", "finish: showAgain=%b, result=%s", this.showAgain, result);
        this.resultSignal.dispatch(result);
    }

    public final boolean isShowAgain() {
        return this.showAgain;
    }
}
