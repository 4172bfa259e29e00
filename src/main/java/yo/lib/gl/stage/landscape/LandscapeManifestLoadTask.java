package yo.lib.gl.stage.landscape;

import android.net.Uri;

import rs.lib.SystemContext;
import rs.lib.json.JsonDownloadTask;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.ProxyTask;
import rs.lib.util.FileUtils;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

/**
 * Makes sure that the LandscapeInfo of an id is in the LandscapeInfoCollection with its manifest:
 * a remote landscape's manifest is downloaded from the landscape server, a landscape file or
 * folder is read from the disk. On the main thread.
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
			myInfo = info;
			return;
		}
		if (LandscapeInfo.isRemote(myLandscapeId)) {
			String url = LandscapeServer.resolvePhotoFileUrl(PhotoLandscape.parseShortId(myLandscapeId), LandscapeInfo.MANIFEST_FILE_NAME);
			// downloads run on the main thread
			myDownloadTask = new ProxyTask(SystemContext.getInstance().taskRunner, () -> new JsonDownloadTask(url));
			add(myDownloadTask);
			return;
		}
		Uri uri;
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
		if (isCancelled() || getError() != null || myInfo != null) return;
		LandscapeManifest manifest;
		if (myDownloadTask != null) {
			manifest = new LandscapeManifest();
			manifest.readJson(((JsonDownloadTask) myDownloadTask.getTarget()).getJson());
		}
		else {
			manifest = myDiskLoadTask.getResult();
		}
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		LandscapeInfo info = collection.get(myLandscapeId);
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
