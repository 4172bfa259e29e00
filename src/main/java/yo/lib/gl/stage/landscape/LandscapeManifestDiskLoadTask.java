/*
 * Reads a LandscapeManifest off the task's thread and reports success or failure back through the
 * task framework. doStart spawns a thread that runs load, and load resolves the Uri into a stream,
 * parses it, and maps each failure type to a LibException with a code. Every path of load ends in
 * loadFinished, which hops to the task's thread before calling done or errorFinish. myResult is
 * set only on success.
 */
package yo.lib.gl.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.l.task.Task2;
import rs.lib.util.Utils;

import yo.lib.utils.IoUtils;

/**
 * Loads a LandscapeManifest on a background thread from a file or content Uri. The Uri may point
 * to a directory holding landscape.ywlj or to a zip containing an entry ending in "ywlj". The task
 * always finishes on its own thread.
 */
public class LandscapeManifestDiskLoadTask extends Task2 {
	private final Uri myUrl;
	private LandscapeManifest myResult;
	private Context myContext = SystemContext.getInstance().getContext();
	
	public LandscapeManifestDiskLoadTask(Uri url) {
		super();
		if (url == null) throw new RuntimeException("url is null");
		myUrl = url;
	}
	
	@Override
	protected void doStart() {
		log("doStart: %s", myUrl);
		// The counters also supply the message if thread creation fails for lack of memory.
		DebugLog.totalThreadCount++;
		DebugLog.runningThreadCount++;
		
		try {
			new Thread(() -> LandscapeManifestDiskLoadTask.this.load()).start();
		}
		catch (OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + DebugLog.runningThreadCount + ", total=" + DebugLog.totalThreadCount + "\ncaused by " + Utils.stackTraceToString(e));
		}
	}

	/**
	 * Only file and content schemes are accepted. File Uris are either a directory holding
	 * landscape.ywlj or the zip file itself, while content Uris are always read as a zip.
	 */
	private void load() {
		String scheme = myUrl.getScheme();
		boolean schemeFile = "file".equals(scheme);
		boolean schemeContent = "content".equals(scheme);
		if (!schemeFile && !schemeContent) {
			loadFinished(new LibException("error", "Unexpected scheme \"" + scheme + "\"\nurl: \"" + myUrl + "\""));
			return;
		}
		LandscapeManifest result = null;
		InputStream is = null;
		ZipInputStream zipStream = null;
		FileInputStream fis = null;
		try {
			if (schemeContent) {
				is = myContext.getContentResolver().openInputStream(myUrl);
			}
			else {
				String s = myUrl.getPath();
				File directory = new File(s);
				if (directory.isDirectory()) {
					File infoFile = new File(s, "landscape.ywlj");
					fis = new FileInputStream(infoFile);
					result = LandscapeManifest.loadJson(fis);
				}
				else is = new FileInputStream(directory);
			}

			// A non-null fis means the directory branch already parsed the manifest, so the zip
			// scan is skipped.
			if (fis == null) {
				// zipped landscape, the manifest is the "ywlj" entry
				zipStream = new ZipInputStream(is);
				// The first entry whose name ends with "ywlj" wins. ZipInputStream limits reads to
				// that entry, so loadJson sees only the manifest bytes.
				for (ZipEntry entry; (entry = zipStream.getNextEntry()) != null;) {
					String name = entry.getName();
					if (name.endsWith("ywlj")) {
						result = LandscapeManifest.loadJson(zipStream);
						break;
					}
					zipStream.closeEntry();
				}

				if (result == null) {
					String error = "Missing info zip entry";
					loadFinished(new LibException("error", error));
					return;
				}
			}
			
			myResult = result;
		}
		catch (IllegalArgumentException e) {
			// A content Uri whose document no longer exists gets the "loadError" code instead of a
			// generic error.
			if (schemeContent && !androidx.documentfile.provider.DocumentFile.fromSingleUri(myContext, myUrl).exists()) {
				String text = Strings.get("Landscape load error");
				loadFinished(new LibException("loadError", text));
				return;
			}
	
			String analyticsMessage = "myUrl=" + myUrl;
			DebugLog.analyticsAssert2("LandscapeManifestDiskLoadTask.zip.IllegalArgumentException", analyticsMessage);
			
			String error  = Strings.get("Error");
			loadFinished(new LibException("error", error, e.getMessage()));
			return;
		}
		catch (SecurityException e) {
			LibException exception;
			// Permission failures get their own code so they can be told apart from other errors;
			// the raw message is kept as internal detail.
			if (e.getMessage().startsWith("Permission Denial")) {
				exception = new LibException("storageAccessDenied", Strings.get("Storage access denied"));
				exception.setInternalDetail(e.getMessage());
			}
			else exception = new LibException("error", Strings.get("Error"), e.getMessage());
			
			loadFinished(exception);
			return;
		}
		catch (IOException e) {
			String error  = Strings.get("Error");
			loadFinished(new LibException("error", error, e.getMessage()));
			return;
		}
		catch (Exception e) {
			// JSONException may reach here undeclared from the JSON reader
			if (!(e instanceof JSONException)) throw e;
			String path = myUrl.getPath();
			File directory = new File(path);
			// A corrupt manifest in an unpacked directory is deleted; zipped manifests are left
			// alone.
			if (directory.isDirectory()) removeBadFile(new File(path, "landscape.ywlj"));

			String error = Strings.get("Manifest JSON error");
			loadFinished(new LibException("error", error));
			return;
		}
		finally {
			IoUtils.closeSilently(is);
			IoUtils.closeSilently(fis);
		}
		// Reached only when no branch above has already reported and returned.
		loadFinished(null);
	}
	
	private void removeBadFile(File file) {
		if (file.exists()) {
			DebugLog.logDebugFormatted("LandscapeManifestDiskLoadTask", "removeBadFile: %s", file.getAbsolutePath());
			file.delete();
		}
	}
	
	private void loadFinished(final LibException error) {
		// The result is delivered on the task's thread. If the task already finished, for example
		// through cancellation, the result is dropped.
		getThreadController().post(()->{
			if (isFinished()) return null;
			onLoadFinish(error);
			return null;
		});
	}
	
	/**
	 * Cancellation is checked again here because it may have happened while the result was posted.
	 */
	private void onLoadFinish(LibException error) {
		DebugLog.runningThreadCount--;
		log("onLoadFinish: %s, ok=%b", myUrl, myResult != null);
		if (isCancelled()) return;
		if (error != null) {
			errorFinish(error);
			return;
		}
		done();
	}

	/**
	 * Null until a load has succeeded.
	 */
	public LandscapeManifest getResult() {
		return myResult;
	}

	public Uri getUrl() {
		return myUrl;
	}

}
