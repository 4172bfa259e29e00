/*
 * Builds its whole layout in code: a centred vertical column of spinner, text and cancel button,
 * placed inside a frame. Callers change only the text and whether cancel shows. Pressing cancel
 * fires cancelSignal with a null payload, so listeners must not expect data.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rs.lib.calendar.Strings;
import rs.lib.signal.Signal;
import yo.app.R;

/**
 * A full-size overlay with a spinner, a message and, when cancelable, a cancel button that
 * dispatches cancelSignal.
 */
public class ProgressView extends FrameLayout {
    public final Signal<Object> cancelSignal = new Signal<>();

    private final TextView textView;
    private final Button cancelButton;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being clickable makes the overlay take touches itself, so taps don't reach the views
        // beneath it.
        setClickable(true);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        ProgressBar progressBar = new ProgressBar(context);
        // The ids from R let other code find the spinner and the text inside this view.
        progressBar.setId(R.id.progress_bar);
        column.addView(progressBar);

        textView = new TextView(context);
        textView.setId(R.id.progress_text);
        column.addView(textView);

        cancelButton = new Button(context);
        cancelButton.setText(Strings.get("Cancel"));
        // Stays hidden until setCancelable(true).
        cancelButton.setVisibility(GONE);
        cancelButton.setOnClickListener(v -> cancelSignal.dispatch(null));
        column.addView(cancelButton);

        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setCancelable(boolean cancelable) {
        // GONE rather than INVISIBLE, so the wrap-content column shrinks and the spinner and text
        // stay centred without an empty gap.
        cancelButton.setVisibility(cancelable ? VISIBLE : GONE);
    }
}
