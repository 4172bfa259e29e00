/*
 * Holds the parts of one temperature leap notification: top icon and text, main icon, color,
 * bottom text and time text. NotificationBuilder creates it with every field defaulted and fills
 * it through the setters. The string fields stay non-null, since the six-argument constructor and
 * each string setter reject null and the defaulting constructor puts in empty strings.
 */
package yo.notification.temperatureleap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationContent {
    private String bottomText;
    private int color;
    private int iconRes;
    private String timeText;
    private String topText;
    private int topIconRes;

    /**
     * Mask 63 has all six bits set, so every int becomes 0 and every string empty.
     */
    public NotificationContent() {
        this(0, 0, 0, null, null, null, 63, null);
    }

    public NotificationContent(int topIconRes, int iconRes, int color, String topText, String bottomText, String timeText) {
        Intrinsics.checkParameterIsNotNull(topText, "topText");
        Intrinsics.checkParameterIsNotNull(bottomText, "bottomText");
        Intrinsics.checkParameterIsNotNull(timeText, "timeText");
        this.topIconRes = topIconRes;
        this.iconRes = iconRes;
        this.color = color;
        this.topText = topText;
        this.bottomText = bottomText;
        this.timeText = timeText;
    }

    /**
     * Each mask bit selects a field to default: 1 top icon, 2 icon, 4 color, 8 top text, 16 bottom
     * text, 32 time text. With mask 8 only topText becomes "" and the other fields keep the passed
     * values.
     */
    public NotificationContent(int topIconRes, int iconRes, int color, String topText, String bottomText, String timeText, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? 0 : topIconRes, (mask & 2) != 0 ? 0 : iconRes, (mask & 4) != 0 ? 0 : color, (mask & 8) != 0 ? "" : topText, (mask & 16) != 0 ? "" : bottomText, (mask & 32) != 0 ? "" : timeText);
    }

    public final int getTopIconRes() {
        return this.topIconRes;
    }

    public final void setTopIconRes(int topIconRes) {
        this.topIconRes = topIconRes;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final String getTopText() {
        return this.topText;
    }

    public final void setTopText(String topText) {
        Intrinsics.checkParameterIsNotNull(topText, "<set-?>");
        this.topText = topText;
    }

    public final String getBottomText() {
        return this.bottomText;
    }

    public final void setBottomText(String bottomText) {
        Intrinsics.checkParameterIsNotNull(bottomText, "<set-?>");
        this.bottomText = bottomText;
    }

    public final String getTimeText() {
        return this.timeText;
    }

    public final void setTimeText(String timeText) {
        Intrinsics.checkParameterIsNotNull(timeText, "<set-?>");
        this.timeText = timeText;
    }

    /**
     * Only the two texts appear here; icons, color and time text are left out.
     */
    @Override
    public String toString() {
        return "top=" + this.topText + ", bottom=" + this.bottomText;
    }
}
