/*
 * Shows the Easter egg hunt welcome dialog as a timed guide. launch calls showWelcome with a
 * callback that finishes the guide, so the guide ends when the dialog is dismissed. showWelcome
 * logs an "eggHunt" analytics event with action "welcome", then marks the hunt model's welcome as
 * seen and saves it through EggHuntOptions. After that it inflates the shared new-feature layout,
 * fills in the title, summary, button and image, and shows the dialog. Both the Start button and
 * the image simply dismiss the dialog, which triggers the callback.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import yo.app.AppCore;
import yo.app.R;
import yo.host.options.EggHuntOptions;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

public class EggHuntGuide extends TimedGuide {
    public EggHuntGuide(GuideController controller) {
        super(controller);
    }

    private void computePaused() {
        finish();
    }

    @Override
    protected void launch() {
        showWelcome(() -> computePaused());
    }

    public void showWelcome(Runnable onDismiss) {
        Bundle b = new Bundle();
        b.putString("action", "welcome");
        SystemContext.getInstance().firebaseAnalytics.logEvent("eggHunt", b);
        AppCore app = controller.getActivityController().getMainController();
        EggHuntModel model = app.getView().hud.stage.getModel().eggHuntModel;
        // The seen flag is saved before the dialog appears, so the welcome counts as seen even if
        // the app is closed while the dialog is open.
        model.welcomeSeen = true;
        EggHuntOptions.save(model);

        String title = Strings.get("Easter egg hunt");
        // The egg count is passed as the string "10", which replaces {0} in the summary.
        String summary = Strings.format("Try to find {0} eggs we have hidden in YoWindow", "" + 10);

        int layoutId = R.layout.new_feature_dialog_layout;
        LayoutInflater inflater = LayoutInflater.from(controller.getActivityController().getMainActivity());
        View view = inflater.inflate(layoutId, null);

        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.summary)).setText(summary);
        TextView newTextView = (TextView) view.findViewById(R.id.new_text);
        // The layout's "new" label is hidden because this dialog does not use it.
        newTextView.setVisibility(View.GONE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
        builder.setView(view).setCancelable(true);
        final Dialog dialog = builder.create();

        Button button = (Button) view.findViewById(R.id.ok_button);
        button.setText(Strings.get("Start"));
        button.setOnClickListener((View _view) -> onStartClicked(dialog, _view));

        ImageView image = (ImageView) view.findViewById(R.id.image);
        Drawable d = androidx.core.content.res.ResourcesCompat.getDrawable(controller.getActivityController().getResources(), R.drawable.egg_hunt_512, null);
        image.setImageDrawable(d);
        image.setOnClickListener((View _view) -> onImageClicked(dialog, _view));

        // A touch outside the dialog does not close it. Back still does, because the dialog is
        // cancelable, and that also reaches the dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener((DialogInterface dismissedDialog) -> {
            runOnDismiss(onDismiss, dismissedDialog);
        });
        dialog.show();
    }

    private static void onStartClicked(Dialog dialog, View _view) {
        dialog.dismiss();
    }

    private static void onImageClicked(Dialog dialog, View _view) {
        dialog.dismiss();
    }

    /**
     * A null callback is accepted, and then nothing runs when the dialog is dismissed.
     */
    private static void runOnDismiss(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
    }
}
