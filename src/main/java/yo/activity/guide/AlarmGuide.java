/*
 * Decides whether to warn the user that their alarms cannot ring, and shows that warning as a
 * dialog. isAlarmGuideNeeded is a static check. On Android 10 (Q) and later, with at least one
 * saved alarm, it says yes when exact-alarm scheduling or the "alarms" notification channel is
 * off, at most once every 24 hours, timed from the lastShown value in
 * GeneralOptions.alarmNotificationGuide. launch records the current time before showing the
 * dialog, and any dismissal of the dialog finishes the guide. buildDialog is public and static, so
 * callers elsewhere can build the same dialog without the Skip button.
 */
package yo.activity.guide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import rs.lib.calendar.Strings;
import rs.lib.time.DateUtil;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util2.NotificationUtils;
import yo.alarm.lib.data.Alarms;
import yo.app.R;
import yo.host.options.GeneralOptions;

// Android 10
public class AlarmGuide extends TimedGuide {

    public AlarmGuide(GuideController controller) {
        super(controller);
    }

    public static boolean isAlarmGuideNeeded(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return false;
        }
        // user has no alarms
        if (Alarms.getAlarms(context.getContentResolver(), null, null, null).size() == 0) {
            return false;
        }
        boolean canScheduleAlarm = ActivityLauncher.canScheduleExactAlarms(context);
        boolean permissionEnabled = NotificationUtils.isChannelEnabled(context, "alarms");
        if (canScheduleAlarm && permissionEnabled) {
            // reset state when user has enabled the feature.
            GeneralOptions.alarmNotificationGuide.setLastShown(0L);

            return false;
        }

        long now = DateUtil.currentTime();
        long lastShownTime = GeneralOptions.alarmNotificationGuide.getLastShown();
        // For example, if the guide was last shown at 10:00 yesterday, it becomes due again at
        // 10:00 today (86400000 ms later); at 9:59 the difference is still below the limit and the
        // check returns false.
        if (DateUtil.isInvalid(lastShownTime) || now - lastShownTime >= 86400000L) {
            return true;
        }

        return false;
    }

    @Override
    protected void launch() {
        long now = DateUtil.currentTime();
        // The time is stamped before the dialog opens, so a check within the next 24 hours returns
        // false even if the user closes the dialog without acting.
        GeneralOptions.alarmNotificationGuide.setLastShown(now);
        computePaused();
    }

    private void computePaused() {
        AlertDialog.Builder builder = buildDialog(controller.getActivityController().getActivity(), true);
        // Pressing either button, pressing back or touching outside all dismiss the dialog, so
        // each of these paths reaches finish.
        DialogInterface.OnDismissListener listener = (DialogInterface di) -> {
            onDialogDismissed(di);
        };
        builder.setOnDismissListener(listener);
        builder.create().show();
    }

    private void onDialogDismissed(DialogInterface di) {
        finish();
    }

    /**
     * doAddSkip only decides whether a negative Skip button is added. The positive button always
     * opens the alarm settings through the given activity.
     */
    public static AlertDialog.Builder buildDialog(Activity activity, boolean doAddSkip) {
        String title = Strings.get("Alarm Clock");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(Strings.get("Alarm Clock is not able to ring.") + " " + Strings.get("Please, enable \"Alarm Clock\" notification"));
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_alarm_gray600_24dp);
        builder.setCancelable(true);
        if (doAddSkip) {
            builder.setNegativeButton(Strings.get("Skip"), (di, which) -> { onSkipClicked(di, which); });
        }
        // {0} in the label is replaced by the app name, which gives "Open" followed by that name.
        builder.setPositiveButton(Strings.format("Open {0}", Strings.getAppName()), (di, which) -> { openSettings(activity, di, which); });
        return builder;
    }

    private static void openSettings(Activity activity, DialogInterface di, int which) {
        ActivityLauncher.openAlarmSettings(activity);
    }

    private static void onSkipClicked(DialogInterface di, int which) {

    }
}
