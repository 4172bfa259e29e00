/*
 * Turns requests to create or edit a photo landscape into IntentRequest values posted on
 * navigationData, and handles results that come back through onActivityResult with the same
 * request codes. A gallery pick (3) or a camera capture (2) leads to openInSkyEraser (9). Opening
 * an existing landscape (5 or 7) ends in onLandscapeEdited, and editing the chosen landscape (8)
 * or returning from openInSkyEraser (9) ends in onLandscapeMade. Both handlers delete stale
 * thumbnails and report through the repository or actionData. photoUri and editedLandscapeId carry
 * state from a request to its result and are kept across recreation by saveState and restoreState.
 * setLandscapeSelection must be called before most methods, because selection is read without a
 * null check.
 */
package yo.host.ui.landscape.actionmode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.signal.Signal;
import rs.lib.util2.CompatUtils;
import rs.lib.util3.DebugFlags;

import yo.app.PermissionResultCallback;
import yo.host.options.GeneralOptions;
import yo.host.options.LandscapeParams;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.livedata.OneShotLiveData;
import yo.host.ui.landscape.livedata.actionmode.ErrorMessage;
import yo.host.ui.landscape.livedata.actionmode.IntentRequest;
import yo.host.ui.landscape.livedata.actionmode.PermissionDialogState;
import yo.host.ui.landscape.livedata.actionmode.event.LandscapeChangeEvent2;
import yo.host.ui.landscape.repository.LandscapeViewItemRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFileResolver;
import yo.skyeraser.log.StreamUtils;

public class CreateLandscapeController {
	private final Context context;
	private LandscapeViewItemRepository listener;
	private MutableLiveData<PermissionDialogState> dialogData;
	private MutableLiveData<IntentRequest> navigationData;
	private MutableLiveData<ErrorMessage> messageData;
	/**
	 * Dispatched with no payload after the permission callback has opened the gallery.
	 */
	public Signal events = new Signal();
	/**
	 * Set when a landscape is opened by openLandscape or onCreateLandscape, and read by
	 * onLandscapeEdited to choose which thumbnail to delete.
	 */
	private String editedLandscapeId;
	private MutableLiveData<LandscapeChangeEvent2> actionData = new OneShotLiveData<>();
	private LandscapeOrganizerParams selection;
	/**
	 * Starts from the selection's galleryAndCameraDiscovery flag and becomes false once a picked
	 * or captured photo is handed to openInSkyEraser.
	 */
	private boolean galleryDiscoveryShown;
	private Picasso picasso;
	/**
	 * Output location given to the camera in openCamera; onCameraResult reads and clears it, since
	 * the result Intent is not used for the photo.
	 */
	private Uri photoUri;

	public CreateLandscapeController(Context context) {
		this.picasso = Picasso.get();
		this.context = context;
	}

	/**
	 * Unknown request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.logDebugFormatted("CreateLandscapeController", "onActivityResult: request=%d, result=%d, %s", requestCode, resultCode, data);
		switch (requestCode) {
			case 3:
				onPhotoPicked(resultCode, data);
				break;
			case 2:
				onCameraResult(resultCode, data);
				break;
			case 5:
			case 7:
				onLandscapeEdited(resultCode, data);
				break;
			case 8:
			case 9:
				onLandscapeMade(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Missing keys leave photoUri and editedLandscapeId as they are, while galleryDiscoveryShown
	 * falls back to false.
	 */
	public void restoreState(Bundle savedState) {
		DebugLog.logDebugTagged("CreateLandscapeController", "onRestoreInstanceState");
		if (savedState.containsKey("extra_photo_file_uri")) {
			this.photoUri = savedState.getParcelable("extra_photo_file_uri");
		}
		if (savedState.containsKey("extra_edited_landscape_id")) {
			this.editedLandscapeId = savedState.getString("extra_edited_landscape_id", null);
		}
		galleryDiscoveryShown = savedState.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
	}

	/**
	 * Null fields are skipped, so restoreState keeps whatever those fields already hold.
	 */
	public void saveState(Bundle outState) {
		DebugLog.logDebugTagged("CreateLandscapeController", "onSaveInstanceState");
		if (this.photoUri != null) {
			outState.putParcelable("extra_photo_file_uri", photoUri);
		}
		if (this.editedLandscapeId != null) {
			outState.putString("extra_edited_landscape_id", editedLandscapeId);
		}
		outState.putBoolean("extra_gallery_and_camera_buttons_discovery", galleryDiscoveryShown);
	}


	public void browseForPhoto() {
		DebugLog.logDebugTagged("CreateLandscapeController", "onBrowseForPhoto");
		// The check is for READ_EXTERNAL_STORAGE, and the dialog built in createPermissionDialog
		// asks for READ_EXTERNAL_STORAGE.
		boolean granted = DebugLog.skipPermissionCheck || CompatUtils.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
		if (!granted) {
			showPermissionDialog();
		} else {
			openGallery();
		}
	}

	/**
	 * Example: with "a" chosen, clicking "a" posts request code 8 for "a", while clicking "b"
	 * posts code 7 and records "b" as editedLandscapeId.
	 */
	public void onLandscapeClick(Landscape2 landscape) {
		if (selection.getSelectedLandscapeId() != null && landscape.id.equals(selection.getSelectedLandscapeId())) {
			editSelectedLandscape();
		} else {
			openLandscape(landscape.id, 7);
		}
	}

	public void onEditClick() {
		editSelectedLandscape();
	}

	/**
	 * Throws IllegalStateException when no landscape is chosen, so callers must ensure one exists.
	 */
	private void editSelectedLandscape() {
		if (selection.getSelectedLandscapeId() == null) throw new IllegalStateException("selected landscape null");

		openLandscape(selection.getSelectedLandscapeId(), 8);
	}

	/**
	 * The id is recorded before navigation so the result handler can find its thumbnail, and it is
	 * sent as a parsed Uri.
	 */
	private void openLandscape(String subject, int requestCode) {
		this.editedLandscapeId = subject;
		IntentRequest request = new IntentRequest();
		request.requestCode = requestCode;
		request.uri = Uri.parse(subject);
		navigationData.setValue(request);
	}

	private void showPermissionDialog() {

		DebugLog.logDebugTagged("CreateLandscapeController", "showPermissionDialog");

		PermissionDialogState dialog = createPermissionDialog();
		dialogData.setValue(dialog);
	}

	/**
	 * The callback opens the gallery only when the first result equals 0, which is
	 * PackageManager.PERMISSION_GRANTED. An empty result array, as from an interrupted request,
	 * does nothing.
	 */
	public PermissionDialogState createPermissionDialog() {
		PermissionDialogState dialog = new PermissionDialogState();
		dialog.callback = new PermissionResultCallback() {
			@Override
			public void onResult(int[] grantResult) {
				if (grantResult.length == 0) return;
				if (grantResult[0] != 0) return;
				openGallery();
				events.dispatchEmpty();
			}

		};
		dialog.visible = true;
		dialog.permission = "android.permission.READ_EXTERNAL_STORAGE";
		dialog.requestCode = 124;
		dialog.message = Strings.get("A permission required to open files");
		return dialog;
	}

	private void openGallery() {
		IntentRequest request = new IntentRequest();
		request.requestCode = 3;
		navigationData.setValue(request);
	}

	private void onPhotoPicked(int resultCode, Intent data) {
		if (selection.galleryAndCameraDiscovery) {
			SystemContext.getInstance().firebaseAnalytics.logEvent("lo_discovery_photo_selected", new Bundle());
		}
		// Analytics are logged even when the pick was cancelled.
		if (resultCode != Activity.RESULT_OK) return;

		// A cancelled or empty pick ends here; a picked photo is opened with both removeSource and
		// fromCamera false.
		if (data == null) {
			return;
		}
		Uri uri = data.getData();
		openInSkyEraser(uri, false, false);
		galleryDiscoveryShown = false;
	}

	/**
	 * Acts only on RESULT_OK with a data Uri and extra_has_changes true; otherwise the author
	 * category is not reloaded.
	 */
	private void onLandscapeEdited(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;

		if (data == null || data.getData() == null) return;
		String changedLandscapeId = data.getData().toString();
		boolean hasChanges = data.getBooleanExtra("extra_has_changes", false);
		if (!hasChanges) {
			return;
		}

		if (editedLandscapeId != null) {
			// The thumbnail deleted always belongs to editedLandscapeId; when the returned id
			// matches, the two strings are equal.
			String landscapeId = changedLandscapeId.equals(editedLandscapeId) ? changedLandscapeId : editedLandscapeId;
			deleteLandscapeFile(landscapeId);
		}
		listener.reloadCategory("author");
	}

	/**
	 * With RESULT_OK, data must be non-null, since its extras are read without a check. Progress
	 * is recorded only when param_landscape_updated is true.
	 */
	private void onLandscapeMade(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;

		boolean ok = data.getBooleanExtra("param_landscape_updated", false);
		if (!ok) return;
		GeneralOptions.markPhotoLandscapeMade();
		SystemContext.getInstance().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");
		applyLandscapeParams(data);

		Uri sourceUri = data.getData();
		String uriText = sourceUri.toString();
		LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(uriText);
		String currentLandscapeId = selection.getSelectedLandscapeId();
		// idsMatchOrNull is true when the ids are equal or either one is null. The
		// file is deleted when the info is known, or when the info is unknown and both ids are set
		// and differ.
		// In that second case the current selection's id is used as the file name.
		boolean idsMatchOrNull = currentLandscapeId == null || uriText == null || currentLandscapeId.equals(uriText);
		// Example: info known for "b" deletes the thumbnail of "b" and posts an event for "b".
		// Info unknown with current "a" and returned "b" deletes the thumbnail of "a" and still
		// posts "b". Info unknown with equal ids or a null current id deletes nothing and takes
		// the else branch.
		if (landscapeInfo == null && !idsMatchOrNull || landscapeInfo != null) {
			String fileName = uriText;
			boolean useEditedLandscapeId = landscapeInfo == null;
			if (useEditedLandscapeId) {
				fileName = currentLandscapeId;
			}
			deleteLandscapeFile(fileName);
			LandscapeChangeEvent2 e = new LandscapeChangeEvent2();
			e.landscapeId = uriText;
			e.data = null;

			actionData.setValue(e);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("editedLandscapeId=");
			sb.append(uriText);
			// The current id is added only for request code 8, the path that edits the chosen
			// landscape.
			if (requestCode == 8) {
				sb.append("\n");
				sb.append("currentLandscapeId=");
				sb.append(currentLandscapeId);
			}
			String message = sb.toString();
			// Debug builds throw; other builds only report through analyticsAssert2 and continue.
			if (DebugFlags.isDebug) {
				throw new RuntimeException("landscapeInfo null: " + message);
			}
			DebugLog.analyticsAssert2("landscapeInfo null", message);
		}
	}

	/**
	 * Resolves the thumbnail from the LandscapeInfo registered under this id, deletes it whatever
	 * the result, and drops Picasso's cached copy.
	 */
	private void deleteLandscapeFile(String subject) {
		LandscapeFileResolver resolver = new LandscapeFileResolver(context);
		File file = resolver.thumbnailFile(LandscapeInfoCollection.geti().get(subject));
		file.delete();
		picasso.invalidate(file);
	}

	/**
	 * Returns early when the Intent has no extras or no "extra_params" bundle.
	 */
	private void applyLandscapeParams(Intent data) {
		if (data.getExtras() == null) {
			return;
		}
		if (!data.hasExtra("extra_params")) {
			return;
		}
		Bundle params = data.getBundleExtra("extra_params");
		LandscapeParams landscapeParams = new LandscapeParams();
		landscapeParams.readBundle(params);
	}

	public void openCamera() {
		DebugLog.logDebugTagged("CreateLandscapeController", "onOpenCamera");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			File file = createPhotoFile();
			if (file == null) {
				messageData.setValue(new ErrorMessage(Strings.get("Error"), 0));
				return;
			}
			photoUri = FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
		} else {
			File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			photoUri = Uri.fromFile(new File(storage, createCameraFileName() + ".jpg"));
		}
		if (photoUri == null) {
			messageData.setValue(new ErrorMessage(Strings.get("Error"), 0));
			return;
		}
		IntentRequest request = new IntentRequest();
		request.requestCode = 2;
		request.uri = photoUri;
		navigationData.setValue(request);
	}

	private File createPhotoFile()  {
		return StreamUtils.createTempFile(context,createCameraFileName(), ".jpg");
	}

	/**
	 * Uses the local time to the second in the pattern yyyyMMdd_HHmmss after the prefix; callers
	 * add ".jpg".
	 */
	private String createCameraFileName() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return  "camera_landscape_" + timeStamp;
	}

	private void onCameraResult(int resultCode, Intent data) {
		if (selection.galleryAndCameraDiscovery) {
			SystemContext.getInstance().firebaseAnalytics.logEvent("lo_discovery_camera_result", new Bundle());
		}
		// A cancelled capture leaves photoUri set; a successful one opens the photo with
		// removeSource and fromCamera true, then clears photoUri.
		if (resultCode != Activity.RESULT_OK || photoUri == null) return;

		openInSkyEraser(photoUri, true, true);
		photoUri = null;
		galleryDiscoveryShown = false;
	}

	/**
	 * Posts request code 9, whose result goes to onLandscapeMade. extra_params is added only when
	 * LandscapeParams.toBundle returns a bundle.
	 */
	public void openInSkyEraser(Uri uri, boolean removeSource, boolean fromCamera) {
		if (selection.galleryAndCameraDiscovery) {
			SystemContext.getInstance().firebaseAnalytics.logEvent("lo_discovery_open_photo_in_se", new Bundle());
		}
		Bundle bundle = new Bundle();
		LandscapeParams landscapeParams = new LandscapeParams();
		Bundle tmpParamsBundle = landscapeParams.toBundle();
		if (tmpParamsBundle != null) {
			bundle.putBundle("extra_params", tmpParamsBundle);
		}
		bundle.putBoolean("param_remove_source", removeSource);
		bundle.putBoolean("discovery", removeSource);
		bundle.putBoolean("extra_is_camera_photo", fromCamera);
		IntentRequest request = new IntentRequest();
		request.requestCode = 9;
		request.extras = bundle;
		request.uri = uri;
		navigationData.setValue(request);
	}

	/**
	 * Posts request code 5, whose result goes to onLandscapeEdited, after recording the item's id.
	 */
	public void onCreateLandscape(Landscape2 item) {
		editedLandscapeId = item.id;
		IntentRequest request = new IntentRequest();
		request.requestCode = 5;
		request.uri = Uri.parse(item.id);
		navigationData.setValue(request);
	}

	public void setListener(LandscapeViewItemRepository listener) {
		this.listener = listener;
	}

	public void setDialogData(MutableLiveData<PermissionDialogState> dialogData) {
		this.dialogData = dialogData;
	}

	public void setNavigationData(MutableLiveData<IntentRequest> navigationData) {
		this.navigationData = navigationData;
	}

	public void setMessageData(MutableLiveData<ErrorMessage> messageData) {
		this.messageData = messageData;
	}

	public LiveData<LandscapeChangeEvent2> getActionData() {
		return actionData;
	}

	/**
	 * This also resets galleryDiscoveryShown, so calling restoreState afterwards is what keeps a
	 * saved value.
	 */
	public void setLandscapeSelection(LandscapeOrganizerParams landscapeSelection) {
		this.selection = landscapeSelection;
		galleryDiscoveryShown = selection.galleryAndCameraDiscovery;
	}

	public boolean isGalleryDiscoveryShown() {
		return galleryDiscoveryShown;
	}
}
