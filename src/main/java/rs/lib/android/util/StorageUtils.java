/*
 * Gives the permission name and the uri of the primary storage root, for use when asking the user
 * for storage access.
 */
package rs.lib.android.util;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public class StorageUtils {
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * The permission the app's files on the shared storage need.
     */
    public static String permissionName() {
        // The caller requests this permission at runtime.
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    /**
     * The root of the device's primary shared storage, as the documents provider names it
     * (content://com.android.externalstorage.documents/root/primary).
     */
    public static Uri getRootUri(Context context) {
        // The context is not used; the uri depends only on the authority and the root id.
        return DocumentsContract.buildRootUri(EXTERNAL_STORAGE_AUTHORITY, "primary");
    }
}
