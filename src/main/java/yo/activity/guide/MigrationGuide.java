/*
 * Offers to move the user's authored landscapes into permitted storage on Android 10 and later.
 * isMigrationNeeded requires that the guide is enabled, that "landscape_moved_to_storage" is not
 * yet set, that the guide was not shown in the last 24 hours, that read-storage permission is
 * held, and that the landscape directory is not empty. An empty directory turns the guide off for
 * good. launch starts a StoragePermissionWizard in MIGRATION mode and stamps the show time. The
 * wizard's result sets the enabled flag from isShowAgain, finishes the guide, and on OK starts
 * MoveLandscapesToPermittedStorageTask.
 */
package yo.activity.guide;

import android.Manifest;
import android.content.Context;

import java.io.File;

import rs.lib.event.EventListener;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;
import rs.lib.util2.CompatUtils;
import yo.host.StoragePermissionWizard;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.options.GeneralOptions;
import yo.skyeraser.core.LandscapeFileResolver;

// Android 10
public class MigrationGuide extends TimedGuide {
    /**
     * Non-null only from launch until the wizard reports a result or a cancelled finish cancels
     * it.
     */
    private StoragePermissionWizard wizard;

    public MigrationGuide(GuideController controller) {
        super(controller);
    }

    public static boolean isMigrationNeeded(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return false;
        }
        if (!GeneralOptions.authoredLandscapesGuide.isEnabled()) {
            return false;
        }
        // The migration is complete
        if (GeneralOptions.getBooleanOption("landscape_moved_to_storage", false)) {
            return false;
        }
        // don't bother the user - he saw the guide recently
        long now = DateUtil.currentTime();
        long lastShownTime = GeneralOptions.authoredLandscapesGuide.getLastShown();
        // For example, a guide shown 23 hours ago gives 82800000 ms, which is below 86400000, so
        // the check returns false.
        if (!DateUtil.isInvalid(lastShownTime) && now - lastShownTime < 86400000L) {
            return false;
        }
        // user does not need migration if he does not have a collection of landscapes on the device
        if (!CompatUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Without read permission the existing collection cannot be listed, so no migration is
            // offered.
            return false;
        }
        String path = new LandscapeFileResolver(context).dirPath(1);
        if (LandscapeFileResolver.listFiles(new File(path)).isEmpty()) {
            // Turning the guide off here means later checks stop at the enabled flag and do not
            // list the directory again.
            GeneralOptions.authoredLandscapesGuide.setEnabled(false);
            return false;
        }
        return true;
    }

    @Override
    protected void launch() {
        // launch must not run while an earlier wizard on this instance is still open.
        Utils.assertNull(wizard, "Wizard NOT null");
        wizard = new StoragePermissionWizard(controller.getActivityController(), controller.getActivityController().getActivityResultManager());
        wizard.resultSignal.add(listener);
        wizard.start(StoragePermissionWizard.Mode.MIGRATION);
        GeneralOptions.authoredLandscapesGuide.setLastShown(DateUtil.currentTime());
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        if (cancelled && wizard != null) {
            wizard.cancel();
            wizard = null;
        }
    }

    private EventListener<StoragePermissionWizard.Result> listener = new EventListener<StoragePermissionWizard.Result>() {
        @Override
        public void onEvent(StoragePermissionWizard.Result e) {
            onWizardResult(e);
        }

        public void onWizardResult(StoragePermissionWizard.Result result) {
            GeneralOptions.authoredLandscapesGuide.setEnabled(wizard.isShowAgain());
            wizard = null;
            if (cancelled) {
                return;
            }
            finish();
            // The guide finishes first, so the move task runs on its own without holding up the
            // guide.
            if (StoragePermissionWizard.Result.OK == result) {
                computePaused();
            }
        }
    };

    private void computePaused() {
        new MoveLandscapesToPermittedStorageTask().start();
    }
}
