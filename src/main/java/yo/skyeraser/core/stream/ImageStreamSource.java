/*
 * Lets callers read an image without knowing whether it comes from a uri or a zip entry; the
 * caller closes each stream.
 */
package yo.skyeraser.core.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of image bytes that opens a fresh stream on every call.
 */
public interface ImageStreamSource {
    InputStream openStream() throws IOException;
}
