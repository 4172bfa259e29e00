/*
 * Loads a landscape's depth image on a worker thread and hands it to a base texture as a pixel
 * buffer. Starting or retrying spawns a thread that finds where the landscape lives (a zip behind
 * a content URI, a local zip file or a plain directory). It then measures the image and picks a
 * power-of-two sample size from the display size, then decodes the image and rotates it per its
 * EXIF data. Outcomes are posted back to the thread controller, which finishes or fails the task.
 * doFinish then installs the pixel buffer and sample size on the texture.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.calendar.Strings;
import rs.lib.l.task.AsyncTask2;
import rs.lib.gl.TextureUtil;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureHolder;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

/**
 * Holds per-load state written by the worker thread: the source (content URL flag, open zip or
 * directory), the current sample size and the decoded bitmap and pixel buffer.
 */
class DepthTextureLoadTask extends TextureHolder {

    private final String myFileName;
    private Bitmap myBitmap;
    private PixelBuffer myPixelBuffer;
    private LandscapeInfo myLandscapeInfo;
    private File myLandscapeDir;
    private ZipFile myZipFile;
    private int mySampleSize;
    private boolean myIsContentUrl;

    /**
     * Lets callers create fresh tasks that all share the same base texture, landscape info and
     * file name.
     */
    public static class Builder extends TextureFactory {
        private final Texture myTexture;
        private final LandscapeInfo myLandscapeInfo;
        private final String myFileName;

        public Builder(Texture baseTexture, LandscapeInfo info, String fileName) {
            myTexture = baseTexture;
            myLandscapeInfo = info;
            myFileName = fileName;
        }

        @Override
        public TextureHolder create() {
            return new DepthTextureLoadTask(myTexture, myLandscapeInfo, myFileName);
        }
    }

    public DepthTextureLoadTask(Texture baseTexture, LandscapeInfo info, String fileName) {
        super(baseTexture);
        myLandscapeInfo = info;
        myFileName = fileName;
        // The task name also tags pixel buffer creation and release, so it must stay stable for
        // the task's lifetime.
        setName("DepthTextureLoadTask, url=" + info.getId() + "/" + fileName);
        baseTexture.setName(getName());
        setUserCanRetryAfterError(true);
    }

    @Override
    protected void doStart() {
        load();
    }

    @Override
    protected void doRetry(boolean isCache) {
        load();
    }

    private void load() {
        String path = myLandscapeInfo.getLocalPath() + "/" + myFileName;
        File file = new File(path);
        if(file.isFile() && !file.exists()) {
            errorFinish(new LibException("error", "file missing"));
            return;
        }

        DebugLog.totalThreadCount++;
        DebugLog.runningThreadCount++;
        // The finally block closes the zip opened by loadBitmaps on every exit path, error returns
        // included.
        new Thread(() -> {
            try {
                loadBitmaps();
            } finally {
                IoUtils.closeSilently(myZipFile);
                myZipFile = null;
            }
        }).start();
    }

    @Override
    protected void doFinish(AsyncTask2 doneTask) {
        super.doFinish(doneTask);
        DebugLog.logDebug("DepthTextureLoadTask.doFinish(), myName=" + getName() + ", myIsSuccess=" + isSuccess() + ", cancelled=" + isCancelled());
        // On cancel or error the texture keeps its previous contents; only a successful load
        // replaces them.
        if (isCancelled() || getError() != null) return;
        myBaseTexture.setPixelBufferAndResetPath(myPixelBuffer);
        myBaseTexture.setSampleSize(mySampleSize);
    }

    private void loadBitmaps() {
        try {
            // A content-URL id is read as a zip stream. Otherwise the local path is opened as a
            // zip if it is a file, or used as a directory.
            if(LandscapeInfo.isContentUrl(myLandscapeInfo.getId())) {
                myIsContentUrl = true;
            }
            else {
                String path = myLandscapeInfo.getLocalPath();
                File file = new File(path);
                if(file.isFile()) {
                    if (!file.exists()) {
                        onBitmapsThreadError(new LibException("error", "file NOT found " + path));
                        return;
                    }
                    myZipFile = new ZipFile(file.getAbsolutePath());
                }
                else {
                    myLandscapeDir = file;
                }
            }
        } catch (FileNotFoundException e) {
            onBitmapsThreadError(new LibException("error", Strings.get("Error"), e.getMessage()));
            return;
        } catch (IOException e) {
            onBitmapsThreadError(new LibException("error", Strings.get("Error"), e.getMessage()));
            return;
        }


        // Default used if measuring fails; it is overwritten once the width is known.
        mySampleSize = 1;

        InputStream stream = null;
        try {
            stream = openInputStream(myFileName);
            if(stream == null) {
                onBitmapsThreadError(new LibException("error", "Can't open " + myFileName));
                return;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image size is read here, no pixels. readBitmap opens a new stream for the
            // real decode.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(stream, null, options);

            int displayWidth = DeviceConfig.getDisplayWidth();
            int displayHeight = DeviceConfig.getDisplayHeight();

            int fullScreenTargetWidth = Math.max(displayWidth, displayHeight);

            float ratio = options.outWidth;
            // Example: 4000 px wide on a 1080x1920 display gives a target of 1920, so 4000/1920 =
            // 2.08, which floors to 2, and the power-of-two floor keeps 2.
            mySampleSize = (int) Math.floor(ratio/fullScreenTargetWidth);
            mySampleSize = Utils.floorPowerOfTwo(mySampleSize);
        } catch (IOException e) {
            IoUtils.closeSilently(stream);
            onBitmapsThreadError(new LibException("error", Strings.get("Error"), e.getMessage()));
            return;
        }

        // Each OutOfMemoryError doubles the sample size, so attempts run at e.g. 2, 4, 8, 16
        // before giving up at 32.
        while(mySampleSize <= 16){
            try {
                myBitmap = readBitmap();
                // readBitmap returns null only when memory ran out after a decode had succeeded;
                // this is treated as a final failure, not retried.
                if(myBitmap == null)
                {
                    Crashlytics.setString("landscapeId", myLandscapeInfo.getId());
                    Crashlytics.logException(new IllegalStateException("Can't load landscape image"));
                    onBitmapsThreadError(new LibException("error", "Can't load landscape"));
                    return;
                }

                if(myBitmap.isRecycled()){
                    Crashlytics.setString("landscapeId", myLandscapeInfo.getId());
                    Crashlytics.setBool("cancelled", isCancelled());
                    Crashlytics.setBool("disposed", getMyIsDisposed());
                    Crashlytics.logException(new IllegalStateException("Bitmap recycled"));
                    // Reported as an error; a task that has already ended only frees its resources.
                    onBitmapsThreadError(new LibException("error", "Can't load landscape"));
                    return;
                }

                int t1 = (int)System.currentTimeMillis();
                // ALPHA_8 bitmaps keep a single-channel format; every other config is uploaded as
                // RGBA.
                int pixelFormat = myBitmap.getConfig() == Bitmap.Config.ALPHA_8 ? TextureUtil.ALPHA_FORMAT : TextureUtil.RGBA_FORMAT;
                myPixelBuffer = TextureUtil.createPixelBuffer(myBitmap, pixelFormat, getName());
                break;
            } catch (IOException e) {
                onBitmapsThreadError(new LibException("error", Strings.get("Error"), e.getMessage()));
                return;
            } catch (OutOfMemoryError e) {
                // continue loop
            }
            finally {
                // The bitmap is recycled after every attempt, successful or not, so only the pixel
                // buffer outlives this loop.
                recycleBitmaps();
            }
            mySampleSize *= 2;
        }

        // Reached only when every sample size up to 16 ran out of memory.
        if(mySampleSize > 16){
            onBitmapsThreadError(new LibException("error", "Can't load landscape"));
            return;
        }

        onBitmapsThreadSuccess();
    }


    private void onBitmapsThreadError(final LibException error){
        // The result is handled on the controller's thread. A task already cancelled or failed is
        // not failed again; its resources are freed instead.
        getThreadController().post(() -> {
            if(isCancelled() || getError() != null) {
                if(myPixelBuffer != null) {
                    myPixelBuffer.release(getName());
                    myPixelBuffer = null;
                }
                recycleBitmaps();
                return null;
            }

            DebugLog.runningThreadCount--;
            errorFinish(error);
            return null;
        });
    }

    private void onBitmapsThreadSuccess() {
        // A disposed controller runs nothing posted to it, so there is nothing to finish.
        if(getThreadController().isDisposed()) return;

        // As with errors, a cancelled task drops its pixel buffer and bitmap instead of finishing.
        getThreadController().post(() -> {
            if(isCancelled()) {
                if(myPixelBuffer != null) {
                    myPixelBuffer.release(getName());
                    myPixelBuffer = null;
                }
                recycleBitmaps();
                return null;
            }
            DebugLog.runningThreadCount--;
            finish();
            return null;
        });
    }

    private void recycleBitmaps() {
        if (myBitmap != null) {
            myBitmap.recycle();
            myBitmap = null;
        }
    }

    /**
     * Sources are tried in a fixed order: content URI, then the open zip file, then the landscape
     * directory. A missing entry or file yields null rather than an exception.
     */
    private InputStream openInputStream(String fileName) throws IOException {
        Context context = SystemContext.getInstance().getContext();

        if(myIsContentUrl) {
            String id = myLandscapeInfo.getId();
            // The zip stream is scanned entry by entry; when the name matches, it is returned
            // positioned at that entry, so reads return only that entry's bytes.
            InputStream ins = context.getContentResolver().openInputStream(Uri.parse(id));
            ZipInputStream zis = new ZipInputStream(ins);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if(ze.getName().equals(fileName)) {
                    return zis;
                }
            }
            zis.close();
            return null;
        }

        if(myZipFile != null) {
            ZipEntry ze = myZipFile.getEntry(fileName);
            if(ze == null) return null;

            return myZipFile.getInputStream(ze);
        }

        File file = new File(myLandscapeDir, fileName);
        if(!file.exists()) return null;

        return new FileInputStream(file);
    }

    /**
     * Rewinds the stream after the EXIF read. If reset fails, the stream is closed and the file is
     * opened again from the start.
     */
    private InputStream resetStream(InputStream inputStream, String fileName) throws IOException {
        InputStream result = inputStream;
        try {
            result.reset();
        } catch (IOException e) {
            IoUtils.closeSilently(result);
            result = openInputStream(fileName);
        }

        return result;
    }

    private Bitmap readBitmap() throws IOException {

        InputStream fis = null;
        Bitmap result = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sample size set by loadBitmaps; it grows between attempts after memory errors.
            options .inSampleSize = mySampleSize;
            options.inMutable = true;

            fis = openInputStream(myFileName);

            // Buffering gives mark/reset support so the EXIF header can be read and the stream
            // rewound before decoding.
            if (!fis.markSupported()) {
                fis = new BufferedInputStream(fis);
            }

            int rotation = ExifUtils.getRotation(fis);

            fis = resetStream(fis, myFileName);

            // The decode uses the stream returned by resetStream, which may be a freshly opened
            // one.
            result = BitmapFactory.decodeStream(fis, null, options);
            // A file that decodes to null is taken as corrupt and deleted, and the IOException
            // ends the whole load as an error.
            if(result == null) {
                removeBrokenFile();
                throw new IOException("Can't load photo");
            }
            result = BitmapUtils.rotateBitmap2(result, rotation);
            return result;
        }
        catch (OutOfMemoryError e) {
            if(result != null) {
                result.recycle();
                if(myPixelBuffer != null) {
                    myPixelBuffer.release(getName());
                }

                Crashlytics.setString("landscapeId", myLandscapeInfo.getId());
                Crashlytics.logException(e);
            }
            else {
                throw e;
            }
        }
        finally {
            IoUtils.closeSilently(fis);
        }

        return null;

    }

    private void removeBrokenFile() {
        // Entries inside a zip are never deleted; only a loose file in the landscape directory is
        // removed.
        if(myZipFile != null) return;

        File file = new File(myLandscapeDir, myFileName);
        if (file.exists()) {
            file.delete();
        }
    }

}
