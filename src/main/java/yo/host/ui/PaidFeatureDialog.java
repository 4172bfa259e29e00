/*
 * Shows a dialog that offers a locked feature through purchase, a trial or a rewarded video. The
 * caller sets texts and options on public fields and setters, may call setAdOwners, then calls
 * showDialog with the action that unlocks the feature. The layout's sections are shown or hidden
 * based on those settings, the screen orientation and the phone layout. Buy and image taps start
 * the store flow, Try runs the unlock action directly, and a finished rewarded video runs it only
 * on success. Every close dispatches resultSignal. A cancel (Not now, outside touch, back or image
 * tap) also runs cancelAction.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.DeviceConfig;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.util.CharUtils;

import yo.app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.view.ads.RewardedVideoWithFallbackController;

public class PaidFeatureDialog {
    public String fullVersionDescription;
    private String summary;
    /**
     * Zero hides the trial box; any other value, even a negative one, shows it with that count.
     */
    private int trialDaysLeft;
    public String watchRewardText;
    private int purchaseSource;

    private String supportedLanguages;
    public String notNowText;

    /**
     * When false, the reward box is hidden and the app-name box is shown instead.
     */
    public boolean rewardEnabled = true;
    public boolean dismissible = true;
    /**
     * Dispatched with null on every dismissal, so listeners learn that the dialog closed but not
     * how.
     */
    public Signal resultSignal;
    /**
     * Base for remote preview images, combined as folder/lang.jpg.
     */
    private String imageFolder;

    private final Activity activity;
    private Dialog dialog;
    private Runnable unlockAction;
    /**
     * Runs only on cancel, not on the plain dismiss that follows Buy, Try or a video.
     */
    public Runnable cancelAction;

    private String title;

    /**
     * -1 means no local preview: the image view is hidden and gets no click handler.
     */
    private int imageResId = -1;

    private RewardedVideoWithFallbackController rewardedVideo;

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The null check covers the case where closeRewardedVideo has already disposed the
            // controller before dismissing.
            if (rewardedVideo != null) {
                rewardedVideo.dispose();
                rewardedVideo = null;
            }
            resultSignal.dispatch(null);
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {

            if (cancelAction != null) {
                cancelAction.run();
            }
        }
    };

    /**
     * purchaseSource is passed on to the store flow when Buy or the image is tapped.
     */
    public PaidFeatureDialog(Activity activity, String title, String summary, int purchaseSource) {
        this.resultSignal = new Signal();
        this.activity = activity;
        this.title = title;
        this.summary = summary;
        this.purchaseSource = purchaseSource;
    }

    /**
     * Builds the video controller from the activity and both ad owners, and routes its finish
     * event to onVideoFinished.
     */
    public void setAdOwners(RewardedVideoOwner rewardedVideoOwner, InterstitialOwner interstitialOwner) {
        this.rewardedVideo = new RewardedVideoWithFallbackController(this.activity, rewardedVideoOwner, interstitialOwner);
        PaidFeatureDialog that = this;
        this.rewardedVideo.onFinish.add((EventListener<Event>) (it) -> {
            that.onVideoFinished(it);
        });
    }

    private void onVideoFinished(Event e) {
        // The finish event carries success, which decides in closeRewardedVideo whether the
        // feature is unlocked.
        RewardedVideoWithFallbackController.FinishEvent ee = (RewardedVideoWithFallbackController.FinishEvent) e;
        this.closeRewardedVideo(ee.success);
    }

    public void showDialog(Runnable unlockAction) {
        View dialogView;
        LayoutInflater inflater;
        AlertDialog.Builder dialogBuilder;
        final int owned;
        this.unlockAction = unlockAction;
        inflater = LayoutInflater.from(this.activity);
        dialogView = inflater.inflate(R.layout.paid_feature_dialog_layout, null);
        // On phone layouts in landscape the summary and image are hidden to save height.
        owned = this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
        // The app-name box shows only when rewards are off.
        dialogView.findViewById(R.id.yowindow_box).setVisibility(!this.rewardEnabled ? View.VISIBLE : View.GONE);
        if (!this.rewardEnabled) {
            String appName = Strings.get("YoWindow Weather");
            ((TextView) dialogView.findViewById(R.id.app_name)).setText(appName);
        }
        TextView titleView = dialogView.findViewById(R.id.title);
        titleView.setVisibility(this.title != null ? 0 : 8);
        if (this.title != null) {
            titleView.setText(this.title);
        }

        TextView summaryView = dialogView.findViewById(R.id.summary);
        summaryView.setVisibility(this.summary != null && (owned != 0 || !DeviceConfig.phoneLayout) ? 0 : 8);
        if (this.summary != null) {
            summaryView.setText(this.summary);
        }

        String fullVersionText = this.fullVersionDescription != null ? this.fullVersionDescription : Strings.get("Remove limitations");
        TextView fullVersionDescriptionView = dialogView.findViewById(R.id.full_version_description);
        fullVersionDescriptionView.setText(fullVersionText);
        dialogBuilder = new AlertDialog.Builder(this.activity);
        dialogBuilder
                .setView(dialogView)
                .setCancelable(true);
        // Kept in a field so closeRewardedVideo, which runs from the video event rather than a
        // click, can dismiss it.
        final Dialog dialog = dialogBuilder.create();
        this.dialog = dialog;
        dialog.setOnDismissListener(this.dismissListener);
        dialog.setOnCancelListener(this.cancelListener);
        Button buyFullButton = dialogView.findViewById(R.id.add_button);
        buyFullButton.setText(Strings.get("Get Full Version"));
        PaidFeatureDialog that = this;
        buyFullButton.setOnClickListener((v) -> {
            that.onBuyClicked(dialog, v);
        });
        ImageView image = dialogView.findViewById(R.id.image);
        if(imageResId != -1) {
            Drawable imageDrawable = this.activity.getResources().getDrawable(imageResId);
            image.setImageDrawable(imageDrawable);
            image.setOnClickListener((v) -> {
                that.onImageClicked(dialog, v);
            });

        }
        image.setVisibility(imageResId != -1 && (owned != 0 || !DeviceConfig.phoneLayout) ? View.VISIBLE : View.GONE);

        String language = Strings.getLanguage(Strings.getLocale());
        // Ukrainian locales use the Russian preview images.
        if ("uk".equals(language)) {
            language = "ru";
        }

        String imageLanguage = null;
        String imagePath;
        // supportedLanguages is a comma-separated list. For example, "en,ru" with locale de picks
        // en, and with locale uk picks ru. A list that matches neither the locale nor en leaves
        // imageLanguage null, and no remote image is loaded.
        if (this.supportedLanguages != null) {
            imagePath = this.supportedLanguages;
            String[] list = imagePath.split(",");
            if (CharUtils.INSTANCE.containsString(list, language)) {
                imageLanguage = language;
            }
            if(imageLanguage == null) {
                if (CharUtils.INSTANCE.containsString(list, "en")) {
                    imageLanguage = "en";
                }
            }
        }
        if(imageLanguage != null) {
            imagePath = imageFolder + "/" + imageLanguage + ".jpg";
            // The local resource serves as the placeholder while Picasso fetches the remote image.
            PicassoLoader.loadImage(this.activity, imagePath, imageResId, image);

        }

        boolean trialAvailable = this.trialDaysLeft != 0;
        dialogView.findViewById(R.id.trial_box).setVisibility(trialAvailable ? 0 : 8);
        if (trialAvailable) {
            TextView trialDaysLeftView = dialogView.findViewById(R.id.trial_days_left_notice);
            trialDaysLeftView.setText(Strings.format("{0} days left", "" + this.trialDaysLeft));
            Button tryButton = dialogView.findViewById(R.id.try_button);
            tryButton.setText(Strings.get("Try"));
            tryButton.setOnClickListener((v) -> {
                onTryClicked(unlockAction, dialog, v);
            });
        }

        View rewardBox = dialogView.findViewById(R.id.reward_box);
        rewardBox.setVisibility(this.rewardEnabled ? View.VISIBLE : View.GONE);
        boolean videoAvailable = false;
        if(rewardEnabled) {
            // The trial and the video never show together: while trial days remain, the reward box
            // is hidden even with rewards on.
            boolean video = !trialAvailable;
            rewardBox.setVisibility(video ? View.VISIBLE : View.GONE);
            if(video) {
                TextView watchRewardView = dialogView.findViewById(R.id.watch_reward_text);
                watchRewardView.setText(this.watchRewardText != null ? this.watchRewardText : Strings.get("Watch a short video to unlock the feature"));

                videoAvailable = false;
                // Without setAdOwners there is no video controller, so the same button reads Try
                // and unlocks at once.
                if (rewardedVideo != null) {
                    videoAvailable = true;
                }
                watchRewardView.setVisibility(videoAvailable ? View.VISIBLE : View.GONE);
                Button watchVideoButton = dialogView.findViewById(R.id.watch_reward_video);
                watchVideoButton.setText(Strings.get(videoAvailable ?  "Watch video" : "Try"));
                boolean finalVideo = videoAvailable;
                watchVideoButton.setOnClickListener((v) -> {
                    that.onWatchVideoClicked(finalVideo, dialog, v);
                });
            }
        }

        String notNowText = this.notNowText != null ? this.notNowText : Strings.get("Not now");
        SpannableString content = new SpannableString(notNowText);
        // Underlines the whole Not now text so that it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        TextView notNowView = dialogView.findViewById(R.id.not_now);
        notNowView.setText(content);
        notNowView.setOnClickListener((v) -> {
            onNotNowClicked(dialog, v);
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Dismisses rather than cancels, so cancelAction does not run when the user goes to buy.
     */
    private void onBuyClicked(Dialog dialog, View v) {
        StoreHelper.startUnlock(this.activity, this.purchaseSource);
        dialog.dismiss();
    }

    /**
     * Unlike Buy, this cancels, so cancelAction runs as well as the store flow.
     */
    private void onImageClicked(Dialog dialog, View view) {
        StoreHelper.startUnlock(this.activity, this.purchaseSource);
        dialog.cancel();
    }

    /**
     * Unlocks right away without a purchase; dismiss skips cancelAction.
     */
    private static void onTryClicked(Runnable runnable, Dialog dialog, View v) {
        runnable.run();
        dialog.dismiss();
    }

    /**
     * When no video controller exists, the button behaves like Try.
     */
    private void onWatchVideoClicked(boolean videoAvailable, Dialog dialog, View view) {
        if (videoAvailable) {
            this.showRewardedVideo();
        } else {
            unlockAction.run();
            dialog.dismiss();
        }

    }

    private static void onNotNowClicked(Dialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * The dialog stays open while the video plays; closeRewardedVideo closes it when the video
     * finishes.
     */
    private void showRewardedVideo() {
        this.rewardedVideo.show();
    }

    /**
     * Disposes and clears the controller before dismissing, so the dismiss listener finds nothing
     * left to dispose. A failed video closes the dialog without unlocking.
     */
    private void closeRewardedVideo(boolean success) {
        if (success) {
            this.unlockAction.run();
        }

        this.rewardedVideo.dispose();
        this.rewardedVideo = null;
        this.dialog.dismiss();
    }

    /**
     * Must be set before showDialog to take effect.
     */
    public void setPreviewImage(int resId) {
        this.imageResId = resId;
    }

    /**
     * Both values are needed for remote previews; with supportedLanguages null, nothing is
     * downloaded.
     */
    public void setPreviewUrl(String folder, String supportedLanguages) {
        this.imageFolder = folder;
        this.supportedLanguages = supportedLanguages;
    }

    public void setTrialDaysLeft(int trialDaysLeft) {
        this.trialDaysLeft = trialDaysLeft;
    }
}
