/*
 * Builds a cached JPEG thumbnail for a landscape archive, a zip holding photo.jpg and mask.png.
 * createThumbnail returns an existing file at once; otherwise loadSourceBitmaps fills the photo
 * and mask fields, either by streaming a content URI or by opening a file path as a ZipFile, and
 * each entry is downscaled by decodeThumbnail or decodeZipEntryThumbnail. The mask is recolored,
 * drawn semi-transparent over the photo under the manifest's default-view rotation, and the result
 * is written as JPEG. The URI, target size and both bitmaps live in instance fields, so
 * createThumbnail must set them before loading and recycleBitmaps clears them.
 */
package yo.skyeraser.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.util.DisplayUtils;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.skyeraser.preview.PreviewThumbnails;
import yo.skyeraser.core.LandscapeFileResolver;
import yo.skyeraser.core.stream.ContentStreamOpener;
import yo.skyeraser.core.stream.ContentZipEntrySource;
import yo.skyeraser.core.stream.ImageStreamSource;

public class LandscapeThumbnailHelper {
    /**
     * Shared by every instance: overlayPaint blends the mask at reduced opacity, tintPaint
     * recolors it.
     */
    private static Paint overlayPaint, tintPaint;
    private final LandscapeFileResolver thumbnailStore;
    private Uri sourceUri;
    private Bitmap mask;
    private Bitmap photo;
    private String key;
    private int targetWidth;
    private Context context = SystemContext.getInstance().getContext();
    private int targetHeight;

    static {
        overlayPaint = new Paint();
        // 0xB4 is 180 of 255, so the mask is drawn about 71% opaque.
        overlayPaint.setAlpha(0xB4);

        tintPaint = new Paint();
        // SRC_IN keeps each pixel's alpha but replaces its color with the filter color, so the
        // mask keeps its shape and takes one flat color.
        tintPaint.setColorFilter(new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN));
    }

    /**
     * The resolver that picks the thumbnail path is built from the shared application context.
     */
    public LandscapeThumbnailHelper(String key) {
        this.key = key;
        thumbnailStore = new LandscapeFileResolver(context);
    }

    /**
     * Returns the thumbnail file, or null when either bitmap fails to load or the mutable mask
     * copy cannot be made.
     */
    public File createThumbnail(Uri uri, LandscapeInfo landscapeInfo, int targetWidth, int targetHeight) {

        long landscapeThumbnailStart = System.currentTimeMillis();
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;

        sourceUri = uri;

        // The parent directory is created first so the FileOutputStream below can open the file.
        File thumbnailFile = thumbnailStore.thumbnailFile(landscapeInfo);
        File dir = thumbnailFile.getParentFile();
        if (!dir.exists()) dir.mkdirs();

        // Check if cached file exists
        if (thumbnailFile.exists()) {
            // Any existing file counts as a cache hit, whatever the URI or target size of this
            // call.
            return thumbnailFile;
        }

        // The boolean result is ignored; success is judged by both fields being non-null.
        loadSourceBitmaps();

        if (mask != null && photo != null) {

            // make sure the mask is mutable
            if (!mask.isMutable()) {
                // A Canvas needs a mutable bitmap, so an immutable mask is copied; if the copy
                // fails both bitmaps are freed and null is returned.
                Bitmap copy = mask.copy(Bitmap.Config.ARGB_8888, true);
                if (copy == null) {
                    recycleBitmaps();
                    return null;
                }
                mask.recycle();
                mask = copy;
            }

            // Tint the mask in place
            Canvas c = new Canvas(mask);
            // Drawing the mask onto itself through tintPaint recolors it in place; transparent
            // areas stay transparent.
            c.drawBitmap(mask, 0, 0, tintPaint);

            // The output matches the photo's dimensions, so both sources are drawn at the origin.
            Bitmap part = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mc = new Canvas(part);
            // Canvas size is same as the photo

            Matrix photoMatrix = new Matrix();
            LandscapeViewManifest landscapeViewManifest = landscapeInfo.getManifest().getDefaultView();
            int rotation = landscapeViewManifest.getRotation();
            if (rotation != 0) {
                // The matrix is concatenated before both draws, so photo and mask are rotated
                // together and stay aligned.
                PreviewThumbnails.applyRotation(photoMatrix, rotation, photo.getWidth(), photo.getHeight());
            }

            // save and restore confine the rotation matrix to these two draws.
            mc.save();
            mc.concat(photoMatrix);
            mc.drawBitmap(photo, 0, 0, null);
            mc.drawBitmap(mask, 0, 0, overlayPaint);
            mc.restore();
            // The sources are freed as soon as their pixels are in part, which holds the final
            // image.
            recycleBitmaps();

            try {
                FileOutputStream fos = new FileOutputStream(thumbnailFile);
                // JPEG has no alpha channel; the blend has already been flattened into part.
                part.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                DebugLog.logSevereTagged("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: " + e.toString());
                e.printStackTrace();
            }

            // part is only needed until it is compressed.
            part.recycle();

            return thumbnailFile;
        }
        recycleBitmaps();
        return null;
    }

    /**
     * Returns false only when the content stream cannot be opened or an IOException occurs; when
     * entries are missing it still returns true with a field left null.
     */
    private boolean loadSourceBitmaps() {
        ZipInputStream zin = null;
        InputStream in = null;
        boolean content = sourceUri.getScheme().equals(ContentResolver.SCHEME_CONTENT);
        if (content) {
            try {
                in = ContentStreamOpener.open(context, sourceUri);
                // A null stream means nothing was loaded.
                if (in == null) return false;
                // On the content path the ZipInputStream is used only to find entry names; each
                // matching entry is decoded from a fresh ContentZipEntrySource.
                zin = new ZipInputStream(in);
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String name = ze.getName();
                    switch (name) {
                        case "mask.png":
                            ImageStreamSource maskSource = new ContentZipEntrySource(context, sourceUri, "mask.png");
                            mask = decodeThumbnail(maskSource, targetWidth, targetHeight);
                            break;
                        case "photo.jpg":
                            photo = decodeThumbnail(new ContentZipEntrySource(context, sourceUri, "photo.jpg"), targetWidth, targetHeight);
                            break;
                    }
                    // Reading stops early once both bitmaps exist.
                    if (mask != null && photo != null) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // A failure drops any bitmap already decoded so the caller sees nulls.
                e.printStackTrace();
                recycleBitmaps();
                return false;
            } finally {
                IoUtils.closeSilently(zin);
            }
        } else {
            ZipFile zip = null;
            try {
                String srcurl = sourceUri.toString().replace("file://", "");
                zip = new ZipFile(srcurl);
                Enumeration entries = zip.entries();
                // Every entry is scanned; only the two expected names are decoded.
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String name = entry.getName();
                    switch (name) {
                        case "mask.png":
                            mask = decodeZipEntryThumbnail(zip, entry, targetWidth, targetHeight);
                            break;
                        case "photo.jpg":
                            photo = decodeZipEntryThumbnail(zip, entry, targetWidth, targetHeight);
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                recycleBitmaps();
                return false;
            } finally {
                IoUtils.closeSilently(in);
                IoUtils.closeSilently(zip);
            }
            return true;
        }
        return true;
    }

    /**
     * Nulls each field after recycling so later null checks treat it as absent.
     */
    private void recycleBitmaps() {
        if (mask != null) {
            mask.recycle();
            mask = null;
        }
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
    }

    /**
     * Examples: 0 or negative gives 1, 1 gives 1, 3 gives 4, 4 gives 4, 5 gives 8.
     */
    private static int powerOfTwoAtLeast(int x) {
        // Return the next power of 2 that is greater than or equal to x.
        if (x <= 0) {
            return 1;
        }
        return (int) Math.pow(2, Math.ceil(Math.log(x) / Math.log(2)));
    }

    /**
     * Opens the source three times: once for bounds, once for the sampled decode, once for the
     * EXIF rotation. Throws IOException when decoding runs out of memory and returns null when the
     * decoder yields no bitmap.
     */
    public static Bitmap decodeThumbnail(ImageStreamSource streamSource, int targetWidth, int targetHeight) throws java.io.IOException {
        InputStream in = streamSource.openStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Mark the InputStream before reading the bounds.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        in.mark(1 * 1024 * 1024);

        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
        BitmapFactory.decodeStream(in, null, options);

        int[] screenSize = DisplayUtils.getScreenSize(SystemContext.getInstance().getContext());
        int w = screenSize[0];
        int h = screenSize[1];

        // Sample size from the ratio of the image's longer side to the screen's shorter side
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int max = Math.max(outWidth, outHeight);
        float dst = Math.min(w, h);
        float scale = max / dst;
        // Example: a 4000x3000 image on a 1080x1920 screen gives 4000/1080 = 3.70, floored to 3,
        // raised to sample size 4, so a 1000x750 bitmap is decoded. Images smaller than the
        // screen's short side give 0, which becomes 1.
        int result = (int) Math.round(Math.floor(scale));

        result = powerOfTwoAtLeast(result);

        options = new BitmapFactory.Options();
        options.inSampleSize = result;

        // Load the bitmap
        IoUtils.closeSilently(in);
        in = streamSource.openStream();
        Bitmap bitmap;

        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (java.lang.OutOfMemoryError e) {
            // Turning OutOfMemoryError into IOException lets loadSourceBitmaps's handler free
            // bitmaps and return false.
            throw new IOException("Unable decode image");
        } finally {
            IoUtils.closeSilently(in);
        }

        if (bitmap == null) {
            return null;
        }

        in = streamSource.openStream();

        int rotation = ExifUtils.getRotation(in);
        IoUtils.closeSilently(in);
        // 90 and 270 give odd quotients (1 and 3) and swap the target sides; 0 and 180 give even
        // ones and keep them.
        if ((rotation / 90) % 2 != 0) {
            int tmp = targetWidth;
            targetWidth = targetHeight;
            targetHeight = tmp;
        }

        // ThumbnailUtils.extractThumbnail scales and center-crops to exactly the given size; the
        // swap above makes the rotated result come out targetWidth wide.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight);

        bitmap.recycle();

        Utils.assertTrue(!thumb.isRecycled(), "thumb is recycled!");

        // If thumb was freed with the source, the failure is reported and null returned instead of
        // a dead bitmap.
        if (thumb.isRecycled()) {
            DebugLog.reportAssertNoDetail("thumb is recycled!");
            return null;
        }

        IoUtils.closeSilently(in);

        // The cropped thumbnail is passed with the EXIF rotation to BitmapUtils.rotateBitmap2,
        // whose result is returned.
        bitmap = BitmapUtils.rotateBitmap2(thumb, rotation);

        return bitmap;
    }

    /**
     * Same sampling, EXIF and crop steps as decodeThumbnail, but the entry stream is reused
     * through rewindOrReopen instead of being reopened from a source each time.
     */
    public static Bitmap decodeZipEntryThumbnail(ZipFile zf, ZipEntry ze, int targetWidth, int targetHeight) throws java.io.IOException {
        InputStream in = zf.getInputStream(ze);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Mark the InputStream so that we can reset it later if the OS complains
        // about to much ahead-marking.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        // If the bounds decode reads past this 1 MiB mark limit, reset fails and rewindOrReopen
        // falls back to a new entry stream.
        in.mark(1 * 1024 * 1024);

        BitmapFactory.decodeStream(in, null, options);

        int[] screenSize = DisplayUtils.getScreenSize(SystemContext.getInstance().getContext());
        int w = screenSize[0];
        int h = screenSize[1];

        // Sample size from the ratio of the image's longer side to the screen's shorter side
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int max = Math.max(outWidth, outHeight);
        float dst = Math.min(w, h);
        float scale = max / dst;
        int result = (int) Math.round(Math.floor(scale));

        result = powerOfTwoAtLeast(result);

        options = new BitmapFactory.Options();
        options.inSampleSize = result;

        // Load the bitmap
        Bitmap bitmap;
        in = rewindOrReopen(in, zf, ze);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (java.lang.OutOfMemoryError e) {
            throw new IOException("Unable decode image");
        }

        if (bitmap == null) {
            return null;
        }

        in = rewindOrReopen(in, zf, ze);
        int rotation = ExifUtils.getRotation(in);
        if ((rotation / 90) % 2 != 0) {
            int tmp = targetWidth;
            targetWidth = targetHeight;
            targetHeight = tmp;
        }

        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight);

        bitmap.recycle();

        Utils.assertTrue(!thumb.isRecycled(), "thumb is recycled!");

        if (thumb.isRecycled()) {
            DebugLog.reportAssertNoDetail("thumb is recycled!");
            return null;
        }

        // The stream is rewound or reopened once more before closing; if reset fails, the old
        // stream is closed inside rewindOrReopen and the new one is closed here.
        IoUtils.closeSilently(rewindOrReopen(in, zf, ze));

        bitmap = BitmapUtils.rotateBitmap2(thumb, rotation);

        return bitmap;
    }

    /**
     * Either rewinds in if it is possible or closes in and returns stream from the zf
     */
    private static InputStream rewindOrReopen(InputStream in, ZipFile zf, ZipEntry entry) throws IOException {
        try {
            // A reopened stream carries no mark, so a later reset on it fails and leads to yet
            // another fresh stream.
            in.reset();
            return in;
        } catch (IOException e) {
            IoUtils.closeSilently(in);
            return zf.getInputStream(entry);
        }
    }

}
