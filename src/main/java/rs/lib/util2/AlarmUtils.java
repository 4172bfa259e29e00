package rs.lib.util2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Schedules a one-off RTC_WAKEUP alarm, picking the most exact call the device allows.
 */
public class AlarmUtils {
    public static void setAlarm(Context context, long triggerAtMillis, PendingIntent operation) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On API 23+ this alarm also fires while the device is idle in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
        else if (DeviceCompat.supportsExactAlarms()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
        else {
            // The plain set call lets the system defer or batch delivery.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }
}
