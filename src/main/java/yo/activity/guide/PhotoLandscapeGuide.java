/*
 * Invites the user to add their own photo as a landscape, then hands over to a
 * LandscapeCollectionGuide. launch logs an analytics event, overwrites the photo offer's launch
 * count and shows a dialog whose "Remind Me Later" box starts checked. Add or a tap on the image
 * starts the collection guide. This guide finishes when the collection guide signals that it has
 * finished. Back or an outside touch cancels the dialog and calls skip, which may schedule a later
 * reminder before finishing. The checkbox state is copied into remindMeLater on image tap, cancel
 * and dismiss.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import yo.app.R;
import yo.app.forecast.widget.TutorialGuide;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferPrefs;

public class PhotoLandscapeGuide extends TimedGuide {
    /**
     * Holds the running collection guide from computePaused until its finished signal arrives.
     */
    private LandscapeCollectionGuide addPhotoTask;
    /**
     * Filled from the checkbox whenever the dialog is tapped, cancelled or dismissed, and read by
     * skip.
     */
    private boolean remindMeLater = false;

    public PhotoLandscapeGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected void launch() {
        SystemContext.getInstance().firebaseAnalytics.logEvent("photo_landscape_guide_launch", new Bundle());

        // The stored launch count is overwritten before the dialog shows; skip may later replace
        // it with a future launch count.
        OfferPrefs.setOfferLaunchCount(OfferPrefs.photoLandscapeOfferId, -1L);

        onGlFinish();
    }

    private void onGlFinish() {
        int layoutId = R.layout.create_photo_landscape_dialog_layout;
        LayoutInflater inflater = LayoutInflater.from(getMainActivity());
        View view = inflater.inflate(layoutId, null);

        CheckBox checkBox = (CheckBox)view.findViewById(R.id.alert_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(true);
        checkBox.setText(Strings.get("Remind Me Later"));

        String summary = Strings.get("Add your photo to YoWindow");
        TextView summaryView = ((TextView)view.findViewById(R.id.summary));
        summaryView.setText(summary);

        final AlertDialog.Builder b = new AlertDialog.Builder(getApp().getContext());
        b.setView(view)
                .setCancelable(true);
        final Dialog dialog = b.create();

        Button button = (Button) view.findViewById(R.id.add_button);
        button.setText(Strings.get("Add"));
        button.setOnClickListener((View _view) -> onAddClicked(dialog, _view));

        ImageView image = (ImageView) view.findViewById(R.id.image);
        Drawable d = androidx.core.content.res.ResourcesCompat.getDrawable(getMainActivity().getResources(), R.drawable.eiffel_tower_512, null);
        image.setImageDrawable(d);
        image.setOnClickListener((View _view) -> onImageClicked(checkBox, dialog, _view));

        // An outside touch cancels the dialog. That fires the cancel listener, which calls skip,
        // and then the dismiss listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener((DialogInterface dialogInterface) -> {
            onCancelled(checkBox, dialogInterface);
        });
        dialog.setOnDismissListener((DialogInterface dialogInterface) -> {
            onDismissed(checkBox, dialogInterface);
        });
        dialog.show();
    }

    private void onAddClicked(Dialog dialog, View __view) {
        // The collection guide starts before the dialog closes. Dismissal alone only updates
        // remindMeLater and does not finish, so this guide waits for the collection guide.
        computePaused();
        dialog.dismiss();
    }

    private void onImageClicked(CheckBox checkBox, Dialog dialog, View __view) {
        remindMeLater = checkBox.isChecked();
        computePaused();
        dialog.dismiss();
    }

    private void onCancelled(CheckBox checkBox, DialogInterface dialog) {
        // user has dismissed the dialog
        remindMeLater = checkBox.isChecked();
        // Reached by back or an outside touch, since both buttons dismiss the dialog rather than
        // cancel it.
        skip();
    }

    private void onDismissed(CheckBox checkBox, DialogInterface dialogInterface) {
        remindMeLater = checkBox.isChecked();
    }

    public void computePaused() {
        SystemContext.getInstance().firebaseAnalytics.logEvent("photo_landscape_button_discovery", new Bundle());

        LandscapeCollectionGuide photoTask = new LandscapeCollectionGuide(controller);
        // The collection guide is configured to start right away and show button discovery, with
        // the photo landscape type and the same title as this dialog.
        photoTask.immediate = true;
        photoTask.title = Strings.get("Add your photo to YoWindow");
        photoTask.showDiscovery = true;
        photoTask.landscapeType = TutorialGuide.LANDSCAPE_TYPE;
        photoTask.finishedSignal.add(listener);
        addPhotoTask = photoTask;
        photoTask.start();
    }

    private rs.lib.event.EventListener listener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(Object task) {
            onCollectionEvent((Event) task);
        }

        public void onCollectionEvent(Event task) {
            DebugLog.logDebug("cancelled=" + addPhotoTask.shouldAutoOpen);
            // If shouldAutoOpen is still true after the collection guide ends, the user never
            // opened the collection, so the reminder logic in skip runs.
            if (addPhotoTask.shouldAutoOpen) {
                // if collection screen was not open - collection was skipped
                skip();
            }
            addPhotoTask = null;
            finish();
        }
    };

    private void skip() {
        DebugLog.logDebug("skipped, remindMe=" + remindMeLater);
        // Once the user has made a photo landscape, no reminder is scheduled.
        boolean madePhotoLandscape = GeneralOptions.isPhotoLandscapeMade();
        if (madePhotoLandscape) {
            finish();
            return;
        }

        if (remindMeLater) {
            // user wants to be reminded later

            // setup next reminder
            long launchCount = GeneralOptions.getLaunchCount();
            // For example, at launch 10 with delta 5, the next offer is set for launch 15 and the
            // delta becomes 10. If the user skips again at launch 15, the offer moves to launch 25
            // and the delta becomes 20.
            long delta = OfferPrefs.getOfferLaunchDelta(OfferPrefs.photoLandscapeOfferId);
            OfferPrefs.setOfferLaunchDelta(OfferPrefs.photoLandscapeOfferId, delta * 2L);
            OfferPrefs.setOfferLaunchCount(OfferPrefs.photoLandscapeOfferId, launchCount + delta);
        }

        finish();
    }
}
