/*
 * Supplies a photo's bytes from one entry of an already opened ZipFile, with a new stream on that
 * entry for every openStream call. The ZipFile must stay open while those streams are read, since
 * closing it closes them.
 */
package yo.skyeraser.core.blob;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import yo.skyeraser.core.stream.ImageStreamSource;

/** The photo of a saved landscape: an entry of its .yla zip. */
public class ZipPhotoBlob implements ImageStreamSource {
    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipPhotoBlob(ZipEntry entry, ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return zipFile.getInputStream(entry);
    }
}
