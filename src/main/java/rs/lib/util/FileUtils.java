/*
 * Copies, deletes and reads files with plain java.io streams, and classifies strings and uris as
 * content uris or images. copyFiles builds on copyFile, delete recurses into folders, and the
 * image checks compare a lowercased MIME type or path ending against fixed lists.
 */
package rs.lib.util;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * File and file-type helpers.
 */
public class FileUtils {
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp"};

    /**
     * Copies source to target, creating the target's folders; an existing target is replaced.
     */
    public static void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        // A missing parent is created with mkdirs; only a failed creation throws, so an existing
        // folder passes.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create folder " + parent);
        }
        // FileOutputStream truncates an existing target, and try-with-resources closes both
        // streams even when a read or write throws.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Copies the named files of dir into targetDir; false when any of them could not be copied.
     */
    public static boolean copyFiles(File dir, File targetDir, String[] fileNames) {
        boolean ok = true;
        for (String name : fileNames) {
            try {
                // A failure is swallowed and the loop goes on, so later files are still copied;
                // which file failed is not reported.
                copyFile(new File(dir, name), new File(targetDir, name));
            } catch (IOException e) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Deletes a file, or a folder with everything in it; true when nothing is left.
     */
    public static boolean delete(File file) {
        // listFiles gives null for a plain file or a missing path, so recursion happens only for
        // folders; a child that fails to go leaves its folder non-empty, and the folder's own
        // delete then fails.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Also true when the file was already gone before the call.
        return file.delete() || !file.exists();
    }

    public static String readFileToString(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length at open time: if the file grows, the extra bytes
            // are not read, and if it shrinks, the loop stops early at end of stream.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int n;
            while (offset < bytes.length && (n = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += n;
            }
            // Decodes only the bytes actually read, as UTF-8.
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        }
    }

    public static boolean isContentUri(String s) {
        return s != null && s.startsWith("content:");
    }

    /**
     * True for an image MIME type such as "image/jpeg".
     */
    public static boolean isImageType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image/");
    }

    /**
     * True when the uri's path ends with an image file extension.
     */
    public static boolean isImageUri(Uri uri) {
        if (uri == null || uri.getPath() == null) return false;
        // Lowercased so that .JPG matches; only the path is tested, so neither the query nor the
        // content type counts.
        String path = uri.getPath().toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (path.endsWith(extension)) return true;
        }
        return false;
    }
}
