package rs.lib.util2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Loads drawables tinted with a color, resolving color resources first when given an id.
 */
public class DrawableUtils {
    public static Drawable getTintedDrawable(Context context, int resId, int colorId) {
        return loadTintedDrawable(context, resId, ContextCompat.getColor(context, colorId));
    }

    public static final Drawable loadTintedDrawable(Context context, int resId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        return tintDrawable(drawable, color);
    }

    public static final Drawable tintDrawable(Drawable drawable, int color) {
        // Wrapping and mutating gives this drawable its own state, so the tint does not spread to
        // other drawables loaded from the same resource.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrappedDrawable, color);

        Drawable.ConstantState constantState = wrappedDrawable.getConstantState();
        // Returns a fresh copy from the tinted constant state when one exists.
        return constantState != null ? constantState.newDrawable() : wrappedDrawable;
    }
}
