/*
 * Opens the input stream of a uri through the context's ContentResolver. The static form lets code
 * that holds only a Context use the same path, and the caller closes the returned stream.
 */
package yo.skyeraser.core.stream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the bytes behind a content:// or file:// uri.
 */
public class ContentStreamOpener {
    private final Context context;

    public ContentStreamOpener(Context context) {
        this.context = context;
    }

    public InputStream open(Uri uri) throws IOException {
        return open(context, uri);
    }

    public static InputStream open(Context context, Uri uri) throws IOException {
        return context.getContentResolver().openInputStream(uri);
    }
}
