/*
 * Wraps Android system services, settings intents and resources in static methods, plus a few
 * global feature switches. Most methods take a Context and call the matching system service
 * directly. openUrl, isOfflineMode and the permission bookkeeping instead use the application
 * context and shared preferences from SystemContext. isPermissionBlocked relies on
 * onPermissionsRequested having stored a flag for the permission. startActivity is the common exit
 * that turns a missing activity into a log entry.
 */
package rs.lib.util2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.SystemContext;

/**
 * What the app asks of the device: its state, its settings screens, its directories.
 */
public class ActivityLauncher {
    /**
     * Return values of getSidePanelPosition; NONE when there is no navigation bar.
     */
    public static final int SIDE_PANEL_NONE = 0;
    public static final int SIDE_PANEL_LEFT = 1;
    public static final int SIDE_PANEL_RIGHT = 2;
    public static final int SIDE_PANEL_BOTTOM = 3;

    /** Debug-only behaviour. */
    public static boolean DEBUG;
    /** Widgets show the cached weather at once, before a fresh download. */
    public static boolean weatherCacheEnabled = true;
    /** Location info and weather updates go through the job scheduler (JobsController). */
    public static boolean useServerSide = true;
    /** A changed location digest also asks the job controller for an update. */
    public static boolean enabled;
    /** Android 8 and later restrict starting services from the background. */
    public static boolean backgroundRestricted = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    /** Work may run while the app is in the background. */
    public static boolean supportsBackground = true;

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 when the package manager does not know this package name.
            return -1;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * True when the device has any location provider at all.
     */
    public static boolean canUseLocation(Context context) {
        // Tests for the hardware feature only, not whether location is switched on or permitted;
        // isLocationServiceEnabled covers the switch.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    /**
     * Location services switched on in the device settings.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as switched off.
        if (lm == null) return false;
        // From VERSION_CODES.P one system switch answers; on earlier versions, either the GPS or
        // the network provider being enabled is enough.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The permission is refused and the system no longer asks the user ("don't ask again"), so
     * only the app settings can grant it. Before the first request there is no rationale either,
     * so a permission never asked for is not blocked.
     */
    public static boolean isPermissionBlocked(Activity activity, String permission) {
        // Checks run in order: a granted permission returns false at once, and the stored flag
        // must be present before the rationale answer is trusted.
        if (CompatUtils.hasPermission(activity, permission)) return false;
        // The key must match the one written by onPermissionsRequested: "permission_asked_"
        // followed by the permission name.
        if (!SystemContext.getInstance().getSharedPreferences().getBoolean("permission_asked_" + permission, false)) return false;
        return !activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Notes that the permissions were asked for, which isPermissionBlocked reads.
     */
    public static void onPermissionsRequested(String[] permissions) {
        SharedPreferences.Editor editor = SystemContext.getInstance().getSharedPreferences().edit();
        for (String permission : permissions) editor.putBoolean("permission_asked_" + permission, true);
        // apply writes to disk asynchronously, but the in-memory preferences hold the flags at
        // once, so an isPermissionBlocked call right after already sees them.
        editor.apply();
    }

    public static Intent createAppSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package uri makes the settings open on this app's details page rather than on a list
        // of apps.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    public static void openLocationServiceSettings(Activity activity) {
        startActivity(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static boolean canScheduleExactAlarms(Context context) {
        // Below VERSION_CODES.S exact alarms need no special access, so the answer is true.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        return am.canScheduleExactAlarms();
    }

    /**
     * Where the alarm clock can be let to ring: the exact-alarm access while it is missing,
     * otherwise the app's notification settings.
     */
    public static void openAlarmSettings(Activity activity) {
        Intent intent;
        // canScheduleExactAlarms is true below VERSION_CODES.S, so this branch runs only where the
        // request action exists.
        if (!canScheduleExactAlarms(activity)) {
            intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.fromParts("package", activity.getPackageName(), null));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From VERSION_CODES.O there is a per-app notification settings screen; older versions
            // fall back to the app details page.
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = createAppSettingsIntent(activity);
        }
        startActivity(activity, intent);
    }

    /**
     * Opens the url in the browser, from the application context.
     */
    public static void openUrl(String url) {
        Context context = SystemContext.getInstance().getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(context, intent);
    }

    /**
     * A missing activity is logged, not thrown.
     */
    public static void startActivity(Context context, Intent intent) {
        try {
            // Only ActivityNotFoundException is caught; any other exception, such as a
            // SecurityException, reaches the caller.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logSevere("ActivityLauncher.startActivity(), no activity for " + intent);
        }
    }

    public static Intent createEmptyIntent() {
        return new Intent();
    }

    public static Intent getAlarmClockIntent() {
        return new Intent(AlarmClock.ACTION_SHOW_ALARMS);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report; a null list
        // counts as none running.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            // Matches on the fully qualified class name of the service component.
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isInstalledOnExternalStorage(Context context) {
        // Reads the application flag that marks an install on external storage.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    /**
     * No network is connected.
     */
    public static boolean isOfflineMode() {
        Context context = SystemContext.getInstance().getContext();
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, both count as offline.
        return info == null || !info.isConnected();
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * A path under the app's private files directory.
     */
    public static File getDir(Context context, String path) {
        // Only builds the path; the directory is not created.
        return new File(context.getFilesDir(), path);
    }

    /**
     * The app's directory on the shared (external) storage, next to the private files directory.
     */
    public static File getStorageDir(Context context) {
        // getExternalFilesDir can return null when shared storage is unavailable, so the result
        // may be null.
        return context.getExternalFilesDir(null);
    }

    /**
     * Heap still available to the app, in megabytes.
     */
    public static long availableMb() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Heap left is the limit minus what is in use: maxMemory 256 MB, totalMemory 100 MB and
        // freeMemory 40 MB give 256 - 60 = 196; integer division rounds down.
        return (runtime.maxMemory() - used) / (1024 * 1024);
    }

    public static boolean isSmallScreen(Context context) {
        // screenLayout packs several fields together; the mask keeps only the size class.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * The app runs in Android's environment on ChromeOS, whose resizable windows do not follow the
     * device's phone or tablet layout.
     */
    public static boolean isEmulatedLayout(Context context) {
        // Checks a system feature string that this environment declares.
        return context.getPackageManager().hasSystemFeature("org.chromium.arc");
    }

    /**
     * Full size of the screen in pixels, system bars included.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        // getRealSize includes the system bars, unlike the app window size.
        getDisplay(context).getRealSize(size);
        return size;
    }

    /**
     * Diagonal of the screen in inches.
     */
    public static double getScreenSizeInches(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getRealMetrics(metrics);
        double x = metrics.widthPixels / (double)metrics.xdpi;
        double y = metrics.heightPixels / (double)metrics.ydpi;
        // Pythagoras over inches per axis: 1080 by 1920 pixels at 440 dpi give 2.45 and 4.36
        // inches, about 5.0 on the diagonal; xdpi and ydpi are the physical densities the display
        // reports.
        return Math.sqrt(x * x + y * y);
    }

    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        // Reads the platform's own boolean resource by name; getIdentifier returns 0 when there is
        // none, which gives false.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    public static int getNavigationBarHeight(Context context) {
        // 0 when the platform has no such dimension.
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * Where the navigation bar stands: on tablets and in portrait at the bottom; on phones in
     * landscape at the side the device was turned to.
     */
    public static int getSidePanelPosition(Context context) {
        if (!hasNavigationBar(context)) return SIDE_PANEL_NONE;
        Configuration config = context.getResources().getConfiguration();
        // Portrait, or any layout whose smallest width is 600 dp or more, puts the bar at the
        // bottom.
        if (config.orientation != Configuration.ORIENTATION_LANDSCAPE || config.smallestScreenWidthDp >= 600) {
            return SIDE_PANEL_BOTTOM;
        }
        int rotation = getDisplay(context).getRotation();
        // Rotation 270 puts the bar on the left; rotation 90, and any other rotation that reaches
        // here, puts it on the right.
        return rotation == Surface.ROTATION_270 ? SIDE_PANEL_LEFT : SIDE_PANEL_RIGHT;
    }

    /**
     * Width of the navigation bar when it stands at a side.
     */
    public static int getSidePanelWidth(Context context) {
        return getSystemDimension(context, "navigation_bar_width");
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getDimensionPixelSize gives the size in whole pixels; a missing resource gives 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Default display from the window service, used by the size, metrics and rotation methods.
        return wm.getDefaultDisplay();
    }
}
