/*
 * Tests readability by actually opening the uri, rather than by checking permissions.
 */
package rs.lib.android.util;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class UriUtil {
    /**
     * True when the uri's content can be opened for reading now.
     */
    public static boolean canRead(Context context, Uri uri) {
        // try-with-resources closes the stream right away. A null stream counts as unreadable.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null;
        } catch (IOException | SecurityException e) {
            // A missing file is an IOException, and a revoked grant throws SecurityException.
            return false;
        }
    }
}
