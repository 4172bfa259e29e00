/*
 * Supplies a photo's bytes by opening its uri through the context's ContentResolver on each
 * openStream call; the caller owns and must close every stream it gets.
 */
package yo.skyeraser.core.blob;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import yo.skyeraser.core.stream.ImageStreamSource;

/** The photo of a new landscape: the bytes behind its source uri. */
public class UriPhotoBlob implements ImageStreamSource {
    private final Context context;
    private final Uri uri;

    public UriPhotoBlob(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        return context.getContentResolver().openInputStream(uri);
    }
}
