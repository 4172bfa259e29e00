/*
 * Shows a dialog announcing a feature, with a title, summary, image and a "Try" button, and leaves
 * the reaction to subclasses through onTry, onCancelled and onDismissed. launch builds and shows
 * the dialog; pressing the button or tapping the image calls onTry and then dismisses it. The
 * setters must be called before launch, because showDialog reads the fields once while building
 * the views. onFinish cancels a still-visible dialog so it does not outlive the guide.
 */
package yo.activity.guide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import yo.activity.MainFragment;
import yo.app.R;

public class NewFeatureGuide extends TimedGuide {
    private String title;
    private String summary;
    private int imageResId;
    private Dialog dialog;

    public NewFeatureGuide(GuideController guideController) {
        super(guideController);
    }

    /**
     * Static entry used by both click listeners to reach the private onTryClicked.
     */
    public static final void performTry(NewFeatureGuide guide) {
        guide.onTryClicked();
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setSummary(String summary) {
        this.summary = summary;
    }

    public final void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        Dialog myDialog = this.dialog;
        if (myDialog != null) {
            // The show listener is cleared first so it cannot run for a dialog that has not
            // appeared yet; cancel is only called on a showing dialog and, through the listeners
            // set in showDialog, leads to onCancelled and then onDismissed.
            myDialog.setOnShowListener(null);
            if (myDialog.isShowing()) {
                myDialog.cancel();
            }
        }
    }

    @Override
    protected void launch() {
        showDialog();
    }

    private final void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        View dialogView = LayoutInflater.from(getMainActivity()).inflate(R.layout.new_feature_dialog_layout, null);
        TextView textView = (TextView)dialogView.findViewById(R.id.title);
        textView.setText(title);
        textView = (TextView)dialogView.findViewById(R.id.summary);
        textView.setText(summary);
        textView = (TextView)dialogView.findViewById(R.id.new_text);
        // The "New" badge is made visible here whatever its state in the inflated layout.
        textView.setVisibility(View.VISIBLE);
        textView.setText(rs.lib.calendar.Strings.get("New"));
        // Cancelable, so back or a tap outside cancels the dialog, which reaches onCancelled and
        // then onDismissed.
        builder.setView(dialogView).setCancelable(true);
        AlertDialog alertDialog = builder.create();
        Dialog newDialog = alertDialog;
        Button button = (Button)dialogView.findViewById(R.id.ok_button);
        button.setText(rs.lib.calendar.Strings.get("Try"));
        // onTry runs before dismiss, so it still sees the dialog open, and onDismissed always
        // follows a Try.
        button.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NewFeatureGuide.performTry(NewFeatureGuide.this);
                newDialog.dismiss();
            }
        }));
        ImageView image = (ImageView)dialogView.findViewById(R.id.image);
        MainFragment mainFragment = getMainController();
        Resources res = mainFragment.getResources();
        image.setImageDrawable(ResourcesCompat.getDrawable(res, this.imageResId, null));
        // The image acts as a second Try button with the same order of calls.
        image.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NewFeatureGuide.performTry(NewFeatureGuide.this);
                newDialog.dismiss();
            }
        }));
        newDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface it) {
                NewFeatureGuide.this.onCancelled();
            }
        });
        newDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface it) {
                NewFeatureGuide.this.onDismissed();
            }
        });
        // Kept so onFinish can cancel the dialog later.
        this.dialog = newDialog;
        newDialog.show();
    }

    private final void onTryClicked() {
        onTry();
    }

    /**
     * The three hooks are empty here for subclasses to override; dismiss follows both Try and
     * cancel, while cancel only follows back or an outside tap.
     */
    protected void onDismissed() {
    }

    protected void onCancelled() {
    }

    public void onTry() {
    }
}
