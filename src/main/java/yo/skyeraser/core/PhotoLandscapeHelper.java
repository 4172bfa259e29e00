/*
 * Turns a picked photo into a landscape name. getNameFromUri reads the photo's display name from
 * its content provider and drops the extension. makeUniqueName then checks that name against the
 * files found by the LandscapeFileResolver built in the constructor, adding a number until no file
 * matches.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Names for a landscape made from a photo: the photo's own name, made unique among the landscapes
 * in "my" dir.
 */
public class PhotoLandscapeHelper {
    private final LandscapeFileResolver resolver;

    public PhotoLandscapeHelper(Context context) {
        resolver = new LandscapeFileResolver(context);
    }

    /** The display name of a content uri without its extension, or defaultName. */
    public static String getNameFromUri(Context context, Uri uri, String defaultName) {
        String name = null;
        // Asks only for the display name column. The cursor is closed by try-with-resources, and a
        // provider that throws falls back to defaultName.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            return defaultName;
        }
        if (name == null || name.isEmpty()) {
            return defaultName;
        }
        // The dot must be past index 0: "beach.jpg" gives "beach" and "a.b.jpg" gives "a.b", while
        // ".jpg" stays whole so the name never turns empty.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** name itself when no landscape has it, else name plus the first free number from start on. */
    public String makeUniqueName(String name, int start) {
        if (!resolver.resolve(name, 1).exists()) {
            return name;
        }
        // Example: with "Beach" and "Beach 2" taken and start 2, the loop tries "Beach 2", then
        // returns "Beach 3"; there is no upper bound on the count.
        int i = start;
        while (resolver.resolve(name + " " + i, 1).exists()) {
            i++;
        }
        return name + " " + i;
    }
}
