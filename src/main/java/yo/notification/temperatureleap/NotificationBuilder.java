/*
 * Turns a TemperaturePoint, a place name and a forecast offset into a NotificationContent. Callers
 * set the inputs, then call build, which starts from a blank content and fills the top text and
 * icon, then the main icon and color, then the bottom text, then the time text. With no point set,
 * every step is skipped and build returns zero resources and empty strings. Inputs persist across
 * builds.
 */
package yo.notification.temperatureleap;

import android.graphics.Color;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.calendar.Strings;
import rs.lib.time.DateUtil;
import rs.lib.util3.DebugFlags;
import yo.app.R;
import yo.lib.model.weather.WeatherUtil;

public final class NotificationBuilder {
    public static final Companion Companion = new Companion(null);
    private NotificationContent content = new NotificationContent(0, 0, 0, null, null, null, 63, null);
    private float forecastOffset;
    /**
     * Placeholder that ends the bottom text until setPlaceName supplies a name.
     */
    private String placeName = "?";
    private TemperaturePoint temperature;

    public final void setTemperature(TemperaturePoint temperaturePoint) {
        this.temperature = temperaturePoint;
    }

    public final void setPlaceName(String placeName) {
        Intrinsics.checkParameterIsNotNull(placeName, "<set-?>");
        this.placeName = placeName;
    }

    public final void setForecastOffset(float forecastOffset) {
        this.forecastOffset = forecastOffset;
    }

    public final NotificationContent build() {
        // A new content per build keeps values from an earlier build out; mask 63 defaults all six
        // fields.
        this.content = new NotificationContent(0, 0, 0, null, null, null, 63, null);
        applyTopText();
        applyIconAndColor();
        applyBottomText();
        applyTimeText();
        return this.content;
    }

    private final void applyTimeText() {
        TemperaturePoint temperaturePoint = this.temperature;
        if (temperaturePoint != null) {
            // The time text is the point's time moved by forecastOffset through DateUtil.addHours;
            // a null from formatDate keeps the empty default.
            String timeText = DateUtil.formatDate(DateUtil.addHours(temperaturePoint.getTime(), this.forecastOffset));
            if (timeText != null) {
                this.content.setTimeText(timeText);
            }
        }
    }

    private final void applyIconAndColor() {
        boolean isCold;
        boolean isHot;
        TemperaturePoint temperaturePoint = this.temperature;
        if (temperaturePoint != null) {
            int iconRes = R.drawable.ic_tem_rise_notification;
            // A temperature below nextTemperature picks the fall icon; equal or above keeps the
            // rise icon, matching the top text branch.
            if (temperaturePoint.getTemperature() < temperaturePoint.getNextTemperature()) {
                iconRes = R.drawable.ic_tem_fall_notification;
            }
            // Cold only when temperature is below nextTemperature and below zero, e.g. -3 against
            // 2 gives the blue color.
            if (temperaturePoint.getTemperature() >= temperaturePoint.getNextTemperature() || temperaturePoint.getTemperature() >= 0.0f) {
                isCold = false;
            } else {
                isCold = true;
            }
            // Hot only when temperature is above nextTemperature and at least 25, e.g. 27 against
            // 20; cold and hot exclude each other since they need opposite orderings.
            if (temperaturePoint.getTemperature() <= temperaturePoint.getNextTemperature() || temperaturePoint.getTemperature() < 25.0f) {
                isHot = false;
            } else {
                isHot = true;
            }
            // With the debug flag, any positive temperature above nextTemperature counts as hot.
            if (DebugFlags.debugTemperature && temperaturePoint.getTemperature() > temperaturePoint.getNextTemperature() && temperaturePoint.getTemperature() > 0.0f) {
                isHot = true;
            }
            int color = Color.parseColor("#8b9faf");
            if (isCold) {
                color = Color.parseColor("#54a0c7");
            } else if (isHot) {
                color = Color.parseColor("#e88f5f");
            }
            this.content.setIconRes(iconRes);
            this.content.setColor(color);
        }
    }

    private final void applyTopText() {
        TemperaturePoint temperaturePoint = this.temperature;
        if (temperaturePoint != null) {
            String topText = Strings.get("Warming expected tomorrow");
            int topIconRes = R.drawable.ic_tem_rise;
            if (temperaturePoint.getTemperature() < temperaturePoint.getNextTemperature()) {
                topText = Strings.get("Cooling expected tomorrow");
                topIconRes = R.drawable.ic_tem_fall;
            }
            Intrinsics.checkExpressionValueIsNotNull(topText, "topText");
            this.content.setTopText(topText);
            this.content.setTopIconRes(topIconRes);
        }
    }

    private final void applyBottomText() {
        TemperaturePoint temperaturePoint = this.temperature;
        if (temperaturePoint != null) {
            // Bottom text is the formatted temperature inside the "About {0}" string, then a
            // space, then placeName.
            String aboutText = Strings.format("About {0}", WeatherUtil.formatTemperature(temperaturePoint.getTemperature(), true, true));
            this.content.setBottomText((aboutText + " ") + this.placeName);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
