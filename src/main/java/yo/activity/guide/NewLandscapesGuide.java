/*
 * Tells the user about newly added landscapes and leads them into the landscape organizer. With
 * instant false, launch goes straight to openLandscapeCollection; otherwise it shows a dialog
 * whose content comes from NewLandscapeViewModel, taken from the fragment in fragment_container.
 * Picking a landscape, pressing Try or cancelling the dialog each end in openLandscapeCollection,
 * which switches to the home location if needed and starts a LandscapeCollectionGuide. When the
 * dialog is dismissed and the guide's cancelled flag is not set, the fragment is removed and this
 * guide finishes.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.collect.ListUtils;
import rs.lib.util3.DebugFlags;
import rs.lib.core.RsRunnable;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;

import yo.app.AppCore;
import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.Landscape2;
import yo.lib.model.location.LocationManager;

public class NewLandscapesGuide extends TimedGuide {
    /**
     * With false, launch skips the dialog and opens the collection without a preselected
     * landscape.
     */
    public boolean instant = false;
    /**
     * When true, an empty item list just closes the dialog; when false it also fails an assertion.
     */
    public boolean checkEmpty;
    private Dialog dialog;
    private Button okButton;
    /**
     * Set by the dialog paths just before openLandscapeCollection reads them; on the non-instant
     * path they stay null and false.
     */
    private String selectedLandscapeId;
    private boolean selectedIsNew;

    public NewLandscapesGuide(GuideController guideController) {
        super(guideController);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logDebug("NewLandscapesGuide.doStart()");
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        DebugLog.logDebug("NewLandscapesGuide.doFinish(), myDialog=" + dialog);
        // cancel is called whether or not the dialog is showing; the show listener is removed
        // first so a dialog that has not appeared yet does not start observing the view model.
        if (dialog != null) {
            dialog.setOnShowListener(null);
            dialog.cancel();
        }
    }

    @Override
    protected void launch() {
        DebugLog.logDebug("NewLandscapesGuide.launch(), this.instant=" + immediate);
        DebugLog.logDebug("log...\n" + log);
        if (!instant) {
            openLandscapeCollection();
        } else {
            openWelcomePhotoLandscapeCollectionsDialog();
        }
    }

    private void openWelcomePhotoLandscapeCollectionsDialog() {
        DebugLog.logDebug("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");

        Bundle bundle = new Bundle();
        SystemContext.getInstance().firebaseAnalytics.logEvent("new_landscapes_open_intern_notif", bundle);

        String title = rs.lib.calendar.Strings.get("New landscapes added");
        LayoutInflater inflater = LayoutInflater.from(controller.getActivityController().getMainActivity());
        View view = inflater.inflate(R.layout.new_landscapes_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(controller.getActivityController().getActivity());
        builder.setView(view)
                .setTitle(title)
                .setCancelable(true);
        Dialog dialog = builder.create();

        okButton = view.findViewById(R.id.ok_button);
        // The button stays disabled until items are known, either in onDialogShown or in
        // onItemsLoaded.
        okButton.setEnabled(false);
        okButton.setText(rs.lib.calendar.Strings.get("Try"));
        NewLandscapesGuide self = this;
        okButton.setOnClickListener(viewClicked -> self.onOkClicked(dialog, viewClicked));

        FragmentManager fragmentManager = controller.getActivityController().getFragmentManager();
        // Without a FragmentManager the dialog is never shown: debug builds throw, other builds
        // report and return with dialog still unset.
        if (fragmentManager == null) {
            if (DebugFlags.enabled) {
                throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
            }

            DebugLog.reportAssertNoDetail("FragmentManager null in NewLandscapesGuide");
            return;
        }

        dialog.setOnDismissListener(di -> self.onFragmentDismissed(fragmentManager, di));
        dialog.setOnCancelListener(di -> self.onDialogCancelled(di));
        dialog.setOnShowListener(di -> self.onDialogShown(dialog, di));

        this.dialog = dialog;
        dialog.show();
    }

    /**
     * The collection is opened before dismiss, and the dismiss then reaches onFragmentDismissed,
     * which finishes this guide.
     */
    private void onOkClicked(Dialog dialog, View viewClicked) {
        openDefaultLandscape();
        dialog.dismiss();
    }

    /**
     * Does nothing while the guide's cancelled flag is set; otherwise removes the fragment hosting
     * the list, forgets the dialog and finishes.
     */
    private void onFragmentDismissed(FragmentManager fragmentManager, DialogInterface di) {
        DebugLog.logDebugFormatted("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=%b", cancelled);
        if (cancelled) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        dialog = null;
        finish();
    }

    /**
     * Back or an outside tap is handled like Try: the default landscape opens unless the cancelled
     * flag is set.
     */
    private void onDialogCancelled(DialogInterface di) {
        if (cancelled) {
            return;
        }

        openDefaultLandscape();
    }

    private void onDialogShown(Dialog dialog, DialogInterface di) {
        DebugLog.logDebug("NewLandscapesGuide, dialog.onShow()");
        // A show callback arriving after the activity is destroyed is only logged to Crashlytics,
        // and nothing is observed.
        if(controller.getActivityController().isDestroyed()) {
            Crashlytics.logException(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
            return;
        }

        Fragment fragment = controller.getActivityController().getFragmentManager().findFragmentById(R.id.fragment_container);
        // The view model comes from the fragment in the container, so it is shared with that
        // fragment, and both observers follow the fragment's lifecycle.
        NewLandscapeViewModel viewModel = ViewModelProviders.of(fragment).get(NewLandscapeViewModel.class);
        NewLandscapesGuide self = this;
        viewModel.getSelectedLandscape().observe(fragment, landscape -> self.onLandscapeSelected(dialog, viewModel, landscape));
        viewModel.getLandscapeItems().observe(fragment, list -> self.onItemsLoaded(dialog, list));

        // Covers items published before observation began: the button is enabled, and an empty
        // list closes the dialog at once.
        List<LandscapeCategory> items = viewModel.getLandscapeItems().getValue();
        if (items != null) {
            okButton.setEnabled(true);
            if (items.isEmpty()) {
                dialog.dismiss();
            }
        }
    }

    private void onLandscapeSelected(Dialog dialog, NewLandscapeViewModel viewModel, Landscape2 landscape) {
        dialog.dismiss();

        selectedLandscapeId = landscape.id;

        String categoryId = landscape.categoryId;
        LandscapeCategory landscapeCategory = ListUtils.first(viewModel.getLandscapeItems().getValue(), new ListUtils.Filter<LandscapeCategory>() {
            @Override
            protected boolean condition() {
                return ((LandscapeCategory) item).key.equals(categoryId);
            }
        });
        // True only when the landscape lies in the shared "newww" category; the collection guide
        // then scrolls it to the middle.
        selectedIsNew = landscapeCategory.key.equals("newww");
        openLandscapeCollection();
    }

    private void onItemsLoaded(Dialog dialog, List itemsLoaded) {
        if (!checkEmpty) {
            Utils.assertFalse(itemsLoaded.isEmpty(), "No new items found");
        }
        if (itemsLoaded.isEmpty()) {
            dialog.dismiss();
            return;
        }
        okButton.setVisibility(View.VISIBLE);
        okButton.setEnabled(true);
    }

    /**
     * Uses the view model's default pick and always marks it as new, even when it comes from a
     * group category.
     */
    private void openDefaultLandscape() {
        selectedLandscapeId = findSelectedLandscapeId();
        selectedIsNew = true;
        openLandscapeCollection();
    }

    private String findSelectedLandscapeId() {
        Fragment fragment = controller.getActivityController().getFragmentManager().findFragmentById(R.id.fragment_container);
        return ViewModelProviders.of(fragment).get(NewLandscapeViewModel.class).getSelectedLandscapeId();
    }

    private void openLandscapeCollection() {
        final AppCore appCore = controller.getActivityController().getMainController();
        String selectedLocationId = YoHost.getInstance().getModel().getLocationManager().getSelectedId();
        // The switch to "#home" is queued on the app thread and skipped if this guide has finished
        // by the time it runs.
        if (!"#home".equals(selectedLocationId)) {
            appCore.getThreadController().queueEvent(new RsRunnable() {
                @Override
                public void run() {
                    if (NewLandscapesGuide.this.isFinished()) {
                        return;
                    }
                    appCore.selectLocation("#home", true);
                }
            });
        }

        LandscapeCollectionGuide guide = new LandscapeCollectionGuide(controller);
        guide.title = rs.lib.calendar.Strings.get("New landscapes added");
        guide.scrollToLandscapeId = selectedLandscapeId;
        guide.scrollToMiddle = selectedIsNew;
        // When the organizer opens, all landscapes of the fixed home location are flagged
        // notified; addOnce limits this to the first dispatch.
        guide.opened.addOnce(new EventListener<Object>() {
            @Override
            public void onEvent(Object event) {
                LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
                manager.markAllLandscapesNotified(manager.getFixedHomeId());
            }
        });
        guide.immediate = true;
        guide.start();
    }
}
