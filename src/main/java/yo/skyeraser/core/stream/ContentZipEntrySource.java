/*
 * Gives one named entry of a zip document reached by uri as an image stream. Every openStream call
 * reopens the document and reads entries in order, and the first entry whose name matches wins.
 */
package yo.skyeraser.core.stream;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One entry of a zip document behind a content uri; each call reads the document afresh up to the
 * entry.
 */
public class ContentZipEntrySource implements ImageStreamSource {
    private final Context context;
    private final Uri uri;
    private final String entryName;

    public ContentZipEntrySource(Context context, Uri uri, String entryName) {
        this.context = context;
        this.uri = uri;
        this.entryName = entryName;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream in = ContentStreamOpener.open(context, uri);
        // The resolver can hand back null instead of a stream; that case becomes a
        // FileNotFoundException, like a missing entry.
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            if (entryName.equals(entry.getName())) {
                // The returned ZipInputStream is positioned at the start of the entry's data and
                // ends at the entry's end; closing it also closes the document's stream.
                return zin;
            }
        }
        // No entry matched, so the document's stream is closed before the error is thrown.
        zin.close();
        throw new FileNotFoundException(entryName + " in " + uri);
    }
}
