/*
 * Tints, fades and, where needed, swaps a weather icon in a RemoteViews image according to an icon
 * style id. "shape" paints the icon white at alpha 0xcc (204 of 255). "colorBright" maps some
 * color icons to bright variants at full alpha. Any other id leaves the icon as given, at full
 * alpha.
 */
package yo.widget;

import android.graphics.Color;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.style.WidgetStyleHelper;

public class WidgetIconStyler {

	public static void applyIconStyle(RemoteViews rv, int viewId, String iconStyleId, int iconResId) {
        if ("shape".equals(iconStyleId)) {
			WidgetStyleHelper.setColorFilter(rv, viewId, Color.WHITE);
			// Icon 15 has a separate plain drawable, which is used for the shape style.
			if (iconResId == R.drawable.weather_icons_color_large_15) {
				iconResId = R.drawable.weather_icons_large_15;
			}
			WidgetStyleHelper.setImageAlpha(rv, viewId, 0xcc);
		}
		else if ("colorBright".equals(iconStyleId)) {
			// translate ...large_xx icons to ...bright... icons
			WidgetStyleHelper.setColorFilter(rv, viewId, 0xffffff);
			
			if (iconResId >= R.drawable.weather_icons_color_large_03 && iconResId <= R.drawable.weather_icons_color_large_08) {
				// translate ...large_xx icons to ...bright... icons
				iconResId += R.drawable.weather_icons_color_bright_large_03 - R.drawable.weather_icons_color_large_03;
			} 
			
			if (iconResId>= R.drawable.weather_icons_color_large_11 && iconResId <= R.drawable.weather_icons_color_large_14) {
				// Icons 11 through 14 all share a single bright icon, 20.
				iconResId = R.drawable.weather_icons_color_bright_large_20;
			}

			if (iconResId == R.drawable.weather_icons_color_large_21) {
				iconResId = R.drawable.weather_icons_color_bright_large_21;
			}

			WidgetStyleHelper.setImageAlpha(rv, viewId, 0xff);
		}
		else {
			// don't change the icon color
			WidgetStyleHelper.setColorFilter(rv, viewId, 0xffffff);
			WidgetStyleHelper.setImageAlpha(rv, viewId, 0xff);
		}
		rv.setImageViewResource(viewId, iconResId);
	}

	public static int getDefaultIconRes(String iconStyle) {
		// The style argument is not used, so every style gets color_large_00.
		return R.drawable.weather_icons_color_large_00;
    }

}
