/*
 * isMoveNeeded decides whether the task should run: Android Q or later, the moved flag not yet
 * set, and at least one landscape file left in the old folder. doRun finds or creates the "my"
 * folder in the landscape storage, then copies each old file into it and deletes the original. It
 * sets the flag only after every file is done.
 */
package yo.host.migration;

import android.content.Context;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import rs.lib.SystemContext;
import rs.lib.task.ResultTask;

import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.ui.landscape.LandscapeStorage;
import yo.skyeraser.core.LandscapeFileResolver;

/**
 * Moves the user's own landscapes from the app's old folder to the "my" folder of the storage the
 * user permitted (Android Q and later), then records that the move is done.
 */
public class MoveLandscapesToPermittedStorageTask extends ResultTask<Object> {
	private static final String MOVED_OPTION = "landscape_moved_to_storage";

	public static boolean isMoveNeeded(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
		if (GeneralOptions.getBooleanOption(MOVED_OPTION, false)) return false;
		return !LandscapeFileResolver.listFiles(getOldDir(context)).isEmpty();
	}

	private static File getOldDir(Context context) {
		return new File(new LandscapeFileResolver(context).dirPath(1));
	}

	@Override
	protected void doRun() {
		Context context = SystemContext.getInstance().getContext();
		LandscapeStorage storage = YoHost.getInstance().getModel().getLandscapeStorage();
		DocumentFile myDir = storage.getDir("my");
		if (myDir == null) {
			DocumentFile root = storage.getDir("YoWindow");
			// Throwing here fails the task before anything is copied and leaves the flag unset, so
			// isMoveNeeded still returns true next time.
			if (root == null) throw new IllegalStateException("Landscape storage is not available");
			myDir = root.createDirectory("my");
			if (myDir == null) throw new IllegalStateException("Can not create the \"my\" folder");
		}
		List<File> files = LandscapeFileResolver.listFiles(getOldDir(context));
		for (File file : files) {
			// A target file of the same name is reused and overwritten, not duplicated.
			DocumentFile target = myDir.findFile(file.getName());
			if (target == null) {
				target = myDir.createFile("application/octet-stream", file.getName());
				if (target == null) throw new IllegalStateException("Can not create " + file.getName());
			}
			copy(context, file, target);
			// The source is deleted only after copy returns; a failed copy throws first, so the
			// file stays in place for the next run.
			file.delete();
		}
		GeneralOptions.putBooleanOption(MOVED_OPTION, true);
	}

	private static void copy(Context context, File source, DocumentFile target) {
		try (InputStream in = new FileInputStream(source);
			 OutputStream out = context.getContentResolver().openOutputStream(target.getUri(), "wt")) {
			if (out == null) throw new IOException("No output stream for " + target.getUri());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		} catch (IOException e) {
			// Rethrown unchecked, so the failure leaves doRun and fails the task.
			throw new RuntimeException(e);
		}
	}
}
