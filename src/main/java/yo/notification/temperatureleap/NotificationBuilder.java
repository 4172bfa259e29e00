package yo.notification.temperatureleap;

import android.graphics.Color;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.calendar.Strings;
import rs.lib.time.DateUtil;
import rs.lib.util3.DebugFlags;
import yo.app.R;
import yo.lib.model.weather.WeatherUtil;

/**
 * Builds notification content from one temperature point; with no point set, build returns an
 * all-default content.
 */
public final class NotificationBuilder {
    public static final Companion Companion = new Companion(null);
    private NotificationContent content = new NotificationContent(0, 0, 0, null, null, null, 63, null);
    private float forecastOffset;
    private String placeName = "?";
    private TemperaturePoint temperature;

    public final void setTemperature(TemperaturePoint temperaturePoint) {
        this.temperature = temperaturePoint;
    }

    public final void setPlaceName(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.placeName = str;
    }

    public final void setForecastOffset(float f) {
        this.forecastOffset = f;
    }

    public final NotificationContent build() {
        // A fresh content on every build, so nothing from an earlier build carries over.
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
            // The forecast offset is in hours and is added to the point's time before formatting.
            String formatDate = DateUtil.formatDate(DateUtil.addHours(temperaturePoint.getTime(), this.forecastOffset));
            if (formatDate != null) {
                this.content.setTimeText(formatDate);
            }
        }
    }

    private final void applyIconAndColor() {
        boolean z;
        boolean z2;
        TemperaturePoint temperaturePoint = this.temperature;
        if (temperaturePoint != null) {
            int i = R.drawable.ic_tem_rise_notification;
            // When the next temperature is higher, the fall icon is chosen, not the rise icon.
            // Equal temperatures keep the rise icon.
            if (temperaturePoint.getTemperature() < temperaturePoint.getNextTemperature()) {
                i = R.drawable.ic_tem_fall_notification;
            }
            // The cold colour needs a rise that starts below 0°.
            if (temperaturePoint.getTemperature() >= temperaturePoint.getNextTemperature() || temperaturePoint.getTemperature() >= 0.0f) {
                z = false;
            } else {
                z = true;
            }
            // The hot colour needs a fall from 25° or more. At exactly 25° it already counts,
            // since the test is "not below 25".
            if (temperaturePoint.getTemperature() <= temperaturePoint.getNextTemperature() || temperaturePoint.getTemperature() < 25.0f) {
                z2 = false;
            } else {
                z2 = true;
            }
            // With the debug flag, any fall from above 0° uses the hot colour.
            if (DebugFlags.debugTemperature && temperaturePoint.getTemperature() > temperaturePoint.getNextTemperature() && temperaturePoint.getTemperature() > 0.0f) {
                z2 = true;
            }
            int parseColor = Color.parseColor("#8b9faf");
            // Cold wins over hot; with neither, the neutral grey stays.
            if (z) {
                parseColor = Color.parseColor("#54a0c7");
            } else if (z2) {
                parseColor = Color.parseColor("#e88f5f");
            }
            this.content.setIconRes(i);
            this.content.setColor(parseColor);
        }
    }

    private final void applyTopText() {
        TemperaturePoint temperaturePoint = this.temperature;
        if (temperaturePoint != null) {
            String localize = Strings.get("Warming expected tomorrow");
            int i = R.drawable.ic_tem_rise;
            // Here the top text and icon follow the same comparison, so a higher next temperature
            // gives the cooling text.
            if (temperaturePoint.getTemperature() < temperaturePoint.getNextTemperature()) {
                localize = Strings.get("Cooling expected tomorrow");
                i = R.drawable.ic_tem_fall;
            }
            NotificationContent notificationContent = this.content;
            Intrinsics.checkExpressionValueIsNotNull(localize, "topText");
            notificationContent.setTopText(localize);
            this.content.setTopIconRes(i);
        }
    }

    private final void applyBottomText() {
        TemperaturePoint temperaturePoint = this.temperature;
        if (temperaturePoint != null) {
            String localize = Strings.format("About {0}", WeatherUtil.formatTemperature(temperaturePoint.getTemperature(), true, true));
            String str = this.placeName;
            // Example: "About 20°" and "Moscow" give "About 20° Moscow"; the place defaults to
            // "?".
            this.content.setBottomText((localize + " ") + str);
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
