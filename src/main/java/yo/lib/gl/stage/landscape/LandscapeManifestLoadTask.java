/*
 * Picks a source from the form of the id: the collection, a download followed by a disk read, or a
 * disk read alone. The disk result is stored in doFinish(). A known info with a manifest adds no
 * children, and doFinish() then keeps that info. Otherwise the manifest is set on the collection's
 * info, which is created and put there when it is missing.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;

import rs.lib.SystemContext;
import rs.lib.filecache.FileTask;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.ProxyTask;
import rs.lib.util.FileUtils;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

/**
 * Makes sure that the LandscapeInfo of an id is in the LandscapeInfoCollection with its manifest:
 * a remote landscape's manifest is downloaded from the landscape server into the landscape's
 * folder, as the server gives it, and read from there; a landscape file or folder is read from the
 * disk. On the main thread.
 */
public class LandscapeManifestLoadTask extends CompositeTask {
	private final String myLandscapeId;
	private ProxyTask myDownloadTask;
	private LandscapeManifestDiskLoadTask myDiskLoadTask;
	private LandscapeInfo myInfo;

	public LandscapeManifestLoadTask(String landscapeId) {
		myLandscapeId = landscapeId;
		setName("LandscapeManifestLoadTask, id=" + landscapeId);
	}

	@Override
	protected void doInit() {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(myLandscapeId);
		if (info != null && info.hasManifest()) {
			// With myInfo set, doFinish() leaves the collection untouched.
			myInfo = info;
			return;
		}
		if (LandscapeInfo.isRemote(myLandscapeId)) {
			// The server URL and the local folder both come from the short id, so the disk read
			// finds the file that was just downloaded.
			String shortId = PhotoLandscape.parseShortId(myLandscapeId);
			String url = LandscapeServer.resolvePhotoFileUrl(shortId, LandscapeInfo.MANIFEST_FILE_NAME);
			File dir = LandscapeServer.resolveFile(LandscapeServer.LOCAL_LANDSCAPE_ROOT_PATH + "/" + shortId);
			// downloads run on the main thread
			myDownloadTask = new ProxyTask(SystemContext.getInstance().taskRunner, () -> new FileTask(url, dir));
			myDownloadTask.onFinishCallback = e -> {
				// After a failed download, no disk read is added.
				if (!myDownloadTask.isSuccess()) return;
				myDiskLoadTask = new LandscapeManifestDiskLoadTask(Uri.fromFile(dir));
				add(myDiskLoadTask);
			};
			add(myDownloadTask);
			return;
		}
		Uri uri;
		// Content URIs and local ids are parsed as they are; an absolute path such as "/sdcard/v"
		// gets FILE_SCHEME_PREFIX put in front of it. Any other form throws, because there is no
		// source to read from.
		if (FileUtils.isContentUri(myLandscapeId) || LandscapeInfo.isLocal(myLandscapeId)) {
			uri = Uri.parse(myLandscapeId);
		}
		else if (myLandscapeId.startsWith("/")) {
			uri = Uri.parse(LandscapeInfo.FILE_SCHEME_PREFIX + myLandscapeId);
		}
		else {
			throw new IllegalArgumentException("unexpected landscape id, id=" + myLandscapeId);
		}
		myDiskLoadTask = new LandscapeManifestDiskLoadTask(uri);
		add(myDiskLoadTask);
	}

	@Override
	protected void doFinish(AsyncTask2 e) {
		super.doFinish(e);
		// Stores nothing after a cancel or an error, or when the info was already found in
		// doInit().
		if (isCancelled() || getError() != null || myInfo != null) return;
		LandscapeManifest manifest = myDiskLoadTask.getResult();
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		LandscapeInfo info = collection.get(myLandscapeId);
		// The info is created and put into the collection before the manifest is set on it.
		if (info == null) {
			info = new LandscapeInfo(myLandscapeId, SystemContext.getInstance().taskRunner);
			collection.put(info);
		}
		info.setManifest(manifest);
		myInfo = info;
	}

	public LandscapeInfo getInfo() {
		return myInfo;
	}
}
