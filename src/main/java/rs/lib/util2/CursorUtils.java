package rs.lib.util2;

import android.database.Cursor;

/**
 * Reads a string column by name, returning null when the cursor lacks that column.
 */
public class CursorUtils {
    public static String getColumnString(Cursor cursor, String name) {
        int columnIndex = cursor.getColumnIndex(name);
        if (columnIndex == -1) return null;

        return cursor.getString(columnIndex);
    }
}
