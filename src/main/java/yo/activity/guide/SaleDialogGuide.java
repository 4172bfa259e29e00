/*
 * Guide step that shows a sale dialog for the full version, or opens the unlock screen instead
 * when it is already unlocked. The dialog text, a localized image and a pre-checked reminder box
 * are built in showSaleDialog, and each button, image tap, cancel and dismiss is routed to a
 * handler. Cancelling with the reminder checked pushes the next offer further out by doubling the
 * launch delta; the open-pending counter is pushed before show and popped on dismiss.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.util.CharUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferPrefs;
import yo.host.ui.PicassoLoader;
import yo.host.ui.StoreHelper;

public class SaleDialogGuide extends TimedGuide {
    private boolean isFirstShow;
    private boolean remindMe = false;

    public SaleDialogGuide(GuideController guideController) {
        super(guideController);
    }

    @Override
    protected void launch() {
        checkPurchaseAndShow();
    }

    private void checkPurchaseAndShow() {
        if (YoHost.getInstance().getModel().getUnlockManager().isUnlocked()) {
            // full version is already owned
            StoreHelper.openUnlock(this.controller.getActivityController().getContext(), true);
            return;
        }
        showSaleDialog();
    }

    private void showSaleDialog() {
        // Read before the launch count is overwritten with -1 on the next line, so this reflects
        // whether this is the first showing.
        isFirstShow = OfferPrefs.getOfferLaunchCount(OfferPrefs.saleOfferId) == 0;
        OfferPrefs.setOfferLaunchCount(OfferPrefs.saleOfferId, -1);
        View root = LayoutInflater.from(getMainActivity()).inflate(R.layout.sale_dialog_layout, null);
        long discountNumber = YoHost.getInstance().getRemoteConfigController().getDiscountPercent();
        String discount = "" + discountNumber;

        TextView name = (TextView) root.findViewById(R.id.name);
        name.setText("Skyview - " + Strings.get("Full Version"));

        TextView saleTextView = (TextView) root.findViewById(R.id.sale);
        // The discount number is inserted as text, e.g. 30 gives the localized form of "Sale! 30%
        // off".
        saleTextView.setText(Strings.format("Sale! {0}% off", discount));
        TextView summary = (TextView) root.findViewById(R.id.summary);
        String summaryString = Strings.get("No ads, no limitations, all landscapes available");
        summaryString += "\n- " + Strings.get("Forecast in notification area");
        // When this translation key is found, the two-line summary is replaced with a three-item
        // bullet list.
        if (Strings.find("Forecast in notification area") != null) {
            summaryString = "- " + Strings.get("No advertising");
            summaryString += "\n- " + Strings.get("All landscapes available");
            summaryString += "\n- " + Strings.get("Forecast in notification area");
        }
        summary.setText(summaryString);
        CheckBox alertCheckbox = (CheckBox) root.findViewById(R.id.alert_checkbox);
        alertCheckbox.setVisibility(View.VISIBLE);
        // Checked by default, so remindMe ends up true unless the user unchecks the box.
        alertCheckbox.setChecked(true);
        alertCheckbox.setText(Strings.get("Remind Me Later"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getApp().getActivity());
        builder.setView(root).setCancelable(true);
        Dialog dialog = builder.create();

        Button buttonGetFull = (Button) root.findViewById(R.id.add_button);
        buttonGetFull.setText(Strings.get("Get Full Version"));
        // The button path opens the store without reading the checkbox; the image path below
        // records it first.
        buttonGetFull.setOnClickListener((v)->onGetFullClicked(dialog, v));

        ImageView imageView = (ImageView) root.findViewById(R.id.image);
        imageView.setOnClickListener((v)-> onImageClicked(alertCheckbox, dialog, v));

        String url = "http://skyview.example/img/forever/sale" + discount;
        String language = Strings.getLanguage(Strings.getLocale());
        // Ukrainian maps to the Russian image; any language not in the list falls back to English.
        if ("uk".equals(language)) {
            language = "ru";
        }
        String[] languages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",");
        if (!CharUtils.INSTANCE.containsString(languages, language)) {
            language = "en";
        }
        // The image path ends with sale<discount>/<language>.png, e.g. sale30/de.png; the app icon
        // is the placeholder.
        url += "/" + language + ".png";
        PicassoLoader.loadImage(this.controller.getActivityController().getActivity(), url, R.drawable.ic_yowindow, imageView);

        dialog.setCanceledOnTouchOutside(true);
        // Android calls the dismiss listener after a cancel, so remindMe is read in both and
        // onSkipped runs only for cancel.
        dialog.setOnCancelListener((v)->onCancelled(alertCheckbox, v));
        dialog.setOnDismissListener((v)-> onDismissed(alertCheckbox, v));
        // Paired with popOpenPending in onDismissed, which runs however the dialog closes.
        this.controller.getActivityController().pushOpenPending();
        dialog.show();
    }

    private void onGetFullClicked(Dialog dialog, View v) {
        openPurchase();
        dialog.dismiss();
    }

    private void onImageClicked(CheckBox alertCheckbox, Dialog dialog, View v) {
        remindMe = alertCheckbox.isChecked();
        openPurchase();
        dialog.dismiss();
    }

    private void onCancelled(CheckBox alertCheckbox, DialogInterface v) {
        remindMe = alertCheckbox.isChecked();
        onSkipped();
    }

    private void onDismissed(CheckBox alertCheckbox, DialogInterface v) {
        remindMe = alertCheckbox.isChecked();
        this.controller.getActivityController().popOpenPending();
    }
    private void openPurchase() {
        StoreHelper.openAppInStore(controller.getActivityController().getActivity());
    }

    private void onSkipped() {
        DebugLog.logDebug("skipped, remindMe=" + remindMe);
        // With the reminder on, the next showing moves out by the current delta and the delta
        // doubles: launch count 10 and delta 3 give a show count of 13 and a new delta of 6.
        if (remindMe) {
            long launchCount = GeneralOptions.getLaunchCount();
            long showInHowDays = OfferPrefs.getOfferLaunchDelta(OfferPrefs.saleOfferId);
            OfferPrefs.setOfferLaunchDelta(OfferPrefs.saleOfferId, showInHowDays * 2);
            OfferPrefs.setOfferLaunchCount(OfferPrefs.saleOfferId, launchCount + showInHowDays);
        }
        // Only the cancel path reaches finish(); the purchase paths only dismiss.
        finish();
    }
}
