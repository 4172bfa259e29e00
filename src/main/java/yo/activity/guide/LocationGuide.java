/*
 * Asks for background location permission on Android 10 and later when home widgets or the
 * wallpaper need the current location. isLocationGuideNeeded resets the stored time once the
 * permission is granted. It stays quiet when reminders are disabled, waits two days between
 * showings, requires geo location to be enabled, and requires either a widget home controller or a
 * busy host. launch builds a LocationPermissionHelper with a matching message, subscribes to its
 * result, requests the permission and stamps the show time. The result listener saves the user's
 * background choice as the enabled flag and finishes the guide. onFinish disposes the helper only
 * on a cancelled finish.
 */
package yo.activity.guide;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import rs.lib.calendar.Strings;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtil;
import yo.host.LocationPermissionHelper;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;

// Android 10
public class LocationGuide extends TimedGuide {

    /**
     * Non-null only from launch until the permission result arrives or a cancelled finish disposes
     * it.
     */
    private LocationPermissionHelper locationDialog;

    public LocationGuide(GuideController controller) {
        super(controller);
    }

    public static boolean isLocationGuideNeeded(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return false;
        }
        boolean hasPermission = androidx.core.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            // reset state when user has enabled the feature.
            GeneralOptions.backgroundLocationGuide.setLastShown(0L);
            return false;
        }

        if (!GeneralOptions.backgroundLocationGuide.isEnabled()) {
            return false;
        }

        // wait for 2 days after notification was shown before showing it to the user again
        long now = DateUtil.currentTime();
        long lastShownTime = GeneralOptions.backgroundLocationGuide.getLastShown();
        // For example, a guide shown 47 hours ago gives 169200000 ms, which is below 172800000 (48
        // hours), so the check returns false.
        if (!DateUtil.isInvalid(lastShownTime) && now - lastShownTime < 172800000L) {
            return false;
        }

        YoHost host = YoHost.getInstance();
        boolean hasWidgets = host.getWidgetManager().getHomeController() != null;
        // A busy host is treated here as an active wallpaper.
        boolean hasWallpaper = host.isBusy();
        if (!host.getModel().getLocationManager().isGeoLocationEnabled()) {
            return false;
        }
        boolean isNeeded = hasWallpaper || hasWidgets;
        return isNeeded;
    }

    @Override
    protected void launch() {
        locationDialog = new LocationPermissionHelper(controller.getActivityController().getPermissionHelper(), 2);
        boolean hasWidgets = YoHost.getInstance().getWidgetManager().getHomeController() != null;
        boolean hasWallpaper = YoHost.getInstance().isBusy();
        String message = null;
        // When both widgets and a wallpaper are present, the widget message wins.
        if (hasWidgets) {
            message = Strings.get("YoWindow widgets are not able to display your current location.");
        }
        else if (hasWallpaper) {
            message = Strings.get("YoWindow Wallpaper is not able to display your current location.");
        }
        else {
            // this should never happen since this scenario is handled in isLocationGuideNeeded()
            throw new IllegalStateException("no wallpaper or widgets found");
        }
        // The explanatory message is passed to the helper through setAppName.
        locationDialog.setAppName(message);
        locationDialog.setShowRemindCheckbox(true);
        locationDialog.permissionSignal.add(listener);
        locationDialog.requestLocationPermission();
        long now = DateUtil.currentTime();
        GeneralOptions.backgroundLocationGuide.setLastShown(now);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        if (cancelled && locationDialog != null) {
            locationDialog.dispose();
            locationDialog = null;
        }
    }

    private EventListener listener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            // The helper's allowBackground value becomes the enabled flag that
            // isLocationGuideNeeded checks, so a false value stops later prompts.
            GeneralOptions.backgroundLocationGuide.setEnabled(locationDialog.allowBackground);
            // Cleared before the cancelled check, so onFinish never disposes a helper that has
            // already delivered its result.
            locationDialog = null;
            if (cancelled) {
                return;
            }
            finish();
        }
    };

}
