/*
 * Maps landscape ids and names to .yla files in typed subdirectories of <files>/landscapes and
 * streams image blobs into zip entries. Path helpers only build File objects and never create dirs
 * or files. For a STORED zip entry, prepareBlob must run before the entry is put, and writeBlob
 * afterwards. Each of them opens the blob separately, so the source must give the same bytes both
 * times.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.stream.ImageStreamSource;

/**
 * Where the sky eraser keeps its files, under the app's files dir: 1 = the user's landscapes
 * ("my"), 3 = thumbnails, 4 = imported landscapes, 5 = temporary files.
 */
public class LandscapeFileResolver {
    public interface OnAcceptListener {
        void onComplete();
    }

    private static final String EXTENSION = ".yla";
    private static final String THUMBNAIL_SUFFIX = ".thumb_new2";

    private final File root;

    public LandscapeFileResolver(Context context) {
        root = new File(context.getFilesDir(), "landscapes");
    }

    public String dirPath(int type) {
        // For example, type 1 gives <files>/landscapes/my.
        return new File(root, dirName(type)).getAbsolutePath();
    }

    private static String dirName(int type) {
        switch (type) {
            case 1:
                return "my";
            case 3:
                return "thumbnails";
            case 4:
                return "imported";
            case 5:
                return "temp";
            default:
                // Only types 1, 3, 4 and 5 have dirs; any other type throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unknown landscape dir type " + type);
        }
    }

    /** The landscape file of the given name (without extension) in the dir of the given type. */
    public File resolve(String name, int type) {
        // For example, resolve("photo_1", 1) is <files>/landscapes/my/photo_1.yla.
        return new File(dirPath(type), name + EXTENSION);
    }

    public File resolve(LandscapeInfo info, int type) {
        return new File(dirPath(type), fileNameFor(info));
    }

    /** Whether the landscape of the photo already has a file in the dir of the given type. */
    public boolean exists(PhotoData photo, int type) {
        return resolve(photo.landscapeInfo, type).exists();
    }

    /** The thumbnail of a landscape: its file name plus ".thumb_new2" in the thumbnails dir. */
    public File thumbnailFile(LandscapeInfo info) {
        String name = Uri.parse(info.getId()).getLastPathSegment();
        // The id's last path segment is kept with any extension, so an id ending in abc.yla gives
        // thumbnails/abc.yla.thumb_new2.
        return new File(dirPath(3), name + THUMBNAIL_SUFFIX);
    }

    /** The file name of a landscape: the last segment of its id, with the .yla extension. */
    public static String fileNameFor(LandscapeInfo info) {
        String name = Uri.parse(info.getId()).getLastPathSegment();
        // The extension is added only when missing, so ids ending in abc and in abc.yla both map
        // to abc.yla.
        return name.endsWith(EXTENSION) ? name : name + EXTENSION;
    }

    /** The .yla files of a dir; empty when the dir is missing. */
    public static List<File> listFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(EXTENSION));
        // listFiles returns null when the dir does not exist or cannot be read, which is turned
        // into an empty list.
        if (files == null) {
            return result;
        }
        for (File file : files) {
            result.add(file);
        }
        return result;
    }

    /** Sets size and CRC of a STORED zip entry from the bytes of the blob. */
    public void prepareBlob(ImageStreamSource blob, ZipEntry entry) throws IOException {
        CRC32 crc = new CRC32();
        long size = 0;
        byte[] buffer = new byte[8192];
        // The whole blob is read once only to count bytes and compute the CRC, because a STORED
        // entry must carry both before its data is written.
        try (InputStream in = blob.openStream()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                crc.update(buffer, 0, n);
                size += n;
            }
        }
        entry.setSize(size);
        // Compressed size equals size because STORED entries are not compressed.
        entry.setCompressedSize(size);
        entry.setCrc(crc.getValue());
    }

    public void writeBlob(OutputStream out, ImageStreamSource blob) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream in = blob.openStream()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Only the blob's stream is closed here; out stays open for the caller to close
                // the entry and the zip.
                out.write(buffer, 0, n);
            }
        }
    }
}
