/*
 * Reports true only when external storage is mounted for reading and writing; a read-only mount
 * counts as unavailable.
 */
package yo.skyeraser.log;

import android.content.Context;
import android.os.Environment;

/** Whether the shared storage the sky eraser writes to is there. */
public class StorageHelper {
    public static boolean isStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
