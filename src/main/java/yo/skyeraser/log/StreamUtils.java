/*
 * Small I/O helpers. copy moves bytes through an 8 KB buffer, and the other methods build on it to
 * write a file or fill a byte array. Other helpers make a temp file in the external cache dir and
 * delete a dir tree.
 */
package yo.skyeraser.log;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.DebugLog;

/**
 * Stream and file helpers.
 */
public class StreamUtils {
    private static final int BUFFER_SIZE = 8192;

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        // Neither stream is closed here; the caller owns both.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /** Copies the stream into dir/name; false when that fails. */
    public static boolean copyStreamToFile(InputStream in, File dir, String name) {
        // An existing file of that name is overwritten, and the input stream is left open.
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            DebugLog.logSevereTagged("StreamUtils", "copyStreamToFile: " + e);
            return false;
        }
    }

    /** The bytes of the stream, to its end. */
    public static byte[] readStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * A new empty file in the app's external cache dir (shared through yo.app.fileprovider); null
     * when it cannot be made.
     */
    public static File createTempFile(Context context, String name, String extension) {
        File dir = context.getExternalCacheDir();
        // The cache dir is null when external storage is not available.
        if (dir == null) return null;
        try {
            // Random characters go between name and extension. The name needs at least three
            // characters, and a null extension gives ".tmp".
            return File.createTempFile(name, extension, dir);
        } catch (IOException e) {
            DebugLog.logSevereTagged("StreamUtils", "createTempFile: " + e);
            return null;
        }
    }

    /** Deletes the file, or the dir with everything in it; false when something stays. */
    public static boolean deleteDirectory(File file) {
        boolean ok = true;
        // listFiles returns null for a plain file or an unreadable dir, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The &= keeps deleting the remaining children after one fails, so as much as
                // possible is removed.
                ok &= deleteDirectory(child);
            }
        }
        // Children go first because a dir that still has entries cannot be deleted. file.delete()
        // runs before ok is checked, so it is tried even after a child failed.
        return file.delete() && ok;
    }
}
