/*
 * Loads a landscape photo and its optional mask on a worker thread, combines them into one bitmap
 * and hands the pixels to the base texture. The source is a content URI read as a zip stream, a
 * zip file, or a directory of loose files; the worker picks it and stores it in fields that
 * openInputStream reads. loadBitmaps estimates a power-of-two sample size from the photo width
 * against the larger display side. On OutOfMemoryError it doubles that size and tries again, up to
 * MAX_SAMPLE_SIZE. Success and errors are posted back to the renderer's thread controller, where
 * doFinish either moves the pixel buffer and sample size to the texture or releases the buffer.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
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
import rs.lib.core.deferred.Controller;
import rs.lib.l.task.AsyncTask2;
import rs.lib.gl.TextureUtil;
import rs.lib.util2.ActivityLauncher;
import rs.lib.texture.Renderer;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureHolder;
import rs.lib.util.DisplayUtils;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

/**
 * A TextureHolder whose loading runs on its own thread; only the finish steps run on the
 * controller thread.
 */
class PhotoTextureLoadTask extends TextureHolder {
	/**
	 * Upper bound for the decode sample size; once doubling pushes mySampleSize above it, loading
	 * ends with a load error.
	 */
	public static final int MAX_SAMPLE_SIZE = 16;
	/**
	 * Divisor for the downscale-then-upscale blur; with 2, a 1000x600 bitmap passes through a
	 * 500x300 copy.
	 */
	private static final int BLUR_FACTOR = 2;
	private LandscapeViewInfo myLandscapeViewInfo;
	/**
	 * Set by the worker and passed to the texture in doFinish, so the texture knows how far the
	 * photo was downsampled.
	 */
	private int mySampleSize;
	private Bitmap myPictureBitmap;
	private PixelBuffer myPixelBuffer;
	/**
	 * Passed to TextureUtil.createPixelBuffer; the Builder sets it to 0 for the night view.
	 */
	public int transparentPixelColor = 0xffffff;
	private Bitmap myMaskBitmap;
	/**
	 * Source state filled in by loadBitmaps before openInputStream is called: the content-URL
	 * flag, the zip file, or this directory.
	 */
	private File myLandscapeDir;
	private ZipFile myZipFile;
	private boolean myIsContentUrl;
	
	/**
	 * When true, renderLandscapeBitmap keeps an alpha-only copy of the mask before recycling it,
	 * for getMaskBitmap8.
	 */
	public boolean createMaskBitmap8 = false;
	private Bitmap myMaskBitmap8;
	private boolean myCleanAlphaForFirstPixelRow = false;

	/**
	 * Factory that builds a new holder on each create call and copies its settings into it.
	 */
	public static class Builder extends TextureHolder.TextureFactory {
		private final LandscapeViewInfo myLandscapeViewInfo;
		private final Texture myTexture;
		public boolean cleanAlphaForFirstPixelRow = false;

		public Builder(Texture baseTexture, LandscapeViewInfo info) {
			myTexture = baseTexture;
			myLandscapeViewInfo = info;
		}

		@Override
		public TextureHolder create() {
			PhotoTextureLoadTask textureHolder = new PhotoTextureLoadTask(myTexture, myLandscapeViewInfo);
			// The night view gets transparent color 0 instead of the default 0xffffff.
			if (LandscapeViewInfo.ID_NIGHT.equals(myLandscapeViewInfo.getId()))
					textureHolder.transparentPixelColor = 0;
			textureHolder.setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow);
			return textureHolder;
		}

	}

	public PhotoTextureLoadTask(Texture baseTexture, LandscapeViewInfo info) {
		super(baseTexture);
		myLandscapeViewInfo = info;
		// The same name is given to the texture and is later used as the owner tag when the pixel
		// buffer is released.
		setName("PhotoTextureLoadTask" + ", url=" + info.getLandscapeInfo().getId());
		baseTexture.setName(getName());
		// Allows retries after an error; doRetry then starts a new worker through load.
		setUserCanRetryAfterError(true);
	}

	@Override
	protected void doStart() {
		// Without a renderer or thread controller the results could not be posted back, so the
		// task fails at once.
		Renderer renderer = myBaseTexture.getTextureManager().getRenderer();
		if (renderer == null) {
			Crashlytics.logException(new IllegalStateException("PixiRenderer is null"));
			errorFinish(new LibException("error", "disposing"));
			return;
		}
		Controller threadController = renderer.getThreadController();
		if (threadController == null) {
			errorFinish(new LibException("error", "disposing"));
			return;
		}
		// Pending work on the controller is flushed before the worker thread starts.
		threadController.flush();
		load();
	}

	@Override
	protected void doRetry(boolean isCancel) {
		load();
	}
	
	private void load() {
		// These counters are decremented in the callbacks that onBitmapsThreadError and
		// onBitmapsThreadSuccess post back.
		DebugLog.totalThreadCount++;
		DebugLog.runningThreadCount++;
		new Thread(() -> {
			// The zip file is closed whatever the outcome, and a retry reopens it in loadBitmaps.
			try {
				loadBitmaps();
			} finally {
				IoUtils.closeSilently(myZipFile);
				myZipFile = null;
			}
		}).start();
	}

	@Override
	protected void doFinish(AsyncTask2 task) {
		super.doFinish(task);
		// On cancel or error the buffer is freed here. On success the texture takes ownership and
		// the field is nulled, so a later releasePixelBuffer cannot free it.
		if (isCancelled() || getError() != null) {
			releasePixelBuffer();
		} else {
			myBaseTexture.setPixelBufferAndResetPath(myPixelBuffer);
			myPixelBuffer = null;
			myBaseTexture.setSampleSize(mySampleSize);
		}
	}
	
	private void loadBitmaps() {
		LandscapeInfo landscapeInfo = myLandscapeViewInfo.getLandscapeInfo();
		try {
			// A content URL opens no file here; openInputStream reads the archive through the
			// ContentResolver on each call.
			if (LandscapeInfo.isContentUrl(landscapeInfo.getId())) {
				myIsContentUrl = true;
			}
			else {
				String landscapeLocalPath = landscapeInfo.getLocalPath();
				File landscapeFile = new File(landscapeLocalPath);
				// A regular file is opened as a zip archive; any other path is used as a directory
				// of loose files.
				if (landscapeFile.isFile()) {
					if (!landscapeFile.exists()) {
						onBitmapsThreadError(new LibException("error", "file NOT found " + landscapeLocalPath));
						return;
					}
					myZipFile = new ZipFile(landscapeFile.getAbsolutePath());
				}
				else {
					myLandscapeDir = landscapeFile;
				}
			}
		} catch (FileNotFoundException e) {
			onBitmapsThreadError(new LibException("error", Strings.get("Error"), e.getMessage()));
			return;
		} catch (IOException e) {
			onBitmapsThreadError(new LibException("error", Strings.get("Error"), e.getMessage()));
			return;
		}

		// Only the bounds are decoded, so no pixel memory is used. Example: a 4000 px wide photo
		// on a 1080x1920 display gives floor(4000/1920) = 2, rounded down to a power of two, 2.
		mySampleSize = 1;
		InputStream inputStream = null;
		try {
			inputStream = openInputStream("photo.jpg");
			if (inputStream == null) {
				onBitmapsThreadError(new LibException("error", "Can't open photo.jpg"));
				return;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			IoUtils.closeSilently(inputStream);
			int deviceWidth = DeviceConfig.getDisplayWidth();
			int deviceHeight = DeviceConfig.getDisplayHeight();
			int photoWidth = options.outWidth;
			int photoHeight = options.outHeight;
			int recommendedSampleSize = (int)Math.floor((float)photoWidth / Math.max(deviceWidth, deviceHeight));
			mySampleSize = Utils.floorPowerOfTwo(recommendedSampleSize);
		} catch (IOException e) {
			IoUtils.closeSilently(inputStream);
			onBitmapsThreadError(new LibException("error", Strings.get("Error"), e.getMessage()));
			return;
		} catch (IllegalArgumentException e) {
			onBitmapsThreadError(new LibException("error", Strings.get("Error"), e.getMessage()));
			return;
		}
		// Each pass decodes the photo and mask at the current sample size. The finally block
		// recycles the bitmaps that are still held, and an OutOfMemoryError falls through to
		// double the sample size.
		while (true) {
			if (mySampleSize > MAX_SAMPLE_SIZE) break;
			try {
				myPictureBitmap  = readPhoto();
				Utils.assertNotNull(myPictureBitmap, "Can't load bitmap");
				if (myPictureBitmap == null) {
					DebugLog.reportAssertNoDetail("Can't load bitmap");
					onBitmapsThreadError(new LibException("error", "Can't load landscape"));
					return;
				}
				// The mask left from an earlier pass is recycled before a new one is read.
				// readMask is called with rotation 0.
				if (myMaskBitmap != null) myMaskBitmap.recycle();
				myMaskBitmap = readMask(myPictureBitmap, 0);
				if (myPictureBitmap == null) {
					throw new RuntimeException("myPictureBitmap is null");
				}
				Bitmap landscapeBitmap = renderLandscapeBitmap();
				if (landscapeBitmap == null) {
					throw new RuntimeException("landscapeBitmap is null, landscape.url=" + landscapeInfo.getId());
				}
				// The composed bitmap is copied into a pixel buffer and recycled at once; only the
				// buffer outlives the loop.
				myPixelBuffer = TextureUtil.createPixelBuffer(landscapeBitmap, getName(), transparentPixelColor);
				landscapeBitmap.recycle();
				break;
			}
			catch (IOException e) {
				onBitmapsThreadError(new LibException("error", Strings.get("Error"), e.getMessage()));
				return;
			}
			catch (OutOfMemoryError e) {
				// retry with a larger sample size
			}
			finally {
				recycleBitmaps();
			}
			mySampleSize *= 2;
		}
		if (mySampleSize > MAX_SAMPLE_SIZE) {
			onBitmapsThreadError(new LibException("error", Strings.get("Landscape load error")));
			return;
		}
		// Zeroes the first getWidth() entries of the buffer's int array. With rows stored one
		// after another, these are the top row, which becomes fully transparent.
		if (myCleanAlphaForFirstPixelRow) {
			int[] pixels = ((IntBuffer)myPixelBuffer.getBuffer()).array();
			int n = myPixelBuffer.getWidth();
			for (int i = 0; i < n; i++) {
				pixels[i] = 0;
			}
		}
		onBitmapsThreadSuccess();
	}
	
	/**
	 * Cuts the mask out of the photo, optionally softens the cut edges, and returns the bitmap to
	 * convert. Without a mask the photo bitmap itself is returned and the field keeps it.
	 */
	private Bitmap renderLandscapeBitmap() {
		LandscapeInfo landscapeInfo = myLandscapeViewInfo.getLandscapeInfo();
		Bitmap pictureBitmap = myPictureBitmap;
		String landscapeLocalPath = landscapeInfo.getLocalPath();
		int w = pictureBitmap.getWidth();
		int h = pictureBitmap.getHeight();
		if (w <= 0 || h <= 0) throw new RuntimeException("Unexpected bitmap dimensions, width=" + w + ", height=" + h + ", landscapeLocalPath=" + landscapeLocalPath);
		boolean isMaskRequired = myMaskBitmap != null;
		
		if (!isMaskRequired) return pictureBitmap;
		
		// The decoded photo may have no alpha channel; it needs one for the cut-out below to keep
		// transparency.
		pictureBitmap.setHasAlpha(true);
		Canvas canvas = new Canvas();
		canvas.setBitmap(pictureBitmap);
		Paint paint = new Paint();
		// DST_OUT erases the photo wherever the mask has alpha, in proportion to that alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawBitmap(myMaskBitmap, 0, 0, paint);

		// The mask is extracted before it is recycled on the next line; afterwards it is gone.
		if (createMaskBitmap8) {
			myMaskBitmap8 = myMaskBitmap.extractAlpha();
		}
		myMaskBitmap.recycle();
		myMaskBitmap = null;
		
		// Scaling down by BLUR_FACTOR and back up with filtering gives a blurred copy. Drawing the
		// sharp photo onto it with SRC_ATOP keeps the copy's alpha, so the edges get a soft
		// blurred fringe while the opaque areas show the sharp photo.
		if (myLandscapeViewInfo.getManifest().isOutlineBlurRequired()) {
			Bitmap blur1 = null;
			Bitmap blur2;
			try {
				blur1 = Bitmap.createScaledBitmap(pictureBitmap, pictureBitmap.getWidth()/BLUR_FACTOR, pictureBitmap.getHeight()/BLUR_FACTOR, true);
				if (blur1 == null) {
					Crashlytics.setString("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
					throw new OutOfMemoryError("blur1 is null");
				}
				blur2 = Bitmap.createScaledBitmap(blur1, pictureBitmap.getWidth(), pictureBitmap.getHeight(), true);
				if (blur2 == null) {
					Crashlytics.setString("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
					throw new OutOfMemoryError("blur2 is null");
				}
			}
			catch (OutOfMemoryError e) {
				if (blur1 != null) blur1.recycle();
				throw e;
			}
			blur1.recycle();
	
			canvas = new Canvas();
			paint = new Paint();
			canvas.setBitmap(blur2);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(pictureBitmap, 0, 0, paint);		
			pictureBitmap.recycle();
			pictureBitmap = blur2;
		}
		// Ownership passes to the caller; nulling the field keeps recycleBitmaps away from the
		// returned or recycled bitmap.
		myPictureBitmap = null;
		return pictureBitmap;
	}
	
	/**
	 * Runs errorFinish on the controller thread, not on the worker.
	 */
	private void onBitmapsThreadError(final LibException e) {
		getThreadController().post(() -> {
            DebugLog.runningThreadCount--;
            errorFinish(e);
            return null;
        });
	}

	private void onBitmapsThreadSuccess() {
		// When the controller is already disposed, a task that has finished meanwhile only drops
		// its bitmaps and any buffer it did not keep. Otherwise the finish is posted to the
		// controller thread.
		if (getThreadController().isDisposed()) {
			if (isFinished()) {
				recycleBitmaps();
				if (!(isSuccess())) {
					releasePixelBuffer();
				}
			}
			return;
		}
		getThreadController().post(() -> {
            DebugLog.runningThreadCount--;
            if (isFinished()) {
                recycleBitmaps();
                if (!(isSuccess())) {
                    releasePixelBuffer();
                }
                return null;
            }
            // finish leads to doFinish, which moves the pixel buffer to the texture.
            finish();
            return null;
        });
	}
	
	private void recycleBitmaps() {
		if (myPictureBitmap != null) {
			myPictureBitmap.recycle();
			myPictureBitmap = null;
		}
		if (myMaskBitmap != null) {
			myMaskBitmap.recycle();
			myMaskBitmap = null;
		}
	}
	
	private void releasePixelBuffer() {
		if (myPixelBuffer == null) return;
		myPixelBuffer.release(getName());
		myPixelBuffer = null;
	}
	
	/**
	 * Returns a stream for the named entry, or null when it is absent; the caller closes it. For a
	 * content URL the archive is scanned from the start on each call, and the ZipInputStream it
	 * returns is positioned at the matching entry.
	 */
	private InputStream openInputStream(String fileName) throws IOException {
		Context context = SystemContext.getInstance().getContext();
		if (myIsContentUrl) {
			String landscapeUrl = myLandscapeViewInfo.getLandscapeInfo().getId();
			ContentResolver contentResolver = context.getContentResolver();
			InputStream contentInputStream = contentResolver.openInputStream(Uri.parse(landscapeUrl));
			ZipInputStream zipInputStream = new ZipInputStream(contentInputStream);
			while (true) {
				ZipEntry zipEntry = zipInputStream.getNextEntry();
				if (zipEntry == null) {
					break;
				}
				if (zipEntry.getName().equals(fileName)) {
					return zipInputStream;
				}
			}
			zipInputStream.close();
			return null;
		}
		if (myZipFile != null) {
			ZipEntry zipEntry = myZipFile.getEntry(fileName);
			if (zipEntry == null) return null;
			return myZipFile.getInputStream(zipEntry);
		}
		File file = new File(myLandscapeDir, fileName);
		if (!file.exists()) return null;
		return new FileInputStream(file);
	}
	
	/**
	 * Rewinds to the mark, or, if reset throws, closes the stream and opens the entry again.
	 * readPhoto sets no mark, so a BufferedInputStream fails to reset there and is reopened.
	 */
	private InputStream resetStream(InputStream inputStream, String sourceFileName) throws IOException {
		try {
			inputStream.reset();
		}
		catch (IOException e) {
			IoUtils.closeSilently(inputStream);
			inputStream = openInputStream(sourceFileName);
		}
		return inputStream;	
	}
	
	/**
	 * Reads the view-specific photo when the view has an id. The EXIF rotation is read first, then
	 * the stream is rewound and decoded at mySampleSize as a mutable bitmap. A failed decode
	 * deletes the file and throws IOException, which ends loadBitmaps with an error.
	 */
	private Bitmap readPhoto() throws IOException {
		String photoFileName = "photo.jpg";
		Bitmap photo = null;
		InputStream inputStream = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = mySampleSize;
			options.inMutable = true;
			String viewId = myLandscapeViewInfo.getId();
			if (viewId != null) {
				photoFileName = viewId + "_photo.jpg";
			}
			inputStream = openInputStream(photoFileName);
			if (inputStream == null) {
				throw new IOException("Error opening stream for " + photoFileName);
			}
			if (!inputStream.markSupported()) {
				inputStream = new BufferedInputStream(inputStream);
			}
			int rotationDegree = ExifUtils.getRotation(inputStream);
			inputStream = resetStream(inputStream, photoFileName);
			photo = BitmapFactory.decodeStream(inputStream, null, options);
			if (photo == null) {
				removeBrokenFile(photoFileName);
				throw new IOException("Can't load photo");
			}
			return BitmapUtils.rotateBitmap2(photo, rotationDegree);
		}
		catch (OutOfMemoryError e) {
			if (null != photo) photo.recycle();
		    throw e;
		} finally {
			IoUtils.closeSilently(inputStream);
		}
	}

    /**
     * Decodes the mask to match the photo. If the mask is smaller in either dimension, it is
     * decoded in full and later scaled by photo width / mask width; a 500 px mask for a 1000 px
     * photo gets scale 2. Otherwise the width ratio is rounded and floored to a power of two for
     * inSampleSize; a 4000 px mask over a 1000 px photo decodes at 4, to 1000 px.
     */
    public Bitmap readMask(Bitmap photo, int rotationDegree) throws IOException {
		Bitmap mask = null;
		InputStream inputStream = null;
		// Tracks the stream currently in use, so the finally block closes the right one even after
		// a reopen.
		InputStream sourceStream = null;
		String maskFileName = "mask.png";
		try {
			String viewId =  myLandscapeViewInfo.getId();
			if (viewId != null) {
				maskFileName = viewId + "_mask.png";
			}
			inputStream = openInputStream(maskFileName);
			sourceStream = inputStream;
			if (inputStream == null) {
				throw new IOException("Error opening stream for " + maskFileName);
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			if (!inputStream.markSupported()) {
				inputStream = new BufferedInputStream(inputStream);	
				sourceStream = inputStream;
			}
			// The whole available length is the mark limit, so the reset after the bounds pass can
			// succeed without a reopen.
			inputStream.mark(inputStream.available());
			BitmapFactory.decodeStream(inputStream, null, opts);
			int originalMaskWidth = opts.outWidth;
			int originalMaskHeight = opts.outHeight;
			inputStream = resetStream(inputStream, maskFileName);
			sourceStream = inputStream;
		    opts = new BitmapFactory.Options();
			float scale = 1.0f;
			boolean scaleRequired;
			if (originalMaskHeight < photo.getHeight() || originalMaskWidth < photo.getWidth()) {
				opts.inSampleSize = 1;
				scaleRequired = true;
			}
			else {
				int nearest = toNearestPower2(Math.round((float)originalMaskWidth / (float)photo.getWidth()), false);
				opts.inSampleSize = nearest;
				scaleRequired = false;
			}
			inputStream = resetStream(inputStream, maskFileName);
			sourceStream = inputStream;
			mask = BitmapFactory.decodeStream(inputStream, null, opts);
			if (mask == null) {
				removeBrokenFile(maskFileName);
				LandscapeInfo landscapeInfo = myLandscapeViewInfo.getLandscapeInfo();
				String analyticsMessage = "BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + opts + ", landscape.url=" + landscapeInfo.getId();
				DebugLog.analyticsAssert2("mask_decode_error", "url=" + landscapeInfo.getId());
				onBitmapsThreadError(new LibException("error", Strings.get("Landscape load error"), analyticsMessage));
				return null;
			}
			if (scaleRequired) {
				scale = (float)photo.getWidth() / (float)originalMaskWidth;
			}
			// With no rotation and no upscaling, the decoded mask is returned as is; otherwise a
			// transformed copy replaces it and the original is recycled.
			if (rotationDegree == 0 && !(scale > 1.0f)) return mask;
			try {
				Matrix matrix = new Matrix();
				matrix.setRotate(rotationDegree);
				matrix.setScale(scale, scale);
				Bitmap result = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), matrix, false);
				mask.recycle();
				return result;
			} catch (NullPointerException e) {
				double availableMemory = ActivityLauncher.availableMb();
				int[] displaySize = DisplayUtils.getDisplaySize(SystemContext.getInstance().getContext());
				String message = "available memory: " + availableMemory + ";"
						+ "display: w=" + displaySize[0] + "h=" + displaySize[1] + ";"
						+ String.format("mySampleSize: %d", mySampleSize) + ";"
						+ String.format("photo: w=%d, h=%d", photo.getWidth(), photo.getHeight()) + ";"
						+ String.format("mask: w=%d, h=%d", mask.getWidth(), mask.getHeight()) + ";"
						+ String.format("orientation: %d", rotationDegree) + ";";
				DebugLog.analyticsAssert2("NPE in readMask 2", message);
				throw new OutOfMemoryError("NPE in read mask");
			}
		}
		catch (OutOfMemoryError e) {
			if (mask != null) mask.recycle();
		    throw e;
		}
		catch (IllegalArgumentException e) {
			onBitmapsThreadError(new LibException("error", Strings.get("Landscape load error"), e.getMessage()));
		}
		finally {
			IoUtils.closeSilently(sourceStream);
		}
		return mask;
	}

	/**
	 * Does nothing for zip archives; otherwise deletes the named file from the landscape directory
	 * if it exists.
	 */
	private void removeBrokenFile(String fileName) {
		if (myZipFile != null) return;
		File file = new File(myLandscapeDir, fileName);
		if (file.exists()) file.delete();
	}


	/**
	 * Returns the power of two nearest to value in the chosen direction, or 1 for value <= 0.
	 * Example: 3 has log2 of about 1.58, which gives 2 rounding down and 4 rounding up.
	 */
	public static int toNearestPower2(int value, boolean roundUp) {
		if (value <= 0) return 1;
		double log = Math.log(value) / Math.log(2);
		return (int)Math.pow(2, roundUp ? Math.ceil(log) : Math.floor(log));
	}

	public void setCleanAlphaForFirstPixelRow(boolean v) {
		myCleanAlphaForFirstPixelRow = v;
	}
	
	/**
	 * Null unless createMaskBitmap8 was set and a mask was applied.
	 */
	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}
}
