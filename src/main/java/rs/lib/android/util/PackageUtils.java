/*
 * Checks what the device has installed or can handle, so callers can hide or skip an action before
 * it fails.
 */
package rs.lib.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PackageUtils {
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 request only the basic info; the lookup is used just for its exception.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when some activity on the device answers the intent.
     */
    public static boolean canResolve(Context context, Intent intent) {
        // Checking first avoids an ActivityNotFoundException from startActivity().
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
