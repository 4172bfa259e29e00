package yo.notification.temperatureleap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mutable holder for one notification's texts, icons and colour; the text fields are never null.
 */
public final class NotificationContent {
    private String bottomText;
    private int color;
    private int iconRes;
    private String timeText;
    private String topText;
    private int topIconRes;

    public NotificationContent() {
        // Mask 63 sets all six low bits, so every field takes its default: 0 for ints and "" for
        // texts.
        this(0, 0, 0, null, null, null, 63, null);
    }

    public NotificationContent(int i, int i2, int i3, String str, String str2, String str3) {
        Intrinsics.checkParameterIsNotNull(str, "topText");
        Intrinsics.checkParameterIsNotNull(str2, "bottomText");
        Intrinsics.checkParameterIsNotNull(str3, "timeText");
        this.topIconRes = i;
        this.iconRes = i2;
        this.color = i3;
        this.topText = str;
        this.bottomText = str2;
        this.timeText = str3;
    }

    /**
     * Each mask bit swaps one argument for its default, in parameter order: bit 1 is topIconRes
     * and bit 32 is timeText. For example, mask 8 replaces only topText with "".
     */
    public NotificationContent(int i, int i2, int i3, String str, String str2, String str3, int i4, DefaultConstructorMarker defaultConstructorMarker) {
        this((i4 & 1) != 0 ? 0 : i, (i4 & 2) != 0 ? 0 : i2, (i4 & 4) != 0 ? 0 : i3, (i4 & 8) != 0 ? "" : str, (i4 & 16) != 0 ? "" : str2, (i4 & 32) != 0 ? "" : str3);
    }

    public final int getTopIconRes() {
        return this.topIconRes;
    }

    public final void setTopIconRes(int i) {
        this.topIconRes = i;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final void setIconRes(int i) {
        this.iconRes = i;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int i) {
        this.color = i;
    }

    public final String getTopText() {
        return this.topText;
    }

    public final void setTopText(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.topText = str;
    }

    public final String getBottomText() {
        return this.bottomText;
    }

    public final void setBottomText(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.bottomText = str;
    }

    public final String getTimeText() {
        return this.timeText;
    }

    public final void setTimeText(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.timeText = str;
    }

    /**
     * Only the two text lines are shown; icons, colour and time are left out.
     */
    @Override
    public String toString() {
        return "top=" + this.topText + ", bottom=" + this.bottomText;
    }
}
