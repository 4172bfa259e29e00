/*
 * Reports whether the running platform is at API level 19 or newer, checked at run time.
 */
package rs.lib.util2;

public class DeviceCompat {
    /**
     * AlarmManager.setExact exists from API 19; before it every alarm was exact.
     */
    public static boolean supportsExactAlarms() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }
}
