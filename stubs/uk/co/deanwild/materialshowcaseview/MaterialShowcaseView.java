// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, served only by JitPack):
// a full-screen mask over the activity that highlights a target view; only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaterialShowcaseView extends FrameLayout {
    private View target;
    private boolean targetTouchable;
    private boolean dismissOnTargetTouch;
    private IShowcaseListener listener;

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        setClickable(true);
    }

    public View getTarget() {
        return target;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && target != null && isOverTarget(event)) {
            if (dismissOnTargetTouch) {
                hide();
            }
            if (targetTouchable) {
                target.performClick();
            }
        }
        return true;
    }

    private boolean isOverTarget(MotionEvent event) {
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x < location[0] + target.getWidth() && y >= location[1] && y < location[1] + target.getHeight();
    }

    /**
     * Adds the view at once and without a fade-in, unlike the library, which animates the mask
     * into view.
     */
    public void show(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onShowcaseDisplayed(this);
        }
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /**
         * The mask here is only a flat background colour over the whole view, while the library
         * paints the mask colour around a cut-out shape that leaves the target visible.
         */
        public Builder setMaskColour(int colour) {
            view.setBackgroundColor(colour);
            return this;
        }

        public Builder setTargetTouchable(boolean touchable) {
            view.targetTouchable = touchable;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismiss) {
            view.dismissOnTargetTouch = dismiss;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
