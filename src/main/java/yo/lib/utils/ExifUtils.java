/*
 * Reads an image's EXIF orientation tag through Android's ExifInterface and turns it into degrees
 * of clockwise rotation.
 */
package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

	/**
	 * The clockwise rotation in degrees that the image's EXIF orientation asks for, 0 when there
	 * is none. Reads from the stream, which the caller rewinds or reopens afterwards.
	 */
	public static int getRotation(InputStream in) throws IOException {
		ExifInterface exif = new ExifInterface(in);
		// A missing tag reads as ORIENTATION_NORMAL and so gives 0.
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Mirrored orientations and unknown values also land here and give 0, so no flip is
			// ever reported.
			default:
				return 0;
		}
	}
}
