/*
 * Decides whether to offer an in-app update and then runs it through the activity's app update
 * controller. isFlexibleUpdateNeeded requires Lollipop or later and a release update reported by
 * remote config. It then compares the remote "release_version_code" with the last offered code
 * stored in GeneralOptions, so each release is offered once. When the update session reports back,
 * that code is stored as offered, and the guide finishes unless it was cancelled.
 */
package yo.activity.guide;

import rs.lib.DebugLog;
import rs.lib.LibException;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.remoteconfig.RemoteConfigController;

public class FlexibleUpdateGuide extends TimedGuide {

    public FlexibleUpdateGuide(GuideController controller) {
        super(controller);
    }

    public static boolean isFlexibleUpdateNeeded() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        long lastOfferVersionCode;

        RemoteConfigController remoteConfig = YoHost.getInstance().getRemoteConfigController();
        DebugLog.logDebug("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" + remoteConfig.isReleaseUpdateAvailable() + ", release_version_code=" + remoteConfig.getConfigLong("release_version_code"));
        if (!remoteConfig.isReleaseUpdateAvailable()) {
            return false;
        }

        long release_version_code = remoteConfig.getConfigLong("release_version_code");

        lastOfferVersionCode = GeneralOptions.AppUpdateOptions.getLastOfferVersionCode();
        DebugLog.logDebug("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=" + lastOfferVersionCode);
        // For example, a remote code of 120 against a stored 118 returns true. Once the session
        // stores 120, the check returns false until remote config reports a different code.
        return lastOfferVersionCode != release_version_code;
    }

    @Override
    protected void launch() {
        controller.getActivityController().getAppUpdateController().startUpdate(0, r -> onUpdateSessionResult(r));
    }

    private void onUpdateSessionResult(LibException error) {
        DebugLog.logDebug("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + error + ", myIsCancelled=" + cancelled);
        YoHost host = YoHost.getInstance();
        RemoteConfigController remoteConfig = host.getRemoteConfigController();
        long versionCode = remoteConfig.getConfigLong("release_version_code");

        // The code is stored whether or not an error came back and before the cancelled check, so
        // a failed or abandoned session still counts as an offer.
        GeneralOptions.AppUpdateOptions.setLastOfferVersionCode(versionCode);

        if (cancelled) return;

        finish();
    }
}
