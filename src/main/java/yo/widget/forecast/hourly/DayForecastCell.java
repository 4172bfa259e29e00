/*
 * Builds the home-screen widget views for one day cell in a row of daily forecast cells. Callers
 * fill the fields through the setters, then call createViews. createViews inflates the layout and
 * applies the text and icon, then the background, the click action and the highlight, in that
 * order. It also reads context, layoutId, textColor, backgroundColor, backgroundAlpha and
 * imageResource from BaseForecastCell, so those must be set as well.
 */
package yo.widget.forecast.hourly;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.util2.LayoutDirectionUtils;
import yo.app.R;
import yo.widget.WidgetIconStyler;
import yo.widget.style.WidgetStyleHelper;

/**
 * Сразу несколько ячеек данного типа, формируют линейно развернутый прогноз погоды по дням
 */
public class DayForecastCell extends BaseForecastCell {
    /**
     * When true, the background is a tinted image on R.id.day; when false, it is a plain color on
     * R.id.day_container.
     */
    protected boolean useImageBackground;
    public String iconName;
    public int iconOffset;
    protected CharSequence dayNameText;
    protected CharSequence temperatureText;
    /**
     * These sizes are applied only when the cell is in compact style; otherwise the layout's own
     * text sizes stay.
     */
    protected int dayNameSize = 12;
    protected int temperatureSize = 10;
    protected boolean highlighted;
    protected PendingIntent clickIntent;
    protected int iconAlpha;
    protected int dayIndex = 0;
    /**
     * The default of -1 is passed unchanged to LayoutDirectionUtils.getDayLimit when no index has
     * been set.
     */
    protected int todayIndex = -1;
    private int textColorValue;
    private boolean useTextColorValue;
    private boolean secondaryFlag;
    private boolean useCustomTextColor;
    /**
     * Флаг отображения картинки (icon - weather condition icon)
     */
    public boolean iconVisible = true;

    @Override
    public RemoteViews createViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        applyDayContent(rv);
        applyDayBackground(rv, highlighted);
        if(clickIntent != null) {
            rv.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }

        // This runs after applyDayBackground, so the highlight color set on R.id.day is the last
        // background call made for that view.
        if(highlighted) {
            WidgetStyleHelper.setBackgroundColor(rv, R.id.day, iconAlpha);
        }
        return rv;
    }

    private void applyDayContent(RemoteViews rv) {
		int dayIndex = this.dayIndex;
		// Cells whose index is below the limit computed from todayIndex get explicit text sizes;
		// the rest keep the sizes from the layout.
		int dayLimit = LayoutDirectionUtils.getDayLimit(this.context, this.todayIndex);
		boolean compactStyle = dayIndex < dayLimit;
		applyTextColor(rv, R.id.day_name);
		rv.setTextViewText(R.id.day_name, dayNameText);
		if(compactStyle) {
			WidgetStyleHelper.setTextSize(rv, R.id.day_name, temperatureSize);
		}
		rv.setTextViewText(R.id.day_temperature, temperatureText);
		// The temperature always uses the base textColor, even when the day name uses the custom
		// color from applyTextColor.
		rv.setTextColor(R.id.day_temperature, textColor);
		rv.setViewVisibility(R.id.day_temperature, View.VISIBLE);
		if(compactStyle) {
			WidgetStyleHelper.setTextSize(rv, R.id.day_temperature, dayNameSize);
		}
		// INVISIBLE keeps the icon's space in the layout, so cells without an icon stay aligned
		// with their neighbors.
		int iconVisibility = iconVisible ? View.VISIBLE : View.INVISIBLE;
		rv.setViewVisibility(R.id.day_weather_icon, iconVisibility);
		if(iconVisibility == View.VISIBLE) {
			int defaultIconRes = WidgetIconStyler.getDefaultIconRes(iconName);
			// The drawable is the default resource for iconName plus iconOffset; for example, a
			// default of 100 with an offset of 5 gives resource 105.
			WidgetIconStyler.applyIconStyle(rv, R.id.day_weather_icon, iconName, defaultIconRes + iconOffset);
		}
	}

	protected void applyTextColor(RemoteViews remoteViews, int viewId) {
		int color = textColor;
		if(useCustomTextColor) {
			color = Integer.valueOf(textColorValue).intValue();
		}
		remoteViews.setTextColor(viewId, color);
	}

	/**
	 * For an image background, the 0–1 alpha becomes 0–255 by truncation (0.5 gives 127), and the
	 * tint is forced opaque with 0xff000000, so only the image alpha sets transparency.
	 */
	protected void applyDayBackground(RemoteViews rv, boolean highlighted) {
        if(useImageBackground) {
            WidgetStyleHelper.setImageAlpha(rv, R.id.day, (int) (backgroundAlpha * 255.0F));
            WidgetStyleHelper.setColorFilter(rv, R.id.day, backgroundColor | 0xff000000);
            rv.setImageViewResource(R.id.day, imageResource);
        } else {
            WidgetStyleHelper.setBackgroundColor(rv, R.id.day_container, backgroundColor);
        }
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    public void setTodayIndex(int todayIndex) {
        this.todayIndex = todayIndex;
    }

    public void setIconAlpha(int iconAlpha) {
        this.iconAlpha = iconAlpha;
    }

    public void setTextColorValue(int textColorValue) {
        this.textColorValue = textColorValue;
    }

    public void setUseTextColorValue(boolean useTextColorValue) {
        this.useTextColorValue = useTextColorValue;
    }

    public void setSecondaryFlag(boolean secondaryFlag) {
        this.secondaryFlag = secondaryFlag;
    }

    public void setClickIntent(PendingIntent clickIntent) {
        this.clickIntent = clickIntent;
    }

    public void setTemperatureText(CharSequence temperatureText) {
        this.temperatureText = temperatureText;
    }

    public void setIconVisible(boolean iconVisible) {
        this.iconVisible = iconVisible;
    }

    public void setDayNameText(CharSequence dayNameText) {
        this.dayNameText = dayNameText;
    }

    public void setUseCustomTextColor(boolean useCustomTextColor) {
        this.useCustomTextColor = useCustomTextColor;
    }

    public void setUseImageBackground(boolean useImageBackground) {
        this.useImageBackground = useImageBackground;
    }
}
