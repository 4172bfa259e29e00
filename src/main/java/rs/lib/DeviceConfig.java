/*
 * Measures the device once in init and keeps the results in static fields: display size (with
 * DebugLog overrides), density and dpi, phone, tablet or TV layout, touch slop and low-RAM status.
 * From these, suggestUiDpiId chooses an index into the DpiScaleFactor scale table by comparing the
 * shorter display side with a threshold multiplied by each scale. The getters and the suggestion
 * rules read fields that only init fills, so init must run first; SystemContext's constructor
 * calls it.
 */
package rs.lib;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import rs.lib.util2.ActivityLauncher;
import rs.lib.util3.DpiScaleFactor;

/** Device related configuration
 */
public class DeviceConfig {
    public static boolean phoneLayout = true;
	public static boolean tabletLayout;
    public static boolean emulatedLayout;
	public static boolean tvMode;
    public static int originalDpi;
    /**
     * Remains NaN until init copies it from the display metrics.
     */
    public static float density = Float.NaN;
    /** Index into the DpiScaleFactor scale table */
    public static int uiDpiId = 2;
    public static String deviceType;
    public static boolean xiaomiDevice;
    public static int touchSlop;
    /** The system reports a low-RAM device; set in init. */
    public static boolean isLowEnd;

	private static boolean tracingEnabled;
    private static int displayWidth;
	private static int displayHeight;
	private static Point displaySize;
	private static Point displaySizeMax;

    /**
     * Order matters: the display size and layout flags are set before suggestUiDpiId runs, because
     * the suggestion reads displayWidth, displayHeight, phoneLayout and emulatedLayout.
     */
    public static void init(Context context) {
		if (tracingEnabled) {
			Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
		}

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

        String manufacturer = android.os.Build.MANUFACTURER;
        String xiaomi = "Xiaomi";
        // A case-insensitive substring match on the manufacturer name, so any manufacturer string
        // containing the name sets the flag.
        int xiaomiIndex = manufacturer.toLowerCase().indexOf(xiaomi.toLowerCase());
        xiaomiDevice = xiaomiIndex != -1;

		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		DebugLog.logDebug("DisplayWidth=" + display.getWidth() + ", DisplayHeight=" + display.getHeight());
		// Overrides replace the measured sizes after the measured ones are logged, so the log
		// always shows the real display.
		if (DebugLog.overrideWidth != -1) displayWidth = DebugLog.overrideWidth;
		if (DebugLog.overrideHeight != -1) displayHeight = DebugLog.overrideHeight;

		Configuration config = context.getResources().getConfiguration();
		int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        emulatedLayout = ActivityLauncher.isEmulatedLayout(context);

        UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		// tvMode is true only for the television UI mode type.
		tvMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        boolean manifestIsTablet = context.getResources().getBoolean(R.bool.isTablet);
        // The resource flag marks a tablet only when the layout is not emulated.
        tabletLayout = manifestIsTablet && !emulatedLayout;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        displaySize = new Point(displayWidth, displayHeight);
		displaySizeMax = new Point(displayWidth, displayHeight);
		boolean atLeastJellyBean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
		// Without overrides on API 16 and above, the two points become the smallest and largest
		// size range of the display. Otherwise both keep the measured or overridden width and
		// height.
		if (atLeastJellyBean && DebugLog.overrideWidth == -1 && DebugLog.overrideHeight == -1) readSizeRange(display, displaySize, displaySizeMax);
		
		DebugLog.logDebug("metrics.density=" + metrics.density);
        density = metrics.density;

        String model = android.os.Build.MODEL;
        if ("Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER) && "Mi A1".equalsIgnoreCase(model)) {
            // One specific manufacturer and model gets a fixed density in place of the reported
            // one.
            density = 2.51875f;
        }

        // Uses 160 dpi per density unit, so a density of 2.625 gives 420.
        originalDpi = (int)(density * 160);
        DebugLog.logDebug("original dpi=" + originalDpi);

        // As with the sizes, the override is applied after the computed dpi is logged.
        if (DebugLog.overrideDpi != -1) originalDpi = DebugLog.overrideDpi;

        // An emulated layout counts as "tablet" in deviceType even though tabletLayout is false
        // for it.
        phoneLayout = !tabletLayout && !emulatedLayout;
        deviceType = phoneLayout ? "phone" : "tablet";
        uiDpiId = suggestUiDpiId(context);
        DebugLog.logDebug("suggested uiDpiId=" + DpiScaleFactor.Companion.getIds()[uiDpiId]);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        isLowEnd = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();

        if (tracingEnabled) {
			Debug.stopMethodTracing();
		}
	}

	private static void readSizeRange(Display display, Point smallestSize, Point largestSize) {
		display.getCurrentSizeRange(smallestSize, largestSize);
	}

    /**
     * A phone layout uses the portrait rule with threshold 460. A real tablet without
     * useTabletRules uses the portrait rule when the screen is under 8 inches, and the 950 rule
     * otherwise. Emulated layouts and tablets with useTabletRules always use the 950 rule.
     */
    public static int suggestUiDpiId(Context context) {
        int result;
        if (phoneLayout) {
            result = suggestPortraitUiDpiId(460);
        } else if (!emulatedLayout && !DebugLog.useTabletRules) {
            double screenSizeInches = ActivityLauncher.getScreenSizeInches(context);
            double relToAndroid70 = 8; // inches
	        boolean smallScreen = screenSizeInches < relToAndroid70;
	        if (smallScreen) {
                // The aspect ratio is at least 1 whichever way the display is oriented. For
                // example, 1200x1920 gives 1.6, which selects threshold 700, while 1536x2048 gives
                // about 1.33, which selects 780.
                double ar = Math.max(displayWidth / (double)displayHeight, displayHeight / (double)displayWidth);
                float threshold = ar < 1.5 ? 780 : 700;
                result = suggestPortraitUiDpiId(threshold);
            } else {
                result = suggestPhoneUiDpiId(context);
            }
        } else {
            result = suggestPhoneUiDpiId(context);
        }
        return result;
    }

    /**
     * Returns the first table index whose scale times the threshold exceeds the shorter display
     * side. For a shorter side of 1080 and threshold 460, that is the first scale above roughly
     * 2.35.
     */
    private static int suggestPortraitUiDpiId(float refToPortrait1080x1920) {
        // id 5 is used when no scale fits
        int result = 5;
        float portraitWidth = Math.min(displayWidth, displayHeight);
        int n = DpiScaleFactor.Companion.getScales().length;
        for (int i = 0; i < n; i++) {
            float dpiScale = DpiScaleFactor.Companion.getScales()[i];
            float objectSizePx = refToPortrait1080x1920 * dpiScale;
            // The comparison is strict, so a side exactly equal to threshold times scale does not
            // fit that scale.
            boolean isFit = portraitWidth < objectSizePx;
            if (isFit) {
                result = i;
                DebugLog.logDebug("suggestUiDpiIdForPortraitOrientation() dpi=" + result + ", portraitWidth=" + portraitWidth + ", widthThreshold=" + refToPortrait1080x1920 + ", dpiScale=" + dpiScale);
                break;
            }
        }
        return result;
    }

    /**
     * Same first-fit search as the portrait rule, with a fixed threshold of 950. The context is
     * not used.
     */
    private static int suggestPhoneUiDpiId(Context context) {
		// id 5 is used when no scale fits
		int result = 5;
		float portraitWidth = Math.min(displayWidth, displayHeight);
		float ref1080width = 950;
		int n = DpiScaleFactor.Companion.getScales().length;
		for (int i = 0; i < n; i++) {
			float objectSizePx = ref1080width * DpiScaleFactor.Companion.getScales()[i];
			boolean isFit = portraitWidth < objectSizePx;
			if (isFit) {
        		result = i;
				break;
        	}
		}
		return result;
	}

    /**
     * Returns 0 for all three size getters until init has run.
     */
    public static int getMaxDisplaySide() {
        return Math.max(displayWidth, displayHeight);
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    public static boolean isNotXiaomi() {
        return !xiaomiDevice;
    }
}
