/*
 * Formats the trigger time of the next alarm clock that AlarmManager reports.
 */
package yo.widget.clock.util;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Locale;

/**
 * The next system alarm as "weekday time", or "" when none is set.
 */
public class ClockAlarmText {
    public static String getAlarmText(Context context) {
        // getNextAlarmClock exists only from Lollipop on, so older systems always get the empty
        // text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return "";
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo next = alarmManager == null ? null : alarmManager.getNextAlarmClock();
        if (next == null) return "";
        // The skeleton follows the 24-hour setting, and getBestDateTimePattern orders and
        // localises its fields for the default locale.
        String skeleton = DateFormat.is24HourFormat(context) ? "EEE Hm" : "EEE hma";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return DateFormat.format(pattern, next.getTriggerTime()).toString();
    }
}
