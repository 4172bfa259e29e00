/*
 * Reads the display name and MIME type of a content URI and classifies it as a landscape or an
 * image. Returns null when neither matches or a SecurityException is thrown.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import rs.lib.DebugLog;
import rs.lib.util2.CursorUtils;
import rs.lib.util.FileUtils;

public class ContentInfoLoader {

    public static @Nullable
    ContentInfo loadInfoSafe(Context ctx, Uri uri) {
        // Only SecurityException is caught and logged; other exceptions propagate.
        try {
            return queryInfo(ctx, uri);
        } catch (SecurityException e) {
            DebugLog.logCrashlytics("getInfoSafe " + uri);
            DebugLog.logCrash(e);
        }
        return null;
    }


    private static @Nullable
    ContentInfo queryInfo(Context ctx, Uri uri) {
        // Starts true, so a null cursor, an empty cursor or an empty name yields an info with no
        // flags and an empty name.
        boolean ok = true;
        String displayName = "";
        String mimeType = null;

        Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
        ContentInfo info = new ContentInfo();
        boolean hasInfo = null != cursor;
        if (hasInfo) {
            if (cursor.moveToFirst()) {
                displayName = CursorUtils.getColumnString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
                mimeType = CursorUtils.getColumnString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                // Name extension is checked first; for example "Park.JPG" is lowercased and marks
                // image.
                if (!TextUtils.isEmpty(displayName)) {
                    String lowercase = displayName.toLowerCase();
                    if (lowercase.endsWith(".yla")) {
                        info.landscape = true;
                        ok = true;
                    } else if (lowercase.endsWith(".jpeg") || lowercase.endsWith(".jpg") || lowercase.endsWith(".png")) {
                        info.image = true;
                        ok = true;
                    } else {
                        ok = false;
                    }
                }
                // MIME checks run after the name check and can override its rejection, e.g.
                // "notes.txt" with the landscape MIME type is accepted.
                if ("application/yowindow".equals(mimeType)) {
                    info.landscape = true;
                    ok = true;
                }

                if (FileUtils.isImageType(mimeType)) {
                    info.image = true;
                    ok = true;
                }
            }
            cursor.close();
        }
        // Only an unmatched nonempty name without a matching MIME type reaches here false.
        if (!ok) return null;
        info.displayName = displayName;
        info.mimeType = mimeType;
        return info;
    }

    public static class ContentInfo {
        public boolean landscape;
        public boolean image;
        public String displayName;
        public String mimeType;
    }
}
