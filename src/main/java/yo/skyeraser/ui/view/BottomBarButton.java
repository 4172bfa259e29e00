/*
 * A vertical, centred LinearLayout that inflates R.layout.bottom_bar_button into itself and then
 * drives its image and caption children. Every constructor runs init, so both children exist
 * before any setter is called.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import yo.app.R;

public class BottomBarButton extends LinearLayout {
    private ImageView buttonView;

    private TextView captionView;

    public BottomBarButton(Context context) {
        super(context);
        init();
    }

    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomBarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * attachToRoot true puts the inflated views inside this layout, and the findViewById lookups
     * that follow depend on that. setClipChildren(false) lets children draw outside their own
     * bounds.
     */
    private void init() {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_bar_button, this, true);
        buttonView = (ImageView) findViewById(R.id.image);
        captionView = (TextView) findViewById(R.id.caption);
        setClipChildren(false);
    }

    public void setButtonDrawable(Drawable drawable) {
        buttonView.setImageDrawable(drawable);
    }

    /**
     * Builds a themed VectorDrawableCompat from the resource id. The cast requires the inflated
     * image view to be an AppCompatImageView, or it throws ClassCastException.
     */
    public void setButtonDrawable(int resource) {
        ((AppCompatImageView)buttonView).setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), resource, getContext().getTheme()));
    }

    /**
     * Forwards the state to the image view, so its enabled state always matches the button's.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        buttonView.setEnabled(enabled);
    }

    /**
     * A null or empty caption hides the text view with GONE, so it takes no space and the icon is
     * centred alone.
     */
    public void setCaption(String caption) {
        captionView.setText(caption);
        captionView.setVisibility(TextUtils.isEmpty(caption) ? GONE : VISIBLE);
    }
}
