/*
 * Static helpers that smooth over Android API-level differences for widget managers, runtime
 * permissions and content URI grants.
 */
package rs.lib.util2;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;

public class CompatUtils {
    public static AppWidgetManager getAppWidgetManager(Context context) {
        // Below Lollipop the widget manager comes from the static getInstance factory; from
        // Lollipop on it is fetched as a system service.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return AppWidgetManager.getInstance(context);
        }

        return (AppWidgetManager)context.getSystemService(Context.APPWIDGET_SERVICE);
    }

    public static boolean hasReadWritePermission(Context context, Uri uri) {
        // Checks the current binder caller, or this process when not inside a binder call; both
        // read and write must be granted for a true result.
        int perm = context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return perm == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadPermission(Context context, Uri uri) {
        int perm = context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return perm == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Before API 23 permissions are granted at install time, so no runtime check is made.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return true;

        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void takePersistableUriPermission2(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // Persists both read and write access so the grant survives device restarts.
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        resolver.takePersistableUriPermission(uri, flags);
    }
}
