/*
 * Tracks which landscapes are selected in a multi-select action mode and turns delete, share, edit
 * and properties actions into values posted on LiveData objects that the setters supply. Each
 * selection change updates a Landscape2's selected flag and keeps selectedItems in step with it.
 * It also posts a LandscapeSelectionEvent with the category id and row index, so a list can redraw
 * that row. ActionModeState carries the menu flags and whether the mode is running. Deletion runs
 * as a ResultTask: doRun deletes files, and doFinish updates the category lists, posts events and
 * closes the mode. Every setter must be called before any action method, because those fields
 * start as null.
 */
package yo.host.ui.landscape.actionmode;

import androidx.documentfile.provider.DocumentFile;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.collect.ListUtils;
import rs.lib.l.task.AsyncTask2;
import rs.lib.task.ResultTask;
import rs.lib.util.Utils;

import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.livedata.OneShotLiveData;
import yo.host.ui.landscape.livedata.actionmode.ActionModeState;
import yo.host.ui.landscape.livedata.actionmode.BindingChoiceState;
import yo.host.ui.landscape.livedata.actionmode.IntentRequest;
import yo.host.ui.landscape.livedata.actionmode.ProgressState;
import yo.host.ui.landscape.livedata.actionmode.event.ActionModeItemEvent;
import yo.host.ui.landscape.livedata.actionmode.event.LandscapeSelectionEvent;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public class ActionModeController {
	/**
	 * Taken from the SystemContext singleton when the object is built; DocumentFile deletion and
	 * FileProvider URIs use it.
	 */
	private Context context = SystemContext.getInstance().getContext();
	private MutableLiveData<ActionModeState> actionModeStateData;
	private MutableLiveData<BindingChoiceState> dialogData;
	private MutableLiveData<ProgressState> progressData;
	private MutableLiveData<IntentRequest> shareData;
	private MutableLiveData<LandscapeSelectionEvent> selectionEvents;
	/**
	 * Maps each categoryId to its LandscapeCategory, whose items list gives a row index for events
	 * and loses deleted items; every selected item's categoryId needs an entry here.
	 */
	private Map<String, LandscapeCategory> landscapeControllers;
	private Picasso picasso = Picasso.get();
	/**
	 * Kept in selection order; the first element decides the menu state and is the one shared,
	 * edited or opened by shareLandscape, editLandscape and openProperties.
	 */
	private List<Landscape2> selectedItems = new ArrayList<>();
	/**
	 * Non-null only while a delete is running; confirmDelete asserts it is null before starting
	 * another.
	 */
	private ResultTask<List<Landscape2>> deleteTask;
	private CreateLandscapeController createController;
	private MutableLiveData<ActionModeItemEvent> itemEvents = new OneShotLiveData<>();
	private LandscapeOrganizerParams landscapeSelection;

	/**
	 * Old selections are deselected without posting any events for them, then only the given
	 * landscape is selected and the mode is started with a fresh state.
	 */
	public void startSelection(int index, Landscape2 landscape) {
		for (Landscape2 item : selectedItems) {
			item.selected = false;
		}
		selectedItems.clear();
		landscape.selected = true;
		selectedItems.add(landscape);
		ActionModeState state = new ActionModeState(true);
		updateMenuState(state);
		actionModeStateData.setValue(state);

		LandscapeSelectionEvent event = new LandscapeSelectionEvent();
		event.categoryId = landscape.categoryId;
		event.index = index;
		event.updated = true;
		selectionEvents.setValue(event);
	}

	/**
	 * Example: one item from "author" gives pinned, editable and selected true; one item from
	 * another category gives selected true and the other two false; two or more items give all
	 * three false.
	 */
	private void updateMenuState(ActionModeState state) {
		boolean isAuthor = !selectedItems.isEmpty() && "author".equals(selectedItems.get(0).categoryId);
		boolean isRecent = !selectedItems.isEmpty() && "recent".equals(selectedItems.get(0).categoryId);
		if (selectedItems.size() == 1) {
			state.pinned = true;
			state.editable = true;
			state.selected = true;
		} else {
			state.editable = false;
			state.pinned = false;
			state.selected = false;
		}

		// only the user's own landscapes can be edited
		if (!isAuthor) {
			state.editable = false;
			state.pinned = false;
		}
	}

	/**
	 * Landscapes with selectable false are ignored, so no event is posted for them.
	 */
	public void toggleSelection(int index, Landscape2 landscape) {
		if (!landscape.selectable) {
			return;
		}
		landscape.selected = !landscape.selected;

		if (landscape.selected) {
			selectedItems.add(landscape);
		} else {
			selectedItems.remove(landscape);
		}
		if (!selectedItems.isEmpty()) {
			// Reuses the state already held, so startSelection must have set a value first;
			// getValue would otherwise be null here.
			ActionModeState state = actionModeStateData.getValue();
			updateMenuState(state);
			actionModeStateData.setValue(state);
		}

		LandscapeSelectionEvent event = new LandscapeSelectionEvent();
		event.categoryId = landscape.categoryId;
		event.index = index;
		event.updated = true;
		selectionEvents.setValue(event);

		// Closing comes after the selection event, so the row is redrawn before the mode ends.
		if (selectedItems.isEmpty()) {
			actionModeStateData.setValue(new ActionModeState(false));
		}
	}

	/**
	 * Only posts the confirmation dialog and deletes nothing. Example: two items give "Delete
	 * landscapes?", and one item titled X gives Delete landscape "X"?. At least one item must be
	 * selected, or get(0) throws.
	 */
	public void requestDelete() {
		DebugLog.logDebugTagged("ActionModeController", "onDeleteItemClick");
		String title;
		if (selectedItems.size() > 1) {
			title = Strings.get("Delete landscapes?");
		} else {
			Landscape2 item = selectedItems.get(0);
			String name = item.title;
			title = Strings.format("Delete landscape \"{0}\"?", name);
		}
		BindingChoiceState state = new BindingChoiceState(true);
		state.message = title;
		dialogData.setValue(state);
	}

	public void confirmDelete() {
		DebugLog.logDebugTagged("ActionModeController", "onDeleteConfirmed");
		// Shown before the task starts; removeLandscapes hides it again when the task finishes.
		progressData.setValue(ProgressState.VISIBLE);

		Utils.assertTrue(deleteTask == null, "myDeleteTask NOT null!");
		deleteTask = new ResultTask<List<Landscape2>>() {
			private List<Landscape2> deleted;
			private List<Landscape2> failed;

			@Override
			protected void doRun() {
				DebugLog.logDebugFormatted("ActionModeController", "doRun: delete %d items", selectedItems.size());
				List<Landscape2> deleted = new ArrayList<Landscape2>(selectedItems.size());
				List<Landscape2> failed = new ArrayList<Landscape2>();
				deleteFiles(deleted, failed);
				// The lists are stored on the task so that doFinish, which runs later, can read
				// them.
				this.deleted = deleted;
				this.failed = failed;
			}



			@Override
			protected void doFinish(AsyncTask2 task) {
				removeLandscapes(failed, deleted);
				// Cleared so that the assertion in confirmDelete passes on the next delete.
				deleteTask = null;
			}
		};
		deleteTask.start();
	}

	/**
	 * Failed items are deselected and redrawn in place. Deleted items are also removed from their
	 * category list. If a deleted item was the landscape chosen in landscapeSelection, its
	 * category's selectionActive is cleared and an ActionModeItemEvent is posted with removed set.
	 */
	private void removeLandscapes(List<Landscape2> failed, List<Landscape2> deleted) {
		progressData.setValue(ProgressState.HIDDEN);
		for (int i = 0; i < failed.size(); i++) {
			Landscape2 item = failed.get(i);
			item.selected = false;
			LandscapeCategory c = landscapeControllers.get(item.categoryId);
			LandscapeSelectionEvent event = new LandscapeSelectionEvent();
			event.categoryId = item.categoryId;
			event.index = c.items.indexOf(item);
			event.updated = true;
			selectionEvents.setValue(event);
		}
		for (int i = 0; i < deleted.size(); i++) {
			Landscape2 item = deleted.get(i);
			LandscapeCategory c = landscapeControllers.get(item.categoryId);
			item.selected = false;

			LandscapeSelectionEvent event = new LandscapeSelectionEvent();
			event.categoryId = item.categoryId;
			// The index must be read before the item is removed on the next lines, because indexOf
			// would return -1 afterwards.
			event.index = c.items.indexOf(item);
			event.removed = true;
			c.items.remove(item);
			selectionEvents.setValue(event);

			boolean deleteSelected = item.id.equals(landscapeSelection.getSelectedLandscapeId());
			if (deleteSelected) {
				c.selectionActive = false;
				ActionModeItemEvent itemEvent = new ActionModeItemEvent(c.key);
				itemEvent.removed = true;
				itemEvents.setValue(itemEvent);
			}
		}
		exitActionMode();
	}

	private void deleteFiles(List<Landscape2> deleted, List<Landscape2> failed) {

		for (Landscape2 item : selectedItems) {
			LandscapeInfo info = item.info;
			String path = info.getLocalPath();
			if (path != null) {
				if (!new File(path).delete()) {
					failed.add(item);
				} else {
					deleted.add(item);
					File fl = new File(item.thumbnailUrl.replace("file://", ""));
					fl.delete();
					picasso.invalidate(fl);
				}
			} else if (info.isContentUri()) {
				Uri fileUri = info.getUri();
				if (!DocumentFile.fromSingleUri(context, fileUri).delete()) {
					failed.add(item);
				} else {
					deleted.add(item);
					File fl = new File(item.thumbnailUrl.replace("file://", ""));
					fl.delete();
					picasso.invalidate(fl);
				}
			} else {
				failed.add(item);
			}
		}
	}

	private void exitActionMode() {
		DebugLog.logDebugTagged("ActionModeController", "exitActionMode");
		actionModeStateData.setValue(new ActionModeState(false));
	}

	/**
	 * Shares only the first selected item and shows progress, which onActivityResult hides.
	 * Request code 6 is one that onTaskChanged treats as keeping the mode open.
	 */
	public void shareLandscape() {
		DebugLog.logDebugTagged("ActionModeController", "onShareItemClick");
		progressData.setValue(new ProgressState(true));
		LandscapeInfo info = selectedItems.get(0).info;
		IntentRequest request = new IntentRequest();
		request.requestCode = 6;
		Bundle extras = new Bundle();
		ArrayList<Uri> uris = new ArrayList<>();
		if (info.getLocalPath() != null) {
			ArrayList<File> files = new ArrayList<>();
			File localFile = new File(info.getLocalPath());
			files.add(localFile);
			for (File file : files) {
				Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file) : FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
				uris.add(uri);
			}
		} else if (info.isContentUri()) {
			uris.add(info.getUri());
		}
		// ACTION_SEND takes one stream, the selected landscape
		if (!uris.isEmpty()) extras.putParcelable(Intent.EXTRA_STREAM, uris.get(0));
		request.extras = extras;
		shareData.setValue(request);
	}

	/**
	 * createController decides whether this opens the edit flow for the chosen landscape or opens
	 * the landscape with request code 7.
	 */
	public void editLandscape() {
		DebugLog.logDebugTagged("ActionModeController", "onEditItemClick");
		Landscape2 landscape = selectedItems.get(0);
		createController.onLandscapeClick(landscape);
		exitActionMode();
	}

	public void openProperties() {
		DebugLog.logDebugTagged("ActionModeController", "onOpenItemPropsClick");
		Landscape2 landscape = selectedItems.get(0);
		// onCreateLandscape posts request code 5 for this item's id.
		createController.onCreateLandscape(landscape);
		exitActionMode();
	}



	public void setDialogData(MutableLiveData<BindingChoiceState> dialogData) {
		this.dialogData = dialogData;
	}

	public void setActionModeStateData(MutableLiveData<ActionModeState> actionModeStateData) {
		this.actionModeStateData = actionModeStateData;
	}

	public void setSelectionEvents(MutableLiveData<LandscapeSelectionEvent> selectionEvents) {
		this.selectionEvents = selectionEvents;
	}

	public void setProgressData(MutableLiveData<ProgressState> progressData) {
		this.progressData = progressData;
	}

	public void setShareData(MutableLiveData<IntentRequest> shareData) {
		this.shareData = shareData;
	}

	public void setLandscapeControllers(Map<String, LandscapeCategory> landscapeControllers) {
		this.landscapeControllers = landscapeControllers;
	}

	/**
	 * Posts an update event for each selected item at its current index before the list is
	 * emptied, then closes the mode.
	 */
	public void clearSelection() {
		ListUtils.forEach(selectedItems, new ListUtils.IndexedBody<Landscape2>() {
			@Override
			public void run() {
				item.selected = false;
				LandscapeCategory c = landscapeControllers.get(item.categoryId);

				LandscapeSelectionEvent event = new LandscapeSelectionEvent();
				event.categoryId = item.categoryId;
				event.index = c.items.indexOf(item);
				event.updated = true;
				selectionEvents.setValue(event);
			}
		});
		selectedItems.clear();
		actionModeStateData.setValue(new ActionModeState(false));
	}

	public void setCreateController(CreateLandscapeController createController) {
		this.createController = createController;
	}

	/**
	 * Ignores both arguments; any result hides progress and closes the mode.
	 */
	public void onActivityResult(int requestCode, Intent data) {
		progressData.setValue(new ProgressState(false));
		actionModeStateData.setValue(new ActionModeState(false));
	}

	public LiveData<ActionModeItemEvent> getItemEvents() {
		return itemEvents;
	}

	public void setLandscapeSelection(LandscapeOrganizerParams landscapeSelection) {
		this.landscapeSelection = landscapeSelection;
	}

	/**
	 * Does nothing unless a mode is running. Codes 5, 6 and 7 are the ones posted by
	 * onCreateLandscape, shareLandscape and the openLandscape path of onLandscapeClick.
	 */
	public void onTaskChanged(IntentRequest shareRequest) {
		if (actionModeStateData.getValue() == null || !actionModeStateData.getValue().started) {
			return;
		}
		// requests started from the action mode itself keep it open
		switch (shareRequest.requestCode) {
			case 5:
			case 6:
			case 7:
				break;
			default:
				exitActionMode();
				break;
		}

	}

	/**
	 * Acts only while a delete is running: it dispatches the task's finish signal with no
	 * arguments and then clears deleteTask.
	 */
	public void cancelDelete() {
		if (deleteTask != null) {
			deleteTask.onFinishSignal.dispatchEmpty();
			deleteTask = null;
		}
	}
}
