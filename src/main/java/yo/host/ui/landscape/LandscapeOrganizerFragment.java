/*
 * Shows the user's landscape categories as a vertical list, where each category row holds a
 * horizontal list of thumbnails, and turns taps into calls on LandscapeOrganizerViewModel.
 * createContentView builds the views and subscribes to about a dozen view-model LiveData streams.
 * Each stream is routed through a small on... handler to code that refreshes adapters, runs the
 * action mode, shows dialogs or progress, scrolls, or launches activities and permission requests.
 * Category rows record their inner lists in two maps as they bind, and later updates find the
 * right inner adapter through those maps. The viewModel and thumbnailLoader fields are set up with
 * the view and torn down in onDestroyView and onViewDestroyed, so every adapter and callback
 * depends on the view existing.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.util2.DrawableUtils;
import rs.lib.android.util.IntentUtils;
import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.calendar.Strings;
import rs.lib.collect.ListUtils;
import rs.lib.util3.CrashReporter;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.PhotoSize;
import rs.lib.util.CharUtils;
import rs.lib.util.DisplayUtils;
import rs.lib.util.Utils;

import yo.app.ActivityResultController;
import yo.app.PermissionHelper;
import yo.app.PermissionResultCallback;
import yo.app.R;
import yo.host.StoragePermissionWizard;
import yo.host.ui.StoreHelper;
import yo.host.ui.landscape.livedata.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.livedata.actionmode.ActionModeState;
import yo.host.ui.landscape.livedata.actionmode.BindingChoiceState;
import yo.host.ui.landscape.livedata.actionmode.ErrorMessage;
import yo.host.ui.landscape.livedata.actionmode.IntentRequest;
import yo.host.ui.landscape.livedata.actionmode.ScrollTarget;
import yo.host.ui.landscape.livedata.actionmode.LoadingState;
import yo.host.ui.landscape.livedata.actionmode.PermissionDialogState;
import yo.host.ui.landscape.livedata.actionmode.ProgressState;
import yo.host.ui.landscape.livedata.actionmode.event.ActionModeItemEvent;
import yo.host.ui.landscape.livedata.actionmode.state.BindingPropertyState;
import yo.host.ui.landscape.livedata.actionmode.event.LandscapeSelectionEvent;
import yo.host.ui.landscape.thumbnail.ThumbnailLoader;
import yo.host.ui.landscape.thumbnail.ThumbnailSizer;
import yo.lib.android.BaseFragment;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.fragment.HighlightTarget;
import yo.skyeraser.ui.view.ProgressView;

public class LandscapeOrganizerFragment extends BaseFragment {
	/**
	 * Dispatched with this fragment once its view is created.
	 */
	public final rs.lib.signal.Signal<LandscapeOrganizerFragment> onCreated = new rs.lib.signal.Signal<>();
	/**
	 * Set in createContentView and set to null in onViewDestroyed. Every observer, adapter and
	 * view holder reaches the view model through this one field.
	 */
	private LandscapeOrganizerViewModel viewModel;
	private RecyclerView categoryList;
	private LinearLayoutManager layoutManager;
	private View contentSection;
	private ProgressView progressView;
	/**
	 * Created for each view in createContentView; onDestroyView cancels its loads, disposes it and
	 * sets it to null.
	 */
	private ThumbnailLoader thumbnailLoader;
	private View topSection;
	private CategoriesAdapter categoriesAdapter;
	/**
	 * Shared by the inner list of every category row (see CategoryViewHolder), so a landscape item
	 * view built for one row can be reused by another.
	 */
	private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

	/**
	 * Tinted key icon, loaded once in createContentView and set on every photo item that is still
	 * locked.
	 */
	private Drawable lockDrawable;
	/**
	 * Becomes true once a scroll to the view model's target item has been done or found
	 * unnecessary. CategoryViewHolder.bind checks it so the first-bind item scroll runs only once;
	 * nothing here sets it back to false.
	 */
	private boolean scrolledToItem;
	/**
	 * Comes from ThumbnailSizer.getColumnCount but is used as a pixel length: the square
	 * thumbnail's width and height, the stub item width, and the base for the scroll offsets.
	 */
	private int thumbnailSize;
	private PermissionHelper permissions;
	private ActionMode actionMode;
	/**
	 * Maps a category key to the inner RecyclerView last bound for it. CategoryViewHolder.bind
	 * fills it; onThumbReady, onItemStateChanged and applyCategoryState read it to notify one
	 * inner adapter.
	 */
	private Map<String, RecyclerView> listsByCategory = new HashMap<>();
	/**
	 * Maps an outer adapter position to an inner list. It is written only when a holder creates
	 * its first inner adapter, so a recycled holder keeps the position from its first bind;
	 * scrollToItem reads it.
	 */
	private SparseArray<RecyclerView> listsByPosition = new SparseArray<>();
	/**
	 * Views disabled on click that the next onResume enables again and drops from the list;
	 * onDestroyView clears it.
	 */
	private List<View> pendingEnabledViews = new ArrayList<>();
	private Button skyEraserButton;
	/**
	 * Holds the storage wizard started by startRestore; each restore request replaces it.
	 */
	private StoragePermissionWizard restorer;
	/**
	 * The unlock dialog on screen, or null. updateUnlockDialog dismisses it, and its dismiss
	 * listener sets the field back to null.
	 */
	private AlertDialog dialog;
	/**
	 * Result controller for the restore wizard (request code 14). onActivityResult offers every
	 * activity result to it before the view model.
	 */
	private ActivityResultController resultHandler;

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	public LandscapeOrganizerFragment() {
		setLogTag("LandscapeOrganizerFragment");
	}

	/**
	 * The order matters: views and helpers are built first, then the view model is fetched and
	 * observed, then onCreate and reloadItems start the data flow, and onCreated fires last.
	 */
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		// The toolbar becomes the activity's support action bar; onDestroyView sets it back to
		// null so the activity does not keep this view's toolbar.
		activity.setSupportActionBar(toolbar);
		// BackClickListener holds the activity only weakly.
		toolbar.setNavigationOnClickListener(new BackClickListener(getActivity()));

		// Only the phone layout shows the up arrow on the toolbar.
		if (DeviceConfig.phoneLayout) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		setActivityTitle(Strings.get("Landscapes"));
		permissions = new PermissionHelper(this);
		// Code 123 takes its follow-up from createPermissionAction and code 124 from the create
		// controller. Both codes handle results the same way.
		permissions.registerCallback(123, new PermissionResultCallback() {
			@Override
			public void onResult(int[] grantResults) {
				// An empty result array, which Android delivers when the request is interrupted,
				// is ignored. Only the first entry is read because showPermissionDialog always
				// asks for a single permission.
				if (grantResults.length == 0) {
					return;
				}
				// The dialog state is fetched again from the view model when the result arrives. A
				// grant passes the results to its callback; a denial opens the retry dialog, which
				// asks again with the same state.
				PermissionDialogState state = viewModel.createPermissionAction();
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					state.callback.onResult(grantResults);
					return;
				}
				showRetryDialog(state);
			}
		});
		permissions.registerCallback(124, new PermissionResultCallback() {
			@Override
			public void onResult(int[] grantResults) {
				if (grantResults.length == 0) {
					return;
				}
				PermissionDialogState state = viewModel.getCreateController().createPermissionDialog();
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					state.callback.onResult(grantResults);
					return;
				}
				showRetryDialog(state);
			}
		});

		contentSection = view.findViewById(R.id.content_section);
		progressView = view.findViewById(R.id.progress_view);
		topSection = view.findViewById(R.id.top_section);

		// thumbnailSize must be set before the loader and any adapter use it.
		thumbnailSize = ThumbnailSizer.getColumnCount(getActivity());

		thumbnailLoader = new ThumbnailLoader(getActivity());
		// Thumbnails are requested as squares with thumbnailSize on each side.
		thumbnailLoader.setSize(new PhotoSize(thumbnailSize, thumbnailSize));
		// A general update marks every category as seen. A single ready thumbnail refreshes only
		// its item, through onThumbReady.
		thumbnailLoader.updates.add((EventListener<Event>) event -> onThumbnailsUpdated(event));
		thumbnailLoader.thumbReady.add(event -> {
			onThumbReady(event);
		});

		categoryList = view.findViewById(R.id.categories_list);
		// Only the last adapter position gets a 92dp bottom offset, and every other row gets zero.
		// The count includes the loading or error row: with 4 categories and a loading row the
		// count is 5, so position 4 (the loading row) gets the margin.
		final int bottomMargin = LayoutDirectionUtils.dpToPx(getActivity(), 92);
		categoryList.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
					outRect.bottom = bottomMargin;
				} else {
					outRect.bottom = 0;
				}
			}
		});

		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		categoryList.setLayoutManager(layoutManager);
		categoryList.setNestedScrollingEnabled(true);
		// On a new touch-down while a fling is still settling, the scroll is stopped so the touch
		// acts on stopped content. Returning false means the listener never takes over the touch
		// stream.
		categoryList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
					DebugLog.logSevereFormatted("LandscapeOrganizerFragment", "stopScroll", new Object[0]);
					rv.stopScroll();
				}
				return false;
			}

			@Override
			public void onTouchEvent(RecyclerView rv, MotionEvent e) {
			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			}
		});

		// The adapter starts empty; resetCategories fills it once the loaded stream emits.
		categoriesAdapter = new CategoriesAdapter(Collections.emptyList());
		categoryList.setAdapter(categoriesAdapter);

		// scrollState stores the last state so repeated callbacks with the same state are ignored.
		// Only a new change into dragging calls onFragmentStart; inner lists call onFragmentStop
		// when they start dragging.
		categoryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			private int scrollState;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				if (scrollState == newState) {
					return;
				}

				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					viewModel.onFragmentStart();
				}

				scrollState = newState;
			}
		});
		// A zero change duration makes notifyItemChanged rebind a category row at once, without
		// the change animation.
		categoryList.getItemAnimator().setChangeDuration(0);

		// The view model is scoped to this fragment, and every observer uses the fragment as its
		// lifecycle owner.
		viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel.class);
		viewModel.getProgressState().observe(this, state -> onProgressChanged(state));
		viewModel.getPropertyState().observe(this, state -> onPropertyChanged(state));
		viewModel.getLoaded().observe(this, state -> onCategoriesReset(state));
		viewModel.getScreenState().observe(this, state -> onActionModeChanged(state));
		viewModel.getSelectLandscape().observe(this, state -> onSelectionChanged(state));
		viewModel.getRestoreState().observe(this, state -> onCategoryChanged(state));
		viewModel.getPermissionRequest().observe(this, state -> onPermissionDialogChanged(state));
		viewModel.getIntentRequest().observe(this, state -> onIntentRequest(state));
		viewModel.getToastState().observe(this, state -> onErrorMessage(state));
		viewModel.getScrollPosition().observe(this, position -> postCategoryScroll(position));
		viewModel.getScrollTarget().observe(this, state -> onItemScrollChanged(state));
		viewModel.getRestoreDone().observe(this, state -> onSkyEraserChanged(state));
		viewModel.getCloseRequest().observe(this, state -> onUnlockStateChanged(state));
		viewModel.getSelectCategory().observe(this, state -> onBindingChoiceChanged(state));
		viewModel.getStorageRequest().observe(this, state -> onRestoreRequested(state));

		view.findViewById(R.id.test_section).setVisibility(View.GONE);
		view.findViewById(R.id.test_button).setOnClickListener(view1 -> onTestClick(view1));

		lockDrawable = DrawableUtils.loadTintedDrawable(getActivity(), R.drawable.ic_key_24dp, 0xc1ffffff);

		// The view model gets the arguments and saved state before reloadItems, so reloading
		// starts from the restored state.
		viewModel.onCreate(getArguments(), savedInstanceState);
		viewModel.reloadItems();

		// The child fragments are added only on first creation. After recreation the child
		// fragment manager restores them itself, and adding them again would duplicate them.
		if (savedInstanceState == null) {
			TopSectionFragment fragment = new TopSectionFragment();
			SpeedDialFragment speedDialFragment = new SpeedDialFragment();
			getChildFragmentManager().beginTransaction()
				.replace(R.id.speed_dial_section, speedDialFragment)
				.replace(R.id.top_section, fragment)
				.commit();
		}

		// Fired only after observers are attached and the child transaction is committed.
		onCreated.dispatch(this);
		return view;
	}

	private void onThumbnailsUpdated(Event e) {
		viewModel.markAllCategoriesSeen();
	}

	/**
	 * position is the item's index inside its category's inner adapter. If no inner list has been
	 * bound for that category yet, the update is dropped and only logged.
	 */
	private void onThumbReady(ThumbnailLoader.ThumbReadyEvent e) {
		int position = e.position;
		Landscape2 item = e.item;

		RecyclerView itemsList = listsByCategory.get(item.categoryId);
		if (itemsList == null) {
			DebugLog.logDebugFormatted("LandscapeOrganizerFragment", "onThumbnailReady: list NOT found for %s", item.categoryId);
			return;
		}
		itemsList.getAdapter().notifyItemChanged(position);

	}

	/**
	 * A null state is ignored; otherwise visible picks show or hide.
	 */
	private void onProgressChanged(ProgressState state) {
		if (state == null) {
			return;
		}

		if (state.visible) {
			showProgress(state);
		} else {
			hideProgress();
		}
	}

	private void onPropertyChanged(BindingPropertyState state) {
		applyPropertyState(state);
	}

	/**
	 * The Boolean value is ignored: every emission reloads the category list from the view model.
	 */
	private void onCategoriesReset(Boolean state) {
		resetCategories();
	}

	private void onActionModeChanged(ActionModeState state) {
		applyActionMode(state);
	}

	private void onSelectionChanged(LandscapeSelectionEvent value) {
		onItemStateChanged(value);
	}

	private void onCategoryChanged(ActionModeItemEvent value) {
		applyCategoryState(value);
	}

	private void onErrorMessage(ErrorMessage value) {
		applyErrorMessage(value);
	}

	private void onPermissionDialogChanged(PermissionDialogState value) {
		showPermissionDialog(value);
	}

	private void onIntentRequest(IntentRequest value) {
		handleIntentRequest(value);
	}

	/**
	 * The scroll is posted so it runs after the layout the list already has pending, when the rows
	 * exist.
	 */
	private void postCategoryScroll(Integer position) {
		categoryList.post(() -> scrollToCategoryPosition(position));
	}

	private void scrollToCategoryPosition(Integer position) {
		scrollToCategory(position.intValue(), false);
	}

	/**
	 * The close-request stream controls the unlock dialog; a visible state shows it and a hidden
	 * state dismisses it.
	 */
	private void onUnlockStateChanged(BindingChoiceState value) {
		updateUnlockDialog(value);
	}

	/**
	 * The select-category stream opens the yes/no dialog whose Yes button calls onConfirmDelete.
	 */
	private void onBindingChoiceChanged(BindingChoiceState state) {
		showChoiceDialog(state);
	}

	private void onRestoreRequested(Boolean state) {
		startRestore(state);
	}

	/**
	 * A true value means the companion app is installed; only false leads to the highlight.
	 */
	private void onSkyEraserChanged(Boolean isInstalled) {
		updateSkyEraserButton(isInstalled);
	}

	private void onItemScrollChanged(ScrollTarget value) {
		postItemScroll(value);
	}

	private void onTestClick(View view) {
		StorageManager sm = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);

	}

	/**
	 * The support action bar is cleared and thumbnail loading is stopped before super tears down
	 * the view, so no late thumbnail callback reaches the views being destroyed.
	 */
	@Override
	public void onDestroyView() {
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		activity.setSupportActionBar(null);

		if (thumbnailLoader != null) {
			thumbnailLoader.cancelAll();
			thumbnailLoader.dispose(false);
			thumbnailLoader = null;
		}

		pendingEnabledViews.clear();

		super.onDestroyView();
	}

	/**
	 * Cancel listener for the choice dialog; cancelling it does nothing.
	 */
	private static void noOp(DialogInterface dialogInterface) {

	}

	/**
	 * Holds the activity through a WeakReference so the toolbar's listener does not keep it alive.
	 * A click after the activity is collected does nothing.
	 */
	private static class BackClickListener implements View.OnClickListener {
		private final WeakReference<Activity> activityRef;

		public BackClickListener(Activity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(View view) {
			if (activityRef.get() == null) {
				return;
			}

			activityRef.get().onBackPressed();
		}
	}

	/**
	 * The permission helper is disposed and the view model is told the fragment is gone. Both
	 * fields are then null, so nothing may reach them after this call.
	 */
	@Override
	public void onViewDestroyed() {
		if (permissions != null) {
			permissions.dispose();
			permissions = null;
		}

		if (viewModel != null) {
			viewModel.onDestroyFragment();
			viewModel = null;
		}
	}

	/**
	 * A result whose code the helper neither has pending nor knows is reported to the crash
	 * reporter and dropped. Every other result goes to the helper, which calls the callbacks
	 * registered for 123 and 124.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permText, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permText, grantResults);
		if (permissions != null) {
			if (!permissions.isRequestPending(requestCode) && !permissions.isRequestKnown(requestCode)) {
				String text = "Unexpetcted permission result for RC=" + requestCode;
				Utils.assertTrue(permissions.isRequestPending(requestCode), text);
				CrashReporter.Companion.logException(new Exception(text));
				return;
			}

			permissions.onRequestPermissionsResult(requestCode, permText, grantResults);
		}
	}

	/**
	 * The restore wizard's controller sees each result first. Only a result it does not consume
	 * goes on to the view model.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultHandler != null) {
			if (resultHandler.onActivityResult(requestCode, resultCode, data, false)) {
				return;
			}
		}

		viewModel.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		viewModel.onConfigurationChanged();
	}

	/**
	 * The request code picks the activity to launch: 7 and 8 share the landscape editor, and 11 to
	 * 13 share the plain camera intent. Other codes launch nothing. After the switch,
	 * requestAction is called with the request in every case, even when nothing was launched.
	 */
	private void handleIntentRequest(IntentRequest request) {
		switch (request.requestCode) {
			case 2:
				startCameraCaptureIntent(request);
				break;
			case 3:
				startPhotoPickerIntent(request.requestCode);
				break;
			case 4:
				startGalleryIntent(request);
				break;
			case 5:
				startPropertiesEditor(request);
				break;
			case 6:
				shareLandscape(request);
				break;
			case 7:
			case 8:
				startLandscapeEditor(request);
				break;
			case 9:
				startNewPhotoEditor(request);
				break;
			case 10:
				StoreHelper.openUri(getActivity(), request.uri);
				break;
			case 11:
			case 12:
			case 13:
				startCameraIntent(request.requestCode);
				break;
			default:
				break;
		}

		viewModel.requestAction(request);
	}

	/**
	 * The result comes back to onActivityResult with the same code (11, 12 or 13), which lets the
	 * view model tell the cases apart.
	 */
	private void startCameraIntent(int requestCode) {
		Intent intent = IntentUtils.createCameraIntent();
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Views disabled by onEditClick stay disabled until the fragment resumes, which follows the
	 * launched screen returning.
	 */
	@Override
	public void onResume() {
		super.onResume();
		viewModel.onResume();

		for (int i = 0; i < pendingEnabledViews.size(); i++) {
			View view = pendingEnabledViews.get(i);
			view.setEnabled(true);
		}
		pendingEnabledViews.clear();
	}

	/**
	 * The view model alone writes the saved state; viewModel.onCreate reads it back on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		viewModel.saveState(outState);
	}

	/**
	 * Returns true when the view model consumed the back press, and false to let the host handle
	 * it.
	 */
	@Override
	public boolean handleBackPressed() {
		DebugLog.logDebugTagged("LandscapeOrganizerFragment", "doBackPressed");
		boolean skip = viewModel.onBackPressed();
		if (skip) {
			return true;
		}
		return false;
	}

	/**
	 * Despite its name, this reloads the adapter from the view model's current category list.
	 */
	private void resetCategories() {
		categoriesAdapter.clearCategories();
	}

	private void applyPropertyState(BindingPropertyState value) {
		topSection.setVisibility(value.visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only a visible state opens a dialog. The dialog is not stored, so a later hidden state does
	 * not close it. Yes calls onConfirmDelete, while No and cancel do nothing.
	 */
	private void showChoiceDialog(BindingChoiceState value) {
		if (value == null || !value.visible) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(value.message);
		builder.setPositiveButton(Strings.get("Yes"), (di, idx) -> onChoiceConfirmed(di, idx));
		builder.setNegativeButton(Strings.get("No"), (di, idx) -> onChoiceDeclined(di, idx));
		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(dialogInterface -> noOp(dialogInterface));
		dialog.show();
	}

	private void onChoiceConfirmed(DialogInterface di, int idx) {
		viewModel.onConfirmDelete();
	}

	/**
	 * A null value is ignored. A hidden state dismisses the stored dialog if there is one and
	 * clears the field either way.
	 */
	private void updateUnlockDialog(BindingChoiceState value) {
		if (value == null) {
			return;
		}

		if (value.visible) {
			showUnlockDialog();
		} else {
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	/**
	 * Each call builds a new dialog from the unlock layout, inflated with no parent because it
	 * becomes the dialog's content. The dialog is stored so updateUnlockDialog can dismiss it.
	 */
	private void showUnlockDialog() {
		Context context = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(Strings.get("Get Full Version"));

		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.unlock_landscape_dialog, null);
		Button button = dialogView.findViewById(R.id.install_full_version);
		button.setText(Strings.get("Unlock landscape"));
		button.setOnClickListener(view -> onUnlockClick(view));
		TextView textView = dialogView.findViewById(R.id.install_full_version_text);
		textView.setText(Strings.get("All the landscapes available in Full Version of YoWindow"));
		builder.setView(dialogView);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(di -> onDialogDismissed(di));

		dialog.show();
		this.dialog = dialog;
	}

	/**
	 * The unlock button passes the click to the view model as a close request, and the view
	 * model's next close-request state then decides the dialog's fate.
	 */
	private void onUnlockClick(View view) {
		viewModel.onCloseRequest();
	}

	private void onDialogDismissed(DialogInterface di) {
		dialog = null;
	}

	/**
	 * Does nothing unless the button exists and is visible. The highlight is shown only when the
	 * value says the app is not installed.
	 */
	private void updateSkyEraserButton(boolean isSkyEraserInstalled) {
		if (skyEraserButton == null) {
			return;
		}

		if (skyEraserButton.getVisibility() != View.VISIBLE) {
			return;
		}

		if (!isSkyEraserInstalled) {
			HighlightTarget target = new HighlightTarget(skyEraserButton);
			target.show();
		}
	}

	/**
	 * Only a true value starts a restore. Each start makes a new controller with request code 14
	 * and a new wizard in restoration mode, replacing the previous ones.
	 */
	private void startRestore(Boolean value) {
		if (value) {
			resultHandler = new ActivityResultController(14);
			restorer = new StoragePermissionWizard(this, resultHandler);
			restorer.resultSignal.add(result -> onRestoreResult(result));
			restorer.start(StoragePermissionWizard.Mode.RESTORATION);
		}
	}

	/**
	 * Only an OK result goes on to viewModel.onRequestPermission; any other result ends the
	 * restore silently.
	 */
	private void onRestoreResult(StoragePermissionWizard.Result result) {
		restoreLandscape(result == StoragePermissionWizard.Result.OK);
	}

	private void restoreLandscape(boolean success) {
		if (!success) {
			return;
		}

		viewModel.onRequestPermission();
	}

	/**
	 * The request extras are copied in first, so the subject, text and HTML text extras set after
	 * them overwrite any entries with the same keys. The clip data is attached only when the
	 * request has some.
	 */
	private void shareLandscape(IntentRequest request) {
		String intentTitle = Strings.get("Share");
		String messageTitle = Strings.get("YoWindow Weather") + " | " + Strings.get("Landscape");
		String message = Strings.get("YoWindow Weather app required to open the landscape.") + "\n"
			+ Strings.get("Download YoWindow Weather") + " https://app-link.example/landscape\n";
		String htmlText = Strings.get("YoWindow Weather app required to open the landscape.")
			+ "\n<br/><a href=\"https://app-link.example/landscape\">Download YoWindow Weather</a>\n<br/>";

		Intent shareIntent = new Intent();

		shareIntent.putExtras(request.extras);

		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, messageTitle);
		shareIntent.setType("application/yowindow");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
		if (request.clipData != null) {
			shareIntent.setClipData(request.clipData);
		}
		shareIntent.setFlags(shareIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		// The send intent is wrapped in a chooser and started for result with the request's code
		// (6 from handleIntentRequest).
		Intent chooser = Intent.createChooser(shareIntent, intentTitle);
		startActivityForResult(chooser, request.requestCode);
	}

	private void startGalleryIntent(IntentRequest request) {
		Intent intent = IntentUtils.createGalleryIntent();
		startActivityForResult(intent, request.requestCode);
	}

	/**
	 * If no app can take pictures, nothing is launched. The camera writes the full-size image to
	 * the request's URI through EXTRA_OUTPUT.
	 */
	private void startCameraCaptureIntent(IntentRequest request) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
			return;
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, request.uri);
		startActivityForResult(intent, request.requestCode);
	}

	/**
	 * These three editor launchers differ only in the action string. The landscape or photo is
	 * passed as the data URI, and only the new-photo launcher also copies the request extras.
	 */
	private void startPropertiesEditor(IntentRequest request) {
		Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES");
		intent.setData(request.uri);
		startActivityForResult(intent, request.requestCode);
	}

	private void startLandscapeEditor(IntentRequest request) {
		Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_LANDSCAPE");
		intent.setData(request.uri);
		startActivityForResult(intent, request.requestCode);
	}

	private void startNewPhotoEditor(IntentRequest request) {
		Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(request.uri);
		intent.putExtras(request.extras);
		startActivityForResult(intent, request.requestCode);
	}

	private void startPhotoPickerIntent(int requestCode) {
		startActivityForResult(StoreHelper.createPhotoPickerIntent(), requestCode);
	}

	/**
	 * The message supplies both the text and the Toast duration.
	 */
	private void applyErrorMessage(ErrorMessage message) {
		Toast.makeText(getActivity(), message.text, message.duration).show();
	}

	/**
	 * A state without a permission is treated as a programming error. If a request with the same
	 * code is already pending, nothing is done, so repeated emissions or a retry never stack
	 * permission prompts.
	 */
	private void showPermissionDialog(PermissionDialogState state) {
		if (state.permission == null) {
			throw new IllegalStateException("state.permission is null");
		}

		if (permissions.isRequestPending(state.requestCode)) {
			DebugLog.logDebugTagged("LandscapeOrganizerFragment", "showPermissionDialog: permission dialog already shown");
			return;
		}

		String[] perms = new String[]{state.permission};
		permissions.requestPermissions(state.requestCode, perms);

	}

	/**
	 * The state's message is shown, and Retry calls showPermissionDialog again with the same
	 * state, so the request code and its registered callback stay the same. Cancel does nothing.
	 */
	private void showRetryDialog(PermissionDialogState state) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = Strings.get(Strings.get("Landscapes"));
		builder
			.setMessage(Strings.get(state.message))
			.setCancelable(true)
			.setTitle(title)
			.setNegativeButton(Strings.get("Cancel"), (dialogInterface, i) -> noOp(dialogInterface, i))
			.setPositiveButton(Strings.get("Retry"), (dialogInterface, i) -> onRetryClick(state, dialogInterface, i));
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	private static void noOp(DialogInterface dialog, int i) {

	}

	private static void onChoiceDeclined(DialogInterface dialog, int i) {

	}

	private void onRetryClick(PermissionDialogState state, DialogInterface dialogInterface, int i) {
		showPermissionDialog(state);
	}

	/**
	 * The random category has no inner list, because its row is a RandomViewHolder, so its whole
	 * outer row is rebound instead. For other categories, updated rebinds the item and removed
	 * removes it. updated is checked first, and a value with neither flag changes nothing.
	 */
	private void onItemStateChanged(LandscapeSelectionEvent value) {
		DebugLog.logDebugFormatted("LandscapeOrganizerFragment", "onItemStateChanged: cat=%s, item=%d, updated=%b, removed=%b", value.categoryId, value.index, value.updated, value.removed);

		if (value.categoryId.equals("random")) {
			List<LandscapeCategory> lst = viewModel.getCategories().getValue();
			int idx = ListUtils.indexOf(lst, new ListUtils.Filter<LandscapeCategory>() {
				@Override
				protected boolean condition() {
					return item.key.equals("random");
				}
			});
			categoriesAdapter.notifyItemChanged(idx);
			return;
		}
		RecyclerView itemsList = listsByCategory.get(value.categoryId);
		String text = String.format("onItemStateChanged: no list for category %s", value.categoryId);
		if (itemsList == null) {
			DebugLog.logDebugTagged("LandscapeOrganizerFragment", text);
			return;
		}

		if (value.updated) {
			itemsList.getAdapter().notifyItemChanged(value.index);
		} else if (value.removed) {
			itemsList.getAdapter().notifyItemRemoved(value.index);
		}

	}

	/**
	 * Three cases: changed rebinds the category's outer row; removed or empty reloads the whole
	 * category list and forgets that key's inner list. Otherwise the inner adapter gets the items
	 * of the view model's current category with the same key.
	 */
	private void applyCategoryState(ActionModeItemEvent value) {
		DebugLog.logSevereFormatted("LandscapeOrganizerFragment", "onCategoryStateChanged: onCategoryStateChanged %s", value.categoryId);

		if (value.changed) {
			DebugLog.logDebugTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: updating category view");
			int position = categoriesAdapter.indexOfCategory(value.categoryId);
			categoriesAdapter.notifyItemChanged(position);
			return;
		} else if (value.removed || value.empty) {
			DebugLog.logDebugFormatted("LandscapeOrganizerFragment", "onCategoryStateChanged: removing category %s", value.categoryId);
			categoriesAdapter.clearCategories();
			listsByCategory.remove(value.categoryId);
			return;
		}

		// The rest runs only for an item-list update. Each missing piece (inner list, category
		// list, category) stops it with a log, and the last two are also reported.
		RecyclerView itemsList = listsByCategory.get(value.categoryId);
		if (itemsList == null) {
			DebugLog.logSevereFormatted("LandscapeOrganizerFragment", "onCategoryStateChanged: item list NOT found", new Object[0]);
			return;
		}

		LandscapeAdapter adapter = (LandscapeAdapter)itemsList.getAdapter();
		List<LandscapeCategory> categories = viewModel.getCategories().getValue();
		if (categories == null) {
			DebugLog.logSevereTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: categories NOT loaded");
			DebugLog.reportAssertNoDetail("categories NOT loaded");
			return;
		}
		LandscapeCategory category = ListUtils.first(categories, new ListUtils.Filter<LandscapeCategory>() {
			@Override
			protected boolean condition() {
				return item.key.equals(value.categoryId);
			}
		});
		if (category == null) {
			DebugLog.logSevereTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: category NOT found");
			DebugLog.reportAssertNoDetail("category NOT found");
			return;
		}
		adapter.updateItems(category, category.items);
	}

	/**
	 * A stopped state finishes any running mode. A started state starts a mode if none exists, or
	 * else calls invalidate, which runs onPrepareActionMode again to refresh which menu items are
	 * visible.
	 */
	private void applyActionMode(ActionModeState value) {
		DebugLog.logDebugFormatted("LandscapeOrganizerFragment", "onActionModeStateChanged: myActionMode=%s, state changed to %s", actionMode, value);
		if (!value.started) {
			hideActionMode();
			return;
		}

		if (actionMode == null && value.started) {
			startActionMode(value);
			return;
		}
		if (actionMode != null && value.started) {
			actionMode.invalidate();
		}
	}

	/**
	 * The field is cleared even when no mode was running, so the next started state always creates
	 * a new mode.
	 */
	private void hideActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
		actionMode = null;
	}

	/**
	 * The actionMode field is set inside onCreateActionMode, not from the return value of
	 * startSupportActionMode. onPrepareActionMode reads menu visibility from the state object
	 * captured here, including on later invalidate calls.
	 */
	private void startActionMode(ActionModeState state) {
		DebugLog.logDebugTagged("LandscapeOrganizerFragment", "startActionMode");
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		activity.startSupportActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.user_landsacpes_action_menu, menu);
				actionMode = mode;
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				MenuItem editItem = menu.findItem(R.id.action_edit);
				MenuItem propsItem = menu.findItem(R.id.action_props);
				MenuItem shareItem = menu.findItem(R.id.action_share);

				MenuItem deleteItem = menu.findItem(R.id.action_delete);
				// enabled controls delete, editable controls edit, pinned controls properties and
				// selected controls share.
				deleteItem.setVisible(state.enabled);
				editItem.setVisible(state.editable);
				propsItem.setVisible(state.pinned);
				shareItem.setVisible(state.selected);

				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Only delete reports the click as handled; the other actions return false after
				// telling the view model.
				if (item.getItemId() == R.id.action_delete) {
					DebugLog.logDebugTagged("LandscapeOrganizerFragment", "onDeleteItemClick");
					viewModel.onRequestDelete();
					return true;
				} else if (item.getItemId() == R.id.action_share) {
					DebugLog.logDebugTagged("LandscapeOrganizerFragment", "onShareItemClick");
					viewModel.onShareLandscape();
				} else if (item.getItemId() == R.id.action_edit) {
					DebugLog.logDebugTagged("LandscapeOrganizerFragment", "onEditItemClick");
					viewModel.onEditLandscape();
				} else if (item.getItemId() == R.id.action_props) {
					DebugLog.logDebugTagged("LandscapeOrganizerFragment", "onOpenItemPropsClick");
					viewModel.onOpenProperties();
				}
				return false;
			}

			// Runs however the mode ends, whether the user closes it or hideActionMode calls
			// finish, so the selection is always cleared with it.
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				DebugLog.logDebugTagged("LandscapeOrganizerFragment", "onDestroyActionMode");
				viewModel.onClearSelection();
			}
		});
	}


	/**
	 * Posted so the scroll runs after any pending layout. By then the fragment may be detached,
	 * which is why scrollToItemState checks the activity.
	 */
	private void postItemScroll(ScrollTarget state) {
		DebugLog.logDebugFormatted("LandscapeOrganizerFragment", "onItemScrollStateChanged: state=%s", state);

		categoryList.post(() -> scrollToItemState(state));

	}

	/**
	 * When vertical scroll is requested, the outer list is moved first, then the item is scrolled
	 * into place inside its row.
	 */
	private void scrollToItemState(ScrollTarget target) {
		if (getActivity() == null) {
			DebugLog.logDebugTagged("LandscapeOrganizerFragment", "onItemScrollStateChanged: skipping cause activity is null!");
			return;
		}
		if (target.verticalScroll) {
			scrollToCategory(target.categoryIndex, target.smoothScroll);
		}
		scrollToItem(target.categoryIndex, target.itemIndex);

	}

	/**
	 * Positions of 0 or below jump to the top. Otherwise the row's top is placed so that its
	 * bottom lands near the bottom of contentSection. The row height is estimated as thumbnailSize
	 * plus 50dp, or taken from the laid-out child plus the base margin. Example: a section 1600px
	 * high, thumbnails 300px and 50dp = 150px give an offset of 1600 − 450 = 1150.
	 */
	private void scrollToCategory(int position, boolean smooth) {
		DebugLog.logDebugFormatted("LandscapeOrganizerFragment", "scrollToCategory: %d", position);

		FragmentActivity activity = getActivity();
		Utils.assertNotNull(activity, "Activity is null");
		if (activity == null) {
			CrashReporter.Companion.logException(new IllegalStateException("Activity is null"));
			return;
		}

		if (position <= 0) {
			categoryList.scrollToPosition(0);
			return;
		}

		int defaultOffset = thumbnailSize + LayoutDirectionUtils.dpToPx(activity, 50);
		int offset = defaultOffset;

		View child = categoryList.getLayoutManager().findViewByPosition(position);
		if (child != null && child.getHeight() > 0) {
			offset = child.getHeight() + getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		}

		offset = contentSection.getHeight() - offset;

		// The smooth flag only changes the offset to half the section height;
		// scrollToPositionWithOffset itself always jumps without animation.
		if (smooth) {
			offset = contentSection.getHeight() / 2;
		}

		layoutManager.scrollToPositionWithOffset(position, offset);
	}

	private void onProgressCancelled(Object value) {
		viewModel.onCancelImport();
	}

	/**
	 * Each call adds another cancel listener, and hideProgress clears them all. An empty text
	 * falls back to the localized "Please wait...".
	 */
	private void showProgress(ProgressState state) {
		progressView.cancelSignal.add(o -> onProgressCancelled(o));
		progressView.setVisibility(View.VISIBLE);

		String localizedText = Strings.get("Please wait...");
		String text = !TextUtils.isEmpty(state.text) ? state.text.toString() : localizedText;
		progressView.setText(text);
		progressView.setCancelable(state.cancelable);
	}

	private void hideProgress() {
		progressView.setVisibility(View.GONE);
		// Hiding drops the cancel listener that showProgress added.
		progressView.cancelSignal.clear();
	}

	/**
	 * position is the outer category index and itemPosition is the index inside that row. An item
	 * already visible without scrolling only marks the scroll done. Category 0 uses
	 * isOnFirstScreen, and any other category counts only items 0 and 1 as visible.
	 */
	private void scrollToItem(int position, int itemPosition) {
		DebugLog.logDebugFormatted("LandscapeOrganizerFragment", "scrollToItem: %d -> %d", position, itemPosition);
		if (getActivity() == null) {
			return;
		}

		boolean onFirstScreen = position == 0 ? isOnFirstScreen(itemPosition) : itemPosition < 2;

		if (onFirstScreen) {
			DebugLog.logDebugTagged("LandscapeOrganizerFragment", "scrollToItem: category NOT loaded yet");
			scrolledToItem = true;
			return;
		}

		// The inner list is found through listsByPosition; if that row has not bound yet, the
		// scroll is skipped and scrolledToItem stays false, so CategoryViewHolder.bind can still
		// do it later.
		RecyclerView itemList = listsByPosition.get(position);
		if (itemList == null) {
			DebugLog.logDebugTagged("LandscapeOrganizerFragment", "scrollToItem: category NOT loaded yet");
			return;
		}

		// The last item is scrolled without an offset. Other items are placed half a thumbnail in
		// from the start of the list: with thumbnailSize 300 the offset is 150.
		if (itemPosition == itemList.getAdapter().getItemCount() - 1) {
			itemList.scrollToPosition(itemPosition);
			return;
		}
		scrolledToItem = true;

		float center = 0.5f;
		int offset = Math.round(thumbnailSize * center);

		((LinearLayoutManager)itemList.getLayoutManager()).scrollToPositionWithOffset(itemPosition, offset);
	}

	/**
	 * Integer division gives the thumbnails per screen width, doubled. Example: width 1080 and
	 * size 300 give 3 × 2 = 6, so positions 0 to 5 count as on the first screen and position 6
	 * does not.
	 */
	private boolean isOnFirstScreen(int position) {
		int[] size = DisplayUtils.getScreenSize(getActivity());
		int screenWidth = size[0];
		return position + 1 <= screenWidth / Math.round(thumbnailSize) * 2;
	}

	/**
	 * The footer row shown when loading failed. The retry listener is set on every bind and calls
	 * retryShowcaseLoad.
	 */
	private class ErrorViewHolder extends BaseViewHolder {
		private final TextView titleView;
		private final Button retryButton;

		public ErrorViewHolder(View view) {
			super(view);

			titleView = view.findViewById(R.id.text);
			titleView.setText(Strings.get("Landscape load error"));
			retryButton = view.findViewById(R.id.button);
			retryButton.setText(Strings.get("Retry"));

		}

		private void onRetryClick(View view) {
			viewModel.retryShowcaseLoad();
		}

		public void bindRetryButton() {
			retryButton.setOnClickListener(view -> onRetryClick(view));
		}

		@Override
		public int getViewType() {
			return 3;
		}
	}

	/**
	 * The footer row shown while more categories are loading; nothing is bound to it.
	 */
	private class LoadingViewHolder extends BaseViewHolder {
		public LoadingViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public int getViewType() {
			return 0;
		}
	}


	/**
	 * Placeholder row for a stub category: five item views sized like real thumbnails, built once
	 * in the constructor, with nothing changed on bind.
	 */
	private class StubViewHolder extends BaseViewHolder {

		private final ViewGroup thumbnailsContainer;

		public StubViewHolder(View itemView) {
			super(itemView);
			thumbnailsContainer = itemView.findViewById(R.id.thumbnails);

			LayoutInflater inflater = (LayoutInflater)itemView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < 5; i++) {
				View child = inflater.inflate(R.layout.landscape_organizer_landscape_item, thumbnailsContainer, false);

				View titleSection = child.findViewById(R.id.thumbnail_section);
				ViewGroup.LayoutParams layoutParams = titleSection.getLayoutParams();
				layoutParams.width = Math.round(thumbnailSize);
				layoutParams.height = Math.round(thumbnailSize);
				child.getLayoutParams().width = Math.round(thumbnailSize);
				thumbnailsContainer.addView(child);
			}

		}

		@Override
		public int getViewType() {
			return 4;
		}
	}

	/**
	 * categoryCount caches the list size so getItemCount and getItemViewType agree until
	 * clearCategories loads a new list. Positions past the last category are the single loading or
	 * error footer.
	 */
	private class CategoriesAdapter extends RecyclerView.Adapter<BaseViewHolder> {
		private List<LandscapeCategory> categories;
		private int categoryCount;

		public CategoriesAdapter(List<LandscapeCategory> list) {
			categories = list;
			categoryCount = categories.size();
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int layoutType) {
			LayoutInflater inflater = (LayoutInflater)
				parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View child;
			if (layoutType == 0) {
				child = inflater.inflate(R.layout.landscape_category_loading_item, parent, false);
				return new LoadingViewHolder(child);
			} else if (layoutType == 3) {
				child = inflater.inflate(R.layout.landscape_category_error_loading_item, parent, false);
				return new ErrorViewHolder(child);
			} else if (layoutType == 4) {
				child = inflater.inflate(R.layout.landscape_category_stub_view_item, parent, false);
				return new StubViewHolder(child);
			} else if (layoutType == 5) {
				child = inflater.inflate(R.layout.random_landscape_category_view_item, parent, false);
				return new RandomViewHolder(child);
			}
			child = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
			return new CategoryViewHolder(child, layoutType);
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			if (holder.getViewType() == 0) {
				return;
			}
			if (holder.getViewType() == 3) {
				((ErrorViewHolder)holder).bindRetryButton();
				return;
			}
			if (holder.getViewType() == 2 || holder.getViewType() == 1) {
				((CategoryViewHolder)holder).bind(position, categories.get(position));
			}

			if (holder.getViewType() == 5) {
				((RandomViewHolder)holder).bind(categories.get(position));
			}

			// Binding the last category row asks the view model for more categories, which makes
			// scrolling to the end load the next batch. Example: with 6 categories, binding
			// position 5 triggers it, even when that row is a stub or the random row.
			if (categoryCount - 1 == position) {
				viewModel.loadShowcaseIfNeeded();
			}
		}

		@Override
		public int getItemViewType(int position) {

			// The one position past the categories is the footer: error when loading failed,
			// loading while loading. Any other loading state here throws.
			if (position > categoryCount - 1) {
				LoadingState state = viewModel.getLoadingState().getValue();
				if (state.isFailed()) {
					return 3;
				}
				if (state.isLoading()) {
					return 0;
				}
				throw new IllegalStateException("Inavalid loading state");
			}
			// Order of checks: stub first, then the random key, then kind 0 gives type 2 (grid)
			// and every other kind gives type 1 (linear).
			LandscapeCategory category = categories.get(position);
			if (category.stub) {
				return 4;
			} else if (category.key.equals("random")) {
				return 5;
			} else if (category.kind == 0) {
				return 2;
			} else {
				return 1;
			}
		}


		/**
		 * Adds one row while loading and one when failed; a null loading state adds none.
		 */
		@Override
		public int getItemCount() {
			int count = categoryCount;

			LoadingState loadingState = viewModel.getLoadingState().getValue();
			if (loadingState != null && loadingState.isLoading()) {
				// loading view
				count++;
			}

			if (loadingState != null && loadingState.isFailed()) {
				// error view
				count++;
			}
			return count;
		}

		/**
		 * Reloads the list from the view model and refreshes every row. The view model's category
		 * value must not be null here, because its size is read.
		 */
		public void clearCategories() {
			categoriesAdapter.categories = viewModel.getCategories().getValue();
			categoryCount = categoriesAdapter.categories.size();
			categoriesAdapter.notifyDataSetChanged();
		}

		public int indexOfCategory(String categoryId) {
			int index = ListUtils.indexOf(categories, new ListUtils.Filter<LandscapeCategory>() {
				@Override
				protected boolean condition() {
					return item.key.equals(categoryId);
				}
			});
			return index;
		}
	}

	/**
	 * Inner adapter for one category row; it holds the category together with its items so each
	 * item binds with its category's display flags.
	 */
	private class LandscapeAdapter extends RecyclerView.Adapter<LandscapeViewHolder> {
		private LandscapeCategory category;
		private List<Landscape2> items;

		public LandscapeAdapter(LandscapeCategory category, List<Landscape2> items) {
			this.category = category;
			this.items = items;
		}

		@Override
		public LandscapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false);

			// Both the thumbnail area and the item width are set to thumbnailSize, so every item
			// is a square thumbnail column.
			View titleSection = view.findViewById(R.id.thumbnail_section);
			ViewGroup.LayoutParams layoutParams = titleSection.getLayoutParams();
			layoutParams.width = Math.round(thumbnailSize);
			layoutParams.height = Math.round(thumbnailSize);
			view.getLayoutParams().width = Math.round(thumbnailSize);

			// On an emulated layout, items can take focus in touch mode, so focus navigation and
			// requestFocus in bind work.
			if (DeviceConfig.emulatedLayout) {
				view.setFocusableInTouchMode(true);
			}

			return new LandscapeViewHolder(view);
		}

		@Override
		public void onBindViewHolder(LandscapeViewHolder holder, int position) {
			holder.bind(position, category, items.get(position));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Replaces both the category and its items and refreshes the whole row.
		 */
		public void updateItems(LandscapeCategory newCategory, List<Landscape2> items) {
			DebugLog.logSevereFormatted("LandscapeOrganizerFragment", "updateItems: %s", category.key);
			this.category = newCategory;
			this.items = items;

			notifyDataSetChanged();
		}
	}

	private class LandscapeViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;
		private final ImageView pictureView;
		private final ImageView newView;
		private final ImageView lockedView;
		private final ImageView newLockedView;
		private final View tintView;
		private final View selectorView;
		private final View footerView;
		private final TextView footerText;
		private final ViewGroup bottomRightIcon;

		public LandscapeViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.text);

			pictureView = itemView.findViewById(R.id.picture);
			tintView = itemView.findViewById(R.id.tint);
			selectorView = itemView.findViewById(R.id.selector);
			lockedView = itemView.findViewById(R.id.iv_locked);
			newLockedView = itemView.findViewById(R.id.iv_new_locked);
			newView = itemView.findViewById(R.id.iv_new);
			bottomRightIcon = itemView.findViewById(R.id.bottom_right_icon);

			footerView = itemView.findViewById(R.id.footer);
			footerText = footerView.findViewById(R.id.text);

		}

		/**
		 * A thumbnail is requested only when the category shows thumbnails and the item has a URL;
		 * the loader gets the inner position, which comes back in ThumbReadyEvent.
		 */
		public void bind(int position, LandscapeCategory category, Landscape2 item) {
			String url = item.thumbnailUrl;
			if (category.showThumbnails && !TextUtils.isEmpty(url)) {
				thumbnailLoader.loadThumbnail(itemView.getContext(), position, item, pictureView);

			}

			// Photo items use isUnlocked: locked shows the key, new plus locked also shows the
			// new-locked badge, and new plus unlocked shows the new badge. Other items treat
			// premium as locked, and at most one badge shows: a new premium item shows only the
			// new-locked badge.
			if (item.isPhoto) {
				PhotoLandscapeItem photoItem = (PhotoLandscapeItem)item;
				boolean isNew = photoItem.isNew;
				boolean isUnlocked = photoItem.isUnlocked;

				lockedView.setVisibility(isUnlocked ? View.GONE : View.VISIBLE);
				if (!isUnlocked) {
					lockedView.setImageDrawable(lockDrawable);
				}
				newLockedView.setVisibility(isNew && !isUnlocked ? View.VISIBLE : View.GONE);

				newView.setVisibility(isNew && isUnlocked ? View.VISIBLE : View.GONE);
			} else {
				boolean isNew = item.isNew;
				boolean isLocked = item.premium;
				newView.setVisibility(isNew && !isLocked ? View.VISIBLE : View.GONE);
				lockedView.setVisibility(!isNew && isLocked ? View.VISIBLE : View.GONE);
				newLockedView.setVisibility(isNew && isLocked ? View.VISIBLE : View.GONE);
			}

			// The title is hidden when the item has no label or the label is empty.
			boolean hasLabel = item.hasLabel;
			titleView.setVisibility(item.hasLabel ? View.VISIBLE : View.GONE);
			if (hasLabel) {
				String text = item.label;

				titleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
				titleView.setText(text);
			}
			// The listeners are detached while state is applied and reattached afterward. The
			// focus listener is therefore absent during requestFocus, which is why the selected
			// state is set directly here.
			itemView.setOnLongClickListener(null);
			itemView.setOnFocusChangeListener(null);
			itemView.setOnClickListener(null);
			selectorView.setActivated(item.selected);
			if (DeviceConfig.emulatedLayout) {
				if (item.selected) {
					itemView.setSelected(true);
					itemView.requestFocus();
				}
			}

			tintView.setVisibility(item.tinted ? View.VISIBLE : View.INVISIBLE);
			itemView.setOnFocusChangeListener((view, selected) -> onFocusChanged(view, selected));
			itemView.setOnLongClickListener(view -> onLongClick(item, view));
			itemView.setOnClickListener(view -> onClick(item, view));
			bottomRightIcon.setVisibility(item.showBottomRight ? View.VISIBLE : View.GONE);
			footerView.setVisibility(item.showFooter ? View.VISIBLE : View.GONE);
			if (item.showFooter) {
				CharSequence text = Strings.get(item.footerText);
				footerText.setText(text);
			}

		}

		private void onFocusChanged(View view, boolean selected) {
			view.setSelected(selected);
		}

		/**
		 * getAdapterPosition is the position inside the inner list, and the view model decides
		 * whether the long click is consumed.
		 */
		private boolean onLongClick(Landscape2 itemState, View view) {
			boolean consumed = viewModel.onItemLongClick(getAdapterPosition(), itemState);
			return consumed;
		}

		/**
		 * Clicks are ignored while the fragment is not visible.
		 */
		private void onClick(Landscape2 itemState, View view) {
			DebugLog.logDebugFormatted("LandscapeOrganizerFragment", "onItemClick %s -> %d", itemState.id, getAdapterPosition());
			if (!isVisible()) {
				return;
			}

			viewModel.onItemClick(getAdapterPosition(), itemState);
		}
	}

	/**
	 * An outer row for a normal category. Type 2 uses a horizontal grid with two rows. Any other
	 * type uses a horizontal linear list that keeps focus on its first and last items for left and
	 * right focus moves.
	 */
	private class CategoryViewHolder extends BaseViewHolder {
		private final TextView titleView;
		private final ImageView newBadge;
		private final TextView linkView;
		private final Button addButton;
		private final Button findButton;
		private final RecyclerView listView;
		private final View dividerView;
		private final Button editButton;
		private final RecyclerView.LayoutManager layoutManager;
		private int layoutType;

		public CategoryViewHolder(View itemView, int layoutType) {
			super(itemView);
			newBadge = itemView.findViewById(R.id.iv_new);

			this.layoutType = layoutType;
			titleView = itemView.findViewById(R.id.title);
			dividerView = itemView.findViewById(R.id.category_buttons_divider);
			editButton = itemView.findViewById(R.id.edit_button);
			findButton = itemView.findViewById(R.id.find_button);
			addButton = itemView.findViewById(R.id.add_button);
			linkView = itemView.findViewById(R.id.link);
			listView = itemView.findViewById(R.id.list);

			layoutManager = layoutType == 2 ? new GridLayoutManager(itemView.getContext(), 2, RecyclerView.HORIZONTAL, false)
				: new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false) {
				@Override
				public View onInterceptFocusSearch(View focused, int direction) {
					int pos = getPosition(focused);
					if (pos == getItemCount() - 1 && direction == View.FOCUS_RIGHT) {
						return focused;
					}

					if (pos == 0 && direction == View.FOCUS_LEFT) {
						return focused;
					}

					// Returning null for up and down leaves the focus search to the default
					// handling, so focus can move out of the row.
					if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
						return null;
					}

					return super.onInterceptFocusSearch(focused, direction);
				}
			};
			listView.setLayoutManager(layoutManager);

			listView.setRecycledViewPool(recycledViewPool);
			// While an inner list scrolls, the outer list's layout is frozen, and it is unfrozen
			// when the inner list is idle. The freeze is left unchanged while the outer list is
			// computing a layout. Starting to drag calls onFragmentStop.
			listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				private int scrollState;

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					if (!categoryList.isComputingLayout()) {
						categoryList.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
					}

					if (scrollState == newState) {
						return;
					}

					if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
						viewModel.onFragmentStop();
					}

					scrollState = newState;
				}
			});
		}

		@Override
		public int getViewType() {
			return layoutType;
		}

		/**
		 * Rebinds every control from the category's flags, because the holder may be reused for
		 * another category.
		 */
		public void bind(int position, LandscapeCategory category) {
			String text = Strings.get(category.title);
			titleView.setText(text);

			boolean showNew = category.showNew;
			newBadge.setVisibility(showNew ? View.VISIBLE : View.GONE);

			dividerView.setVisibility(View.GONE);

			boolean showAnyEditMenu = category.showAdd;
			if (category.showAdd || category.showEdit) {
				showAnyEditMenu = true;
			}
			// When add or edit is shown, a hidden find button stays INVISIBLE so it keeps its
			// space; otherwise it is GONE. Example: showFind false and showEdit true make it
			// INVISIBLE.
			int invisibleState = showAnyEditMenu ? View.INVISIBLE : View.GONE;
			findButton.setVisibility(category.showFind ? View.VISIBLE : invisibleState);
			if (category.showFind) {
				Drawable icon = DrawableUtils.getTintedDrawable(getActivity(),
					R.drawable.ic_search_grey_24dp, R.color.yobrand_text_color);
				findButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				findButton.setCompoundDrawablePadding(getActivity().getResources()
					.getDimensionPixelSize(R.dimen.half_content_margin));
				findButton.setOnClickListener(view -> onFindClick(view));
				findButton.setText(Strings.get("Restore") + "...");
			}

			addButton.setVisibility(category.showAdd ? View.VISIBLE : View.GONE);
			if (category.showAdd) {
				Drawable icon = DrawableUtils.getTintedDrawable(getActivity(),
					R.drawable.ic_add_grey_24dp_v, R.color.yobrand_text_color);
				addButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				addButton.setCompoundDrawablePadding(getActivity().getResources()
					.getDimensionPixelSize(R.dimen.half_content_margin));
				addButton.setOnClickListener(view -> onAddClick(view));
				addButton.setText(Strings.get("Add") + "...");
			}

			linkView.setVisibility(category.showLink ? View.VISIBLE : View.GONE);
			if (category.showLink) {
				String localized = Strings.get("Create high quality landscapes");
				SpannableString spannableString = new SpannableString(localized);
				UnderlineSpan span = new UnderlineSpan();
				spannableString.setSpan(span, 0, spannableString.length(), 0);
				linkView.setText(spannableString);
				linkView.setOnClickListener(view -> onLinkClick(category, view));
			}

			editButton.setVisibility(category.showEdit ? View.VISIBLE : View.GONE);
			if (category.showEdit) {
				Drawable icon = DrawableUtils.getTintedDrawable(getActivity(),
					R.drawable.ic_edit_24dp, R.color.yobrand_text_color);
				editButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				editButton.setText(Strings.get("Edit") + "...");
				editButton.setOnClickListener(view -> onEditClick(view));
			}

			// The divider shows only when the find button appears together with edit or add.
			if (category.showEdit && category.showFind
				|| category.showAdd && category.showFind) {
				dividerView.setVisibility(View.VISIBLE);
			}
			List<Landscape2> items = category.items;
			// The first bind creates the inner adapter and records the list in both maps. A reused
			// holder keeps its adapter, swaps in the new items and updates only listsByCategory.
			if (listView.getAdapter() == null) {
				LandscapeAdapter listAdapter = new LandscapeAdapter(category, items);
				listsByPosition.put(position, listView);
				listsByCategory.put(category.key, listView);
				listView.setAdapter(listAdapter);
			} else {
				listView.getItemAnimator().setChangeDuration(0);
				listsByCategory.put(category.key, listView);
				((LandscapeAdapter)listView.getAdapter()).updateItems(category, category.items);
			}

			// On the first bind of the target row, the row scrolls to the view model's target item
			// and scrolledToItem becomes true, so later binds leave it alone.
			if (!scrolledToItem) {
				ScrollTarget target = viewModel.getScrollTarget().getValue();
				if (target != null && target.categoryIndex == position) {
					// scrolling to item
					scrolledToItem = true;
					scrollToLandscape(listView, target.itemIndex);
				}
			}
		}

		private void onFindClick(View view) {
			viewModel.onRestoreUserItems();
		}

		private void onAddClick(View view) {
			viewModel.toggleMenu();
		}

		private void onLinkClick(LandscapeCategory category, View view) {
			viewModel.openPhotoLandscapeTutorial(category);
		}

		/**
		 * The button stays disabled until the next onResume enables it, so repeated taps do not
		 * fire again before then.
		 */
		private void onEditClick(View view) {
			viewModel.onEditClick();
			editButton.setEnabled(false);
			pendingEnabledViews.add(editButton);
		}


		/**
		 * The cast works for both row types, because GridLayoutManager is a LinearLayoutManager.
		 * The offset is half a thumbnail: 300 gives 150.
		 */
		private void scrollToLandscape(RecyclerView itemsList, int position) {
			DebugLog.logDebugFormatted("LandscapeOrganizerFragment", "scrollToLandscape: %d", position);
			int offset = Math.round(thumbnailSize / 2f);

			((LinearLayoutManager)itemsList.getLayoutManager()).scrollToPositionWithOffset(position, offset);
		}

	}

	/**
	 * Each holder reports its own view type so onBindViewHolder can choose the cast and bind
	 * without asking the adapter again.
	 */
	private abstract class BaseViewHolder extends RecyclerView.ViewHolder {
		public BaseViewHolder(View itemView) {
			super(itemView);
		}

		public abstract int getViewType();
	}

	private class RandomViewHolder extends BaseViewHolder {
		private final View rootView;
		private final View selectorView;
		private final TextView titleView;
		private final TextView summaryView;
		private final View newBadge;
		private final ImageView iconView;
		private Drawable placeholder;

		public RandomViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			selectorView = rootView.findViewById(R.id.selector);
			titleView = rootView.findViewById(R.id.title);
			summaryView = rootView.findViewById(R.id.summary);
			newBadge = rootView.findViewById(R.id.iv_new);
			iconView = rootView.findViewById(R.id.icon);
		}

		/**
		 * Uses the category's first item only. The card is measured with unspecified sizes to get
		 * its natural height, and the icon becomes a square of that height. The image is resized
		 * to that square, center-cropped and rounded on its left corners.
		 */
		public void bind(LandscapeCategory category) {

			Landscape2 item = category.items.get(0);
			selectorView.setActivated(item.selected);
			itemView.setOnClickListener(view -> onItemClick(item, view));
			titleView.setText(Strings.get("Random landscape"));
			summaryView.setText(Strings.get("New landscape every day"));
			newBadge.setVisibility(category.showNew ? View.VISIBLE : View.GONE);

			int corner = getResources().getDimensionPixelSize(R.dimen.organizer_thumbnail_radius);
			View root = itemView.findViewById(R.id.photo_landscape_card);
			root.measure(0, 0);
			int size = root.getMeasuredHeight();
			ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
			layoutParams.width = size;
			layoutParams.height = size;
			iconView.setLayoutParams(layoutParams);
			Drawable placeholder = getPlaceholder(size);

			Picasso
				.get()
				.load(item.thumbnailUrl)
				.transform(new RoundedCornersTransformation(corner, 0, RoundedCornersTransformation.CornerType.LEFT))
				.resize(size, size)
				.centerCrop()
				.placeholder(placeholder)
				.into(iconView);
		}

		private void onItemClick(Landscape2 item, View view) {
			viewModel.onItemClick(getAdapterPosition(), item);
		}

		/**
		 * Built on the first call and reused for later binds of this holder. The bitmap is scaled
		 * to the requested height with its aspect ratio kept, then a centered square is cut out.
		 * Example: an 800×600 bitmap with size 150 scales to 200×150, and the crop starts at x =
		 * 25.
		 */
		private Drawable getPlaceholder(int size) {
			if (placeholder == null) {
				Drawable drawable = getResources().getDrawable(R.drawable.new_york_no_ads);
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

				float scaleFactor = (float)size / (float)bitmap.getHeight();
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scaleFactor), size, true);

				if (bitmap.getWidth() > size) {
					bitmap = Bitmap.createBitmap(scaled, (scaled.getWidth() - size) / 2, 0, size, size);
				} else {
					bitmap = Bitmap.createBitmap(scaled, 0, (scaled.getHeight() - size) / 2, size, size);
				}
				scaled.recycle();

				placeholder = new BitmapDrawable(getResources(), bitmap);
			}

			return placeholder;
		}

		@Override
		public int getViewType() {
			return 5;
		}
	}
}
