/*
 * Writes a landscape package in the background: a ZIP holding a JSON manifest, the photo and a PNG
 * mask. When the photo has a landscape source, the package goes into a shared document directory.
 * Otherwise it is written to a temp file and then moved to the local gallery location.
 * writeLandscape returns the gallery path for a local save, null for a shared save, and null or an
 * empty string when it fails; finishSave then reports the result and calls the callback. For a
 * photo that is not new, the photo bytes are read back from the previous package, so that file is
 * kept until the new archive is complete and only deleted afterwards.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.util3.CrashReporter;
import rs.lib.util3.DebugFlags;
import rs.lib.util.Utils;
import yo.host.YoHost;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.stream.ImageStreamSource;
import yo.skyeraser.core.blob.UriPhotoBlob;
import yo.skyeraser.core.blob.ZipPhotoBlob;
import yo.skyeraser.log.SkyEraserLog;
import yo.skyeraser.log.StreamUtils;

/**
 * The String result flows from doInBackground to onPostExecute, and onPostExecute delegates to
 * finishSave.
 */
public class SaveLandscapeTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "PhotoLandscapeHelper::SaveLandscapeTask";

    private final Context context;
    /**
     * May be null; it is read only when the task finishes, so it can be replaced with setCallback
     * until then.
     */
    private LandscapeFileResolver.OnAcceptListener callback;
    private final PhotoData photo;
    /**
     * Defaults to false and is read near the end of the background step.
     */
    private boolean deleteSource;
    private final LandscapeFileResolver fileHelper;

    public SaveLandscapeTask(Context context, PhotoData photo, LandscapeFileResolver.OnAcceptListener callback) {
        this.photo = photo;
        this.callback = callback;
        this.context = context;
        this.fileHelper = new LandscapeFileResolver(context);
    }

    @Override
    protected void onPostExecute(String result) {
        finishSave(result);
    }

    /**
     * Runs on the UI thread with the value returned by writeLandscape.
     */
    protected void finishSave(String result) {
        SkyEraserLog.info(TAG, "onPostExecute: result=%s", result);
        // TextUtils.isEmpty treats null and "" alike, so both failure forms from a local save
        // raise the toast; shared saves never show it.
        if (!photo.hasLandscapeSource() && TextUtils.isEmpty(result)) {
            String msg = Strings.get("Error");
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        // Only local saves record a path, so a shared save, which returns null, leaves the stored
        // local path untouched.
        if (!photo.hasLandscapeSource()) photo.landscapeInfo.setLocalPath(result);

        if (callback != null) callback.onComplete();
    }


    @Override
    protected String doInBackground(String... params) {
        return writeLandscape(params);
    }

    protected String writeLandscape(String... params) {
        SkyEraserLog.info(TAG, "doInBackground");
        long t = System.currentTimeMillis();
        // A new photo becomes a shared-storage save when shared storage is enabled, so every later
        // branch takes the document path.
        if (photo.isNew() && DebugLog.useSharedStorage) photo.setHasLandscapeSource(true);

        File landscapeTempFile = null;
        File oldLandscapeFile = null;
        File galleryFile = null;
        ZipOutputStream out = null;

        try {
            LandscapeInfo li = photo.landscapeInfo;

            // An existing shared document is copied into a local file because ZipFile, used
            // further down to read the old photo entry, needs a filesystem path.
            if (photo.hasLandscapeSource() && !photo.isNew()) {
                // local copy of the cached landscape document, used as the photo source below
                oldLandscapeFile = fileHelper.resolve(li, 5);
                oldLandscapeFile.getParentFile().mkdirs();
                oldLandscapeFile.delete();

                FileOutputStream localStream = new FileOutputStream(oldLandscapeFile);

                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(photo.getLandscapeUri(), "r");
                FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
                StreamUtils.copy(fileInputStream, localStream);
                fileInputStream.close();
                localStream.close();
            } else {
                // A local save needs the temp file's directory and the gallery directory to exist;
                // if either cannot be created, or a stale temp file cannot be removed, the method
                // returns null.
                if (!photo.hasLandscapeSource()) {
                    landscapeTempFile = fileHelper.resolve(li, 5);
                    if (!landscapeTempFile.getParentFile().exists()) {
                        SkyEraserLog.info(TAG, "doInBackground: creating temp directory");
                        if (!landscapeTempFile.getParentFile().mkdirs()) return null; //cannot create directory - nothing to do
                    }
                    if (landscapeTempFile.exists()) {
                        SkyEraserLog.info(TAG, "doInBackground: removing previous temp file");
                        if (!landscapeTempFile.delete()) return null; //previous temp file cannot be deleted, no sense to continue
                        // The temp file is resolved again after the stale copy is deleted.
                        landscapeTempFile = fileHelper.resolve(li, 5);
                    }
                    galleryFile = fileHelper.resolve(li, 1);
                    if (!galleryFile.getParentFile().exists()) {
                        if (!galleryFile.getParentFile().mkdirs()) {
                            SkyEraserLog.info(TAG, "doInBackground: problem creating landscape gallery dir");
                            return null; //cannot create gallery dir, no sense to continue
                        }
                    }
                }
            }

            // If the shared document's current name differs from the name derived from the
            // landscape info, it is deleted so that no copy is left under the old name; a new
            // document under the expected name is created later.
            if (photo.hasLandscapeSource() && oldLandscapeFile != null) {
                DocumentFile sourceDoc = DocumentFile.fromSingleUri(context, li.getUri());
                String expectedFileName = LandscapeFileResolver.fileNameFor(li);
                String sourceFileName = sourceDoc.getName();
                if (!expectedFileName.equals(sourceFileName)) {
                    boolean ok = sourceDoc.delete();
                    SkyEraserLog.info(TAG, "doInBackground: deleting %s -> ok=%b", li.getUri(), ok);
                    Utils.assertTrue(ok, "Deleting failed: " + li.getUri());
                }
            }

            // For a local save of an existing landscape, the previous file to read from is chosen.
            // Example: stored path ".../abc.yla" gives "abc"; if the gallery file is now
            // "abd.yla", the names differ and the old file is resolved from "abc".
            String internalFile = photo.landscapeInfo.getLocalPath();
            if (!photo.hasLandscapeSource() && internalFile != null) {
                Uri uri = Uri.parse("file://" + internalFile);
                String pathSegment = uri.getLastPathSegment().replace(".yla", "");
                String newFileName = galleryFile.getName().replace(".yla", "");
                if (!newFileName.equals(pathSegment)) {
                    SkyEraserLog.info(TAG, "doInBackground: file renamed from %s to %s", pathSegment, newFileName);
                    oldLandscapeFile = fileHelper.resolve(pathSegment, 1);
                } else {
                    oldLandscapeFile = galleryFile;
                }
                // A stale thumbnail for the previous file is removed; a failed delete is only
                // logged and does not stop the save.
                File thumbFile = new File(fileHelper.dirPath(3), oldLandscapeFile.getName() + ".thumb_new2");
                if (thumbFile.exists()) {
                    SkyEraserLog.info(TAG, "doInBackground: deleting thumb %s", thumbFile.getAbsolutePath());
                    if (!thumbFile.delete()) SkyEraserLog.info(TAG, "doInBackground: Can't delete existing thumbnail!");
                }
            }

            LandscapeViewManifest vm = li.getManifest().getDefaultView();
            // An unset horizon level defaults to 500 and is written back, so the saved manifest
            // always carries an explicit value.
            int horizonLevel = vm.isHorizonLevelSet() ? vm.getHorizonLevel() : 500;
            vm.setHorizonLevel(horizonLevel);

            SkyEraserLog.info(TAG, "doInBackground: writing landscape file ...");
            FileOutputStream fileOutputStream = null;
            if (photo.hasLandscapeSource()) {
                // For a shared save, any document already using the target name is deleted first;
                // if that deletion fails, a millisecond-timestamp name is used so createFile does
                // not collide with it.
                DocumentFile sharedDir = YoHost.getInstance().getModel().getLandscapeStorage().getDir("my");
                if (sharedDir == null) throw new IOException("Unable to open my directory");
                String fileName = LandscapeFileResolver.fileNameFor(li);
                DocumentFile sourceDoc = sharedDir.findFile(fileName);
                if (sourceDoc != null) {
                    boolean ok = sourceDoc.delete();
                    SkyEraserLog.info(TAG, "doInBackground: deleted previous file %b", ok);
                    Utils.assertTrue(ok, "Failed to delete " + sourceDoc.getUri());

                    //deleting previous document failed, create unique document with new file name
                    if (!ok) {
                        CrashReporter.Companion.logException(new IllegalStateException("Failed to deleted previous document"));
                        fileName = System.currentTimeMillis() + ".yla";
                    }
                }
                sourceDoc = sharedDir.createFile("application/yowindow", fileName);
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(sourceDoc.getUri(), "w");
                fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                // The photo now points at the newly created document.
                photo.setLandscapeUri(sourceDoc.getUri());
                SkyEraserLog.info(TAG, "doInBackground: writing to %s", sourceDoc.getUri());
            } else {
                fileOutputStream = new FileOutputStream(landscapeTempFile);
                SkyEraserLog.info(TAG, "doInBackground: writing to %s", landscapeTempFile.getAbsolutePath());
            }

            out = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            // Level 0, the value of STORED, leaves deflated entries such as the manifest
            // uncompressed.
            out.setLevel(ZipOutputStream.STORED);

            //Save manifest
            ZipEntry ze = new ZipEntry("landscape.ywlj");
            out.putNextEntry(ze);
            li.getManifest().saveJson(out);
            out.closeEntry();

            // Reused for the mask entry.
            CRC32 crc = new CRC32();

            //Write photo entry, stored without compression
            ze = new ZipEntry("photo.jpg");
            ze.setMethod(ZipEntry.STORED);

            SkyEraserLog.info(TAG, "doInBackground: writing photo blob entry ...");

            ImageStreamSource blob;
            // A new photo streams from its source URI; an existing one copies the photo.jpg entry
            // from the previous package.
            if (photo.isNew()) {
                blob = new UriPhotoBlob(context, photo.sourceUri);
            } else {
                ZipFile sourceLandscapeFile = new ZipFile(oldLandscapeFile.getAbsolutePath());
                ZipEntry sourceEntry = sourceLandscapeFile.getEntry("photo.jpg");
                blob = new ZipPhotoBlob(sourceEntry, sourceLandscapeFile);
            }

            fileHelper.prepareBlob(blob, ze);
            out.putNextEntry(ze);
            fileHelper.writeBlob(out, blob);

            ze = new ZipEntry("mask.png");
            ze.setMethod(ZipEntry.STORED);

            // The photo's full bitmap serves as the mask; without one, a fully transparent mask at
            // thumbnail size is written.
            Bitmap mask = photo.fullBitmap;
            if (mask == null) mask = createEmptyMask();
            mask.setHasAlpha(true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            boolean compressed = mask.compress(Bitmap.CompressFormat.PNG, 100, byteOut);
            byteOut.flush();
            SkyEraserLog.info(TAG, "doInBackground: mask compressed=%b", compressed);
            Utils.assertTrue(compressed, "Mask compressing FAILED");

            if (!compressed) {
                Exception t1 = new IllegalStateException("Failed to compress mask bitmap");
                CrashReporter.Companion.logException(t1);
                throw new IOException(t1.getMessage());
            }

            // Only a mask created here is recycled, never the photo's own bitmap.
            if (mask != photo.fullBitmap) mask.recycle();
            // For STORED, the compressed size equals the size, and the CRC is computed over the
            // exact PNG bytes written below.
            ze.setSize(byteOut.size());
            ze.setCompressedSize(byteOut.size());
            byte[] byteBuffer = byteOut.toByteArray();
            crc.reset();
            crc.update(byteBuffer);
            ze.setCrc(crc.getValue());
            out.putNextEntry(ze);
            SkyEraserLog.info(TAG, "doInBackground: writing mask blob entry %d bytes ...", byteBuffer.length);
            out.write(byteBuffer, 0, byteBuffer.length);
            out.flush();
            out.closeEntry();
            // The archive is finished before any file is moved, so the gallery never receives a
            // partial ZIP.
            out.close();

            // An existing gallery file is set aside as ".old" so it can be restored if the move
            // below fails; if setting it aside fails, the method returns "".
            if (!photo.hasLandscapeSource() && galleryFile.exists()) {
                oldLandscapeFile = new File(galleryFile.getAbsolutePath() + ".old");
                if (!galleryFile.renameTo(oldLandscapeFile)) {
                    SkyEraserLog.info(TAG, "doInBackground: Can't save old file: " + galleryFile);
                    return "";
                }
                // The gallery file is resolved again after its previous file was renamed away.
                galleryFile = fileHelper.resolve(li, 1);
            }

            if (!photo.hasLandscapeSource()) {
                boolean renamed = landscapeTempFile.renameTo(galleryFile);
                // A failed move puts the ".old" file back under the gallery name and returns "".
                if (!renamed) {
                    SkyEraserLog.warn(TAG, "doInBackground: moving temp new file to gallery FAILED!!!");
                    if (oldLandscapeFile != null && oldLandscapeFile.getAbsolutePath().equals(galleryFile.getAbsolutePath() + ".old")) {
                        oldLandscapeFile.renameTo(galleryFile);
                    }
                    return "";
                }
            }

            // Removes whichever previous file applies: the ".old" backup, the local copy of the
            // shared document, or the gallery file under its former name.
            if (oldLandscapeFile != null) {
                SkyEraserLog.info(TAG, "doInBackground: removing previous file");
                oldLandscapeFile.delete();
            }

            t = System.currentTimeMillis() - t;
            SkyEraserLog.info(TAG, "doInBackground: finished in %d ms", t);

            // The source is removed only after a successful save: file URIs by path, content URIs
            // through the resolver. The outcome is only logged.
            if (deleteSource) {
                Uri uri = photo.sourceUri;
                boolean removed = false;
                String scheme = uri.getScheme();
                if (scheme.startsWith("file")) {
                    String path = photo.sourceUri.getPath();
                    removed = new File(path).delete();
                } else if (scheme.startsWith("content")) {
                    removed = context.getContentResolver().delete(uri, null, null) > 0;
                }
                SkyEraserLog.info(TAG, "doInBackground: removing source %s success=%b", photo.sourceUri, removed);
            }
            // Shared saves return null so that finishSave keeps the stored local path.
            if (photo.hasLandscapeSource()) return null;
            return galleryFile.getAbsolutePath();
        } catch (Exception e) {
            SkyEraserLog.info(TAG, "doInBackground: error - %s", e.getMessage());
            e.printStackTrace();
            if (!DebugFlags.enabled) {
                CrashReporter.Companion.setStringKey("photoData", photo.toString());
                CrashReporter.Companion.logException(e);
            }
            if (DebugFlags.enabled) throw new Error(e);

        } finally {
            // Closes the ZIP stream on every exit, including the early returns.
            IoUtils.closeSilently(out);
        }
        return "";
    }

    /**
     * Returns a mutable ARGB_8888 bitmap the size of the thumbnail, filled with transparent
     * pixels.
     */
    private Bitmap createEmptyMask() {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inMutable = true;

        Bitmap bitmap = Bitmap.createBitmap(photo.thumbnail.getWidth(), photo.thumbnail.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    /**
     * Must be set before the background step reaches its final stage to take effect.
     */
    public void setDeleteSource(boolean value) {
        deleteSource = value;
    }

    /**
     * The callback is read when finishSave runs, so replacing it before the task finishes
     * redirects the completion call.
     */
    public void setCallback(LandscapeFileResolver.OnAcceptListener callback) {
        this.callback = callback;
    }
}
