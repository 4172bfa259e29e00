/*
 * Static helpers that send the user to the upgrade screen, the store or other system activities,
 * and that show two alerts. The unlock path depends on the host model's widgets flag. When it is
 * on, the in-app full-version screen built by Intents opens; otherwise, the store page from
 * HostModel's rate URL opens. Opening the store falls back to a fixed Play web URL if no activity
 * handles the first intent.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import rs.lib.SystemContext;
import rs.lib.calendar.Strings;

import yo.activity.launch.Intents;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.settings.HostModel;

public class StoreHelper {

    /**
     * Shown only when the option allows it; because setCancelable(false), the Uninstall button is
     * the only way to close the alert.
     */
    public static void showUninstallFreeDialog(Activity activity) {
        if (GeneralOptions.isShowUnlimitedVsFreeAlert()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = Strings.get("Uninstall \"YoWindow Free\"");
            String message = Strings.get("You have both Full and Free editions of YoWindow installed.") + "\n" + Strings.get("Please, uninstall YoWindow Free, to avoid the confusion.");
            builder.setMessage(message).setCancelable(false).setTitle(title).setPositiveButton(Strings.get("Uninstall \"YoWindow Free\""), (dialog, which) -> {
                uninstallFree(activity, dialog, which);
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Asks the system to uninstall the yo.app.free package, then finishes the current activity.
     */
    private static void uninstallFree(Activity activity, DialogInterface dialog, int which) {
        activity.startActivity(new Intent("android.intent.action.DELETE", Uri.fromParts("package", "yo.app.free", null)));
        activity.finish();
    }

    /**
     * With widgets off, the store intent ignores purchaseSource.
     */
    public static Intent createUnlockIntent(Context context, int purchaseSource) {
        if (!YoHost.getInstance().getModel().getWidgets().isEnabled()) {
            return createStoreIntent(context);
        } else {
            return createFullVersionIntent(context, purchaseSource);
        }
    }

    public static Intent createFullVersionIntent(Context context, int purchaseSource) {
        return Intents.createIntent(context, purchaseSource, false, false);
    }

    public static void startUnlock(Context context, int purchaseSource) {
        context.startActivity(createUnlockIntent(context, purchaseSource));
    }

    /**
     * Passes source 0 and forwards the video flag; with widgets off, the store page opens and the
     * flag has no effect.
     */
    public static void openUnlock(Context context, boolean video) {
        if (YoHost.getInstance().getModel().getWidgets().isEnabled()) {
            context.startActivity(Intents.createIntent(context, 0, true, video));
        } else {
            openUnlimitedInStore(context);
        }
    }

    public static void openAppInStore(Context context) {
        openInStore(context, "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free");
    }

    public static void openUnlimitedInStore(Context context) {
        openInStore(context, HostModel.getRateUrl());
    }

    /**
     * The click is logged to both Firebase Analytics and the host logger even when the fallback
     * was used. If the fallback also finds no handler, its ActivityNotFoundException propagates
     * and nothing is logged.
     */
    public static void openInStore(Context context, String uri) {
        Intent intent = createViewIntent(context, uri);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent i = new Intent("android.intent.action.VIEW");
            // FLAG_ACTIVITY_NEW_TASK is needed to start from a non-activity context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
            context.startActivity(i);
        }

        SystemContext.getInstance().firebaseAnalytics.logEvent("click_open_unlimited_in_store", new Bundle());
        YoHost.getInstance().analyticsLogger.logEvent("click_open_unlimited_in_store");
    }

    private static Intent createStoreIntent(Context context) {
        Intent i = new Intent("android.intent.action.VIEW");
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(HostModel.getRateUrl()));
        return i;
    }

    private static Intent createViewIntent(Context context, String uri) {
        Intent i = new Intent("android.intent.action.VIEW");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(uri));
        return i;
    }

    /**
     * No catch here: if nothing can view the URI, startActivity throws ActivityNotFoundException
     * to the caller.
     */
    public static void openUri(Activity activity, Uri uri) {
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(uri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    /**
     * Prefixes the title with a sad face. However the dialog is dismissed, by its button or by
     * back, the activity finishes.
     */
    public static void showIncompatibleDialog(Activity activity, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        title = ":( " + title;
        builder.setMessage(Strings.get("This version of the app is not compatible with your device.") + " " + Strings.get("Please, install YoWindow from Google Play."));
        builder.setTitle(title);
        builder.setPositiveButton(Strings.get("Open Google Play"), (dialog, which) -> {
            openPlayFromDialog(activity, dialog, which);
        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener((dlg) -> {
            finishActivity(activity, dlg);
        });
        dialog.show();
    }

    /**
     * If no app can view the purchase URL, the failure is ignored and the dismiss listener still
     * finishes the activity.
     */
    private static void openPlayFromDialog(Activity activity, DialogInterface dlg, int which) {
        Intent i = new Intent("android.intent.action.VIEW");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(HostModel.buildPurchaseUrl()));

        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
        }

    }

    private static void finishActivity(Activity activity, DialogInterface dlg) {
        activity.finish();
    }

    /**
     * A chooser over the image picker; the empty INITIAL_INTENTS array adds no extra choices.
     */
    public static Intent createPhotoPickerIntent() {
        Intent i = Intent.createChooser(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Strings.get("Photo source"));
        i.putExtra("android.intent.extra.INITIAL_INTENTS", new Parcelable[0]);
        return i;
    }
}
