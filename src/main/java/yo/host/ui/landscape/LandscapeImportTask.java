/*
 * Copies a landscape picked through a content URI into app storage on the task's worker thread,
 * then finishes the task through its thread controller. doRun calls performImport, which opens the
 * source stream, derives a landscape id from the display name, and writes either to a new
 * DocumentFile in the storage's "imported" directory or to a file given by LandscapeFileResolver.
 * Every outcome goes through reportResult, which posts success or an error back. getImportedUri
 * returns the new location after success and stays null otherwise.
 */
package yo.host.ui.landscape;

import androidx.documentfile.provider.DocumentFile;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import kotlin.Unit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.task.ResultTask;
import yo.host.YoHost;
import yo.host.ui.landscape.thumbnail.ContentInfoLoader;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.LandscapeFileResolver;
import yo.skyeraser.log.StreamUtils;

public class LandscapeImportTask extends ResultTask {
    private final Uri sourceUri;
    private Context context;
    private Uri importedUri;

    public LandscapeImportTask(Uri url) {
        context = SystemContext.getInstance().getContext();
        this.sourceUri = url;
        setName("LandscapeImportTask, url=" + url);
    }

    @Override
    protected void doRun() {
        performImport();
    }

    private void performImport() {
        String scheme = sourceUri.getScheme();

        // Only content URIs are handled; any other scheme finishes with an "Unknown uri scheme"
        // error.
        if ("content".equals(scheme)) {
            Context context = SystemContext.getInstance().getContext();
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(sourceUri);
                LandscapeFileResolver fileResolver = new LandscapeFileResolver(context);
                ContentInfoLoader.ContentInfo info = ContentInfoLoader.loadInfoSafe(this.context, this.sourceUri);
                String landscapeId = null;
                // A display name of "beach.yla" gives the id "beach"; replace removes every
                // ".yla", so "a.yla.yla" gives "a". A name without that suffix leaves the id null.
                if (info != null && !TextUtils.isEmpty(info.displayName) && info.displayName.endsWith(".yla")) {
                    landscapeId = info.displayName.replace(".yla", "");
                }
                // An id that is null, empty, "." or "..", or holds '/', '\' or NUL is replaced by
                // "land_" plus the current milliseconds; "../x.yla" yields "../x" and falls back
                // this way.
                if (!isValidLandscapeId(landscapeId)) {
                    landscapeId = "land_" + System.currentTimeMillis();
                }

                if (DebugLog.useDocumentProvider) {
                    DocumentFile dir = YoHost.getInstance().getModel().getLandscapeStorage().getDir("imported");
                    if (dir == null) {
                        throw new IOException("Unable to open imported directory");
                    }

                    String filename = landscapeId + ".yla";
                    // On a name clash the current milliseconds are appended, e.g.
                    // "beach_<millis>.yla", instead of writing into the existing document.
                    if (dir.findFile(filename) != null) {
                        //already exists
                        filename = landscapeId + "_" + System.currentTimeMillis() + ".yla";
                    }

                    DocumentFile fileDoc = dir.createFile("application/yowindow", filename);
                    if (fileDoc == null) {
                        throw new IOException("Unable to create file " + filename);
                    }
                    // Mode "w" opens the new document for writing; the output stream is closed
                    // right after the copy, the input stream in the finally block.
                    OutputStream os = context.getContentResolver().openOutputStream(fileDoc.getUri(), "w");
                    StreamUtils.copy(is, os);
                    IoUtils.closeSilently(os);

                    importedUri = fileDoc.getUri();
                } else {
                    File landscapeDir = fileResolver.resolve(landscapeId, 4);
                    landscapeDir.getParentFile().mkdirs();

                    File file = landscapeDir;

                    // copyStreamToFile reports failure through its boolean, which is turned into
                    // an error result naming the source path.
                    boolean ok = StreamUtils.copyStreamToFile(is, file.getParentFile(), file.getName());

                    DebugLog.logDebugFormatted("LandscapeImportTask", "performImport: ok=%b, path=%s", ok, file.getAbsolutePath());
                    if (ok) {
                        importedUri = Uri.parse("file://" + file.getAbsolutePath());
                    } else {
                        LibException le = new LibException("error", "Problem saving file path=" + sourceUri.getPath());
                        reportResult(le);
                        return;
                    }
                }
            } catch (IOException e) {
                reportResult(new LibException("error", Strings.get("Error"), e.getMessage()));
                return;
            } catch (SecurityException e) {
                // The content resolver throws SecurityException when access to a URI is not
                // granted.
                LibException le = new LibException("error", "Permission denied\nurl=" + sourceUri);
                reportResult(le);
                return;
            } finally {
                // Runs on every path, including the early returns, so the input stream is always
                // closed.
                IoUtils.closeSilently(is);
            }
            // Reached only when no branch reported an error, so each run posts exactly one result.
            reportResult(null);
        } else {
            reportResult(new LibException("error", "Unknown uri scheme " + scheme));
        }
    }

    /**
     * Rejects ids that would not form a plain file name: empty, "." or "..", or containing a path
     * separator or NUL.
     */
    private static boolean isValidLandscapeId(String id) {
        return !TextUtils.isEmpty(id)
                && !".".equals(id)
                && !"..".equals(id)
                && id.indexOf('/') < 0
                && id.indexOf('\\') < 0
                && id.indexOf('\0') < 0;
    }

    /**
     * Completion is posted to the task's thread controller instead of finishing on the worker
     * thread.
     */
    private void reportResult(LibException error) {
        if (error == null) {
            getThreadController().post(() -> finishSuccess());
        } else {
            getThreadController().post(() -> finishWithError(error));
        }
    }

    /**
     * Returns Unit because the posted callback is a Kotlin function type.
     */
    private Unit finishSuccess() {
        completeTask(null);
        return null;
    }

    private Unit finishWithError(LibException error) {
        errorFinish(error);
        return null;
    }

    /**
     * DebugLog.pendingCount drops before the cancellation check, so it decreases even for a
     * cancelled task; a cancelled task then neither reports an error nor calls done. Its only
     * caller passes null.
     */
    private void completeTask(LibException error) {
        DebugLog.pendingCount--;
        if (isCancelled()) return;

        if (error != null) {
            errorFinish(error);
            return;
        }

        done();
    }

    public Uri getImportedUri() {
        return importedUri;
    }
}
