/*
 * Closes any Closeable without passing on an IOException; null is accepted and ignored.
 */
package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

	/**
	 * Closes the stream, if any, ignoring errors.
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		}
		catch (IOException e) {
			// nothing to do
		}
	}
}
