/*
 * Shows the photo in a PanAndCropController with cropping disabled and a sky-colored background,
 * so the user can only rotate it. Done or a menu item either moves a new photo on, by passing code
 * 10 to the accept listener, or saves an existing one. Back navigation goes through isBusy: it may
 * warn before discarding a new camera photo, or start a save when the controller reports changes.
 * onSaveDone then finishes the host activity with code 10 or with the result.
 */
package yo.skyeraser.ui.base;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import rs.lib.calendar.Strings;

import yo.app.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.log.SkyEraserLog;

public class RotateFragment extends BaseSkyEraserFragment {
    private PanAndCropController panController;
    private boolean landscapeSaved;

    public RotateFragment() {
        super("RotateFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cut_frame_fragment, container, false);
        // setCropEnabled must come before bind, which reads the flag, and setSkyBackground after
        // it, since it needs the bound view.
        this.panController = new PanAndCropController(this);
        this.panController.setCropEnabled(false);
        this.panController.bind(view);
        this.panController.setSkyBackground(true);
        ((Button)view.findViewById(R.id.button)).setOnClickListener(view1 -> RotateFragment.this.onDoneClicked(view1));
        return view;
    }

    /**
     * A new photo goes to the next step and an existing one is saved at once; with no photo data
     * nothing happens.
     */
    private void onDoneClicked(@SuppressWarnings("UnusedParameters") View v) {
        PhotoData photoData = this.getPhotoData();
        if (photoData != null) {
            if (photoData.isNew()) {
                this.onViewReady();
            } else {
                this.notifySaveCompleteAfterConfirm();
            }

        }
    }

    @Override
    protected String getTitle() {
        return Strings.get("New landscape");
    }

    @Override
    public boolean isBusy() {
        if (super.isBusy()) {
            return true;
        } else if (this.getPhotoData().isNew() && this.getHostListener().get("extra_is_camera_photo", false)) {
            this.showChangesLostDialog();
            return true;
        } else {
            return this.notifySaveComplete();
        }
    }

    private void showChangesLostDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(Strings.get("Warning"));
        builder.setMessage(Strings.get("Your changes will be lost"));
        // OK tries to save; if no save starts, the activity finishes with code 10. Cancel only
        // closes the dialog and keeps the user here.
        builder.setPositiveButton("OK", (dialog,  which) -> RotateFragment.this.onDiscardConfirmed(dialog, which));
        builder.setNegativeButton(Strings.get("Cancel"), (dialog, which) -> RotateFragment.onDiscardCancelled(dialog, which));
        builder.setCancelable(false);
        builder.create().show();
    }

    @SuppressWarnings("UnusedParameters")
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        if (!this.notifySaveComplete()) {
            this.getHostActivity().finishWithCode(10);
        }

    }

    @SuppressWarnings("UnusedParameters")
    private static void onDiscardCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Returns true only when a save was started, which requires save-on-exit and changes reported
     * by the controller.
     */
    private boolean notifySaveComplete() {
        if (this.isSaveOnExit() && this.getLandscapeUpdated()) {
            boolean needRationale = true;
            this.saveWithStoragePermission(needRationale);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean getLandscapeUpdated() {
        // Derived on each call by comparing the manifest against the snapshot taken in loadPhoto.
        return this.panController.hasChanges();
    }

    @Override
    protected void onSaveDone() {
        // Code 10 is used only when finish-on-exit is off and the save did not come from an
        // explicit accept; otherwise the activity finishes with its result.
        if (!this.isFinishOnExit() && !this.landscapeSaved) {
            this.getHostActivity().finishWithCode(10);
        } else {
            this.getHostActivity().finishWithResult();
        }

        super.onSaveDone();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuRes = this.panController.getMenuRes();
        if (menuRes > 0) {
            inflater.inflate(menuRes, menu);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the controller store the current pivot and size into the manifest.
        this.panController.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.forward) {
            this.onViewReady();
            handled = true;
        } else if (item.getItemId() == R.id.accept) {
            this.notifySaveCompleteAfterConfirm();
            handled = true;
        }

        return handled;
    }

    /**
     * The landscapeSaved flag makes onSaveDone finish with the result rather than with code 10.
     */
    private void notifySaveCompleteAfterConfirm() {
        boolean needRationale = true;
        this.saveWithStoragePermission(needRationale);
        this.landscapeSaved = true;
    }

    private void onViewReady() {
        this.getAcceptListener().onAccept(10);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SkyEraserLog.info("RotateFragment", "onConfigurationChanged: orientation=%d", new Object[]{newConfig.orientation});
        this.panController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        if (data == null) {
        } else {
            // The controller gets the photo before the base class handles it; null data is
            // ignored.
            this.panController.loadPhoto(data, data.thumbnail);
            super.onPhotoDataLoaded(data);
        }
    }

    @Override
    public boolean canSaveLandscape() {
        return false;
    }

    @Override
    public void recycle() {
        this.panController.recycle();
    }
}
