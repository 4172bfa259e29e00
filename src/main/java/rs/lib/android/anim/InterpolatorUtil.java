/*
 * Loads the platform's accelerate_decelerate interpolator resource, so callers don't need to name
 * it.
 */
package rs.lib.android.anim;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class InterpolatorUtil {
    /**
     * The interpolator of the app's animations: slow start, fast middle, slow end.
     */
    public static Interpolator create(Context context) {
        return AnimationUtils.loadInterpolator(context, android.R.interpolator.accelerate_decelerate);
    }
}
