package yo.host.ui.landscape.livedata;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.util2.CompatUtils;
import rs.lib.android.util.StorageUtils;
import rs.lib.calendar.Strings;
import rs.lib.collect.ListUtils;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.util.CharUtils;
import rs.lib.util.Utils;

import yo.app.PermissionResultCallback;
import yo.app.R;
import yo.host.YoHost;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.settings.UnlockManager;
import yo.host.options.FeatureFlags;
import yo.host.options.GeneralOptions;
import yo.host.ui.TextHolder;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.actionmode.ActionModeController;
import yo.host.ui.landscape.actionmode.CreateLandscapeController;
import yo.host.ui.landscape.actionmode.LandscapeImportController;
import yo.host.ui.landscape.actionmode.LandscapeMigrationController;
import yo.host.ui.landscape.livedata.actionmode.ActionModeState;
import yo.host.ui.landscape.livedata.actionmode.BindingChoiceState;
import yo.host.ui.landscape.livedata.actionmode.ErrorMessage;
import yo.host.ui.landscape.livedata.actionmode.IntentRequest;
import yo.host.ui.landscape.livedata.actionmode.LoadingState;
import yo.host.ui.landscape.livedata.actionmode.PermissionDialogState;
import yo.host.ui.landscape.livedata.actionmode.ProgressState;
import yo.host.ui.landscape.livedata.actionmode.ScrollTarget;
import yo.host.ui.landscape.livedata.actionmode.event.ActionModeItemEvent;
import yo.host.ui.landscape.livedata.actionmode.state.BindingPropertyState;
import yo.host.ui.landscape.livedata.actionmode.event.LandscapeChangeEvent2;
import yo.host.ui.landscape.viewmodel.data.model.LandscapeOrganizerResult;
import yo.host.ui.landscape.livedata.actionmode.event.LandscapeSelectionEvent;
import yo.host.ui.landscape.livedata.actionmode.state.ShowcaseState;
import yo.host.ui.landscape.livedata.actionmode.state.SpeedDialState;
import yo.host.ui.landscape.repository.LandscapeViewItemRepository;
import yo.host.ui.landscape.repository.LoadResult;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.host.ui.landscape.thumbnail.ContentInfoLoader;
import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationManager;

/**
 * View model behind the landscape organizer screen. It wires the create, import, migration and
 * action-mode controllers to one shared set of LiveData outputs. Several controllers write to the
 * same LiveData; intentRequest, for example, takes intents from all four.
 */
public class LandscapeOrganizerViewModel extends AndroidViewModel {
    /**
     * Both branches use minutes, so this is 10 minutes, 600000 ms, whatever the debug flag says.
     * It is the delay startDisposeTimer gives the Timer before disposeTick fires.
     */
    public static final long disposeDelay = (DebugFlags.shortTimeouts ? TimeUnit.MINUTES : TimeUnit.MINUTES).toMillis(10);
    /**
     * Kept in a field so that onCleared removes the same listener instance from
     * createController.events. A fresh method reference would be a different object and would not
     * match.
     */
    private final EventListener restoreListener;

    /**
     * The observers are stored once for the same reason: removeObserver in onCleared needs the
     * exact instances passed to observeForever.
     */
    private final Observer<Uri> uriSignal;
    private final Observer<String> folderSignal;

    /**
     * Fires onItemsLoaded on every category list change from the repository.
     */
    private final Observer<List<LandscapeCategory>> categoriesSignal;
    /**
     * Receives landscapes created by the create controller and selects them in the "author"
     * category.
     */
    private final Observer<LandscapeChangeEvent2> authorSignal;

    /**
     * Created once in the constructor and kept for the whole life of the view model. Their
     * LiveData wiring is finished in the constructor and in onCreate.
     */
    private final CreateLandscapeController createController;
    private final LandscapeImportController importController;
    private final LandscapeMigrationController migrationController;
    private final ActionModeController actionModeController;

    public int pageIndex;
    private LandscapeViewItemRepository repository;
    /**
     * Set by onPageChanged and onShowGallery when the page differs from the one stored in
     * choiceState.
     */
    public boolean pageChanged;
    /**
     * Copied into the unlocked flag of each LandscapeOrganizerResult by setResult.
     */
    private boolean unlocked;
    /**
     * Set by selectAuthor. While true, selectLandscape skips the page-choice step and results
     * report landscapeModified.
     */
    private boolean modified;
    /**
     * False until the first onItemsLoaded finishes. That pass uses it as the value for
     * category.seen, so the first load leaves non-native categories unseen and later loads mark
     * them seen.
     */
    private boolean itemsLoaded;
    /**
     * Deferred selection stored by selectLandscape. onShowGallery runs and clears it, and so does
     * onPageChanged when keepPosition is false. clearPendingAction drops it without running it.
     */
    private Runnable pendingAction;

    /**
     * Id of the landscape currently marked selected. Null means the default item. It drives
     * onItemsLoaded and isAuthorLandscape.
     */
    private final TextHolder selectedLandscapeId;

    /**
     * While true, selectLandscape applies a selection at once with no page choice. onShowFragment
     * sets it false and onPageChanged sets it true.
     */
    private boolean fragmentHidden;

    /**
     * Set by onFragmentStart and onFragmentStop.
     */
    private boolean  resumed;

    /**
     * Non-null only between startDisposeTimer and cancelDisposeTimer, which is why cancel checks
     * for null first.
     */
    private Timer disposeTimer;

    /**
     * Last item clicked in onItemClick. handleSelectedItem reads it to publish a scroll selection
     * or a category refresh.
     */
    private Landscape2 pendingItem;

    /** flag that restore is in progress */
    private boolean restoring;

    /**
     * Unlock state captured at construction. needsReload compares it with the current unlock state
     * to detect a purchase made since then.
     */
    private final boolean tutorialEnabled;

    /**
     * Parameters from the last restoreState call. It is null until onCreate, and most selection,
     * menu and page-title methods dereference it.
     */
    private LandscapeOrganizerParams launchState;
    /**
     * Starts true and is set false the first time onItemsLoaded publishes a scroll target, so
     * later reloads do not scroll the list again.
     */
    private boolean scrollPending = true;

    /**
     * Every output LiveData is created before the controllers because the controller setters
     * receive these exact instances. The observers registered here can call onItemsLoaded, which
     * reads launchState, and onCreate is what sets it.
     */
    public LandscapeOrganizerViewModel(Application application) {
        super(application);

        // Method references are evaluated once and stored, so the add and remove calls elsewhere
        // see the same objects.
        restoreListener = this::onRestoreEvent;
        uriSignal = this::selectRecent;

        // Reloads only the category named by the import controller, so a finished folder import
        // refreshes that one category instead of the whole list.
        folderSignal = new Observer<String>() {
            @Override
            public void onChanged(String category) {
                onFolderChanged(category);
            }

            public void onFolderChanged(String category) {
                repository.reloadCategory(category);
            }
        };

        categoriesSignal = this::onCategoriesChanged;

        authorSignal = this::onAuthorEvent;

        // None of these are read before assignment, because the field declarations at the end of
        // the class have no initializers and everything is created here.
        loadingState = new OneShotLiveData<>();
        loaded = new OneShotLiveData<>();
        selectLandscape = new OneShotLiveData<>();
        updateCategory = new OneShotLiveData<>();
        progressState = new OneShotLiveData<>();

        resultState = new OneShotLiveData<>();
        propertyState = new OneShotLiveData<>();
        menuState = new OneShotLiveData<>();

        permissionRequest = new OneShotLiveData<>();
        intentRequest = new OneShotLiveData<>();
        toastState = new OneShotLiveData<>();
        screenState = new OneShotLiveData<>();
        selectCategory = new OneShotLiveData<>();
        scrollPosition = new OneShotLiveData<>();
        scrollTarget = new OneShotLiveData<>();
        choiceState = new OneShotLiveData<>();
        storageRequest = new OneShotLiveData<>();
        pageIndex = 0;
        showcaseState = new OneShotLiveData<>();
        restoreDone = new OneShotLiveData<>();
        closeRequest = new OneShotLiveData<>();
        landscapeState = new OneShotLiveData<>();
        disposeTick = new OneShotLiveData<>();
        selectedLandscapeId = new TextHolder();
        repository = new LandscapeViewItemRepository();
        // observeForever is used because a view model has no lifecycle owner. The categories
        // observer is removed again in onCleared.
        repository.getCategories().observeForever(categoriesSignal);
        // The loading indicator mirrors every showcase load result through applyLoadResult.
        repository.getShowcaseRepository().getResults().observeForever(this::applyLoadResult);

        // The create controller writes navigation intents, permission dialogs and toasts into the
        // shared outputs. Its action data reports newly authored landscapes, the repository
        // listens to its changes, and its events trigger a reload of the author and recent
        // categories.
        createController = new CreateLandscapeController(application);
        createController.setNavigationData(intentRequest);
        createController.setDialogData(permissionRequest);
        createController.setMessageData(toastState);
        createController.getActionData().observeForever(authorSignal);
        createController.setListener(repository);
        createController.events.add(restoreListener);

        // Import picks arrive as URIs selected in the "recent" category, and imported folder names
        // reload that category. Progress and messages share the same LiveData as the other
        // controllers.
        importController = new LandscapeImportController();
        importController.setIntentRequests(intentRequest);
        importController.setProgressStates(progressState);
        importController.getLandscapeUris().observeForever(uriSignal);
        importController.getFolderNames().observeForever(folderSignal);
        importController.setMessages(toastState);

        // Migration reports only progress here. When it completes, onMigrationDone reloads the
        // author and recent categories.
        migrationController = new LandscapeMigrationController();
        migrationController.setProgressState(progressState);
        migrationController.migrationDone.add(this::onMigrationDone);

        // Only sharing is wired at construction. The remaining action-mode outputs are attached in
        // onCreate, after launchState exists.
        actionModeController = new ActionModeController();
        actionModeController.setShareData(intentRequest);
        tutorialEnabled = YoHost.getInstance().getModel().getUnlockManager().isUnlocked();
    }

    /**
     * Loading takes precedence over failure. A result that is both loading and failed shows
     * loading, failed alone shows error, and anything else shows idle. setValue requires the main
     * thread.
     */
    private void applyLoadResult(LoadResult result) {
        LoadingState newValue = result.isLoading() ? LoadingState.loading() : result.isFailed() ? LoadingState.error() : LoadingState.idle();
        this.loadingState.setValue(newValue);
    }

    private void onMigrationDone(Object event) {
        refreshAfterMigration();
    }


    /**
     * Undoes the observeForever and event registrations from the constructor and stops
     * long-running work so it cannot call back into a cleared view model.
     */
    @Override
    protected void onCleared() {
        createController.getActionData().removeObserver(authorSignal);
        importController.getLandscapeUris().removeObserver(uriSignal);
        importController.getFolderNames().removeObserver(folderSignal);
        createController.events.remove(restoreListener);
        actionModeController.cancelDelete();
        repository.getCategories().removeObserver(categoriesSignal);
        repository.stopObserving();
        migrationController.cancelMigration();
        cancelDisposeTimer();
    }

    /**
     * Toggles the speed-dial menu open or closed.
     */
    public void toggleMenu() {
        toggleMenuState();
    }

    /**
     * Passes the request to the action mode controller.
     */
    public void requestAction(IntentRequest request) {
        actionModeController.onTaskChanged(request);
    }

    /**
     * A restore event from the create controller reloads the author and recent categories and
     * enters the restoring state.
     */
    private void onRestoreEvent(Object event) {
        refreshCategories();
    }

    /**
     * Starts on page 1, the geo page. It switches to page 0 only when the location has its own
     * landscape id other than "#global". launchState must be set by restoreState before the action
     * mode controller is wired, because later calls read launchState.
     */
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        LandscapeOrganizerParams params = LandscapeOrganizerParams.fromArgs(args);
        // Only the create controller keeps saved instance state. Everything else is rebuilt from
        // args.
        if (savedInstanceState != null) {
            createController.restoreState(savedInstanceState);
        }
        // Worked cases: findLandscapeId returns null or "#global", so the page stays 1; it returns
        // any other id, so the page becomes 0.
        pageIndex = 1;
        String defaultKey = params.location.findLandscapeId();
        if (defaultKey != null && !"#global".equals(defaultKey)) {
            pageIndex = 0;
        }
        // args are parsed a second time here and become launchState. The saved bundle is not
        // consulted again.
        restoreState(args);

        // These outputs are attached only now, after restoreState has given the controller its
        // landscape selection.
        actionModeController.setActionModeStateData(screenState);
        actionModeController.setSelectionEvents(selectLandscape);
        actionModeController.setDialogData(selectCategory);
        actionModeController.setProgressData(progressState);

        actionModeController.setCreateController(createController);
    }

    /**
     * Resume and pause both try to show the gallery-discovery showcase. showShowcase ignores the
     * call when one is already active.
     */
    public void onResume() {
        showShowcase();
    }

    /**
     * The add button is hidden while the screen is only being used to pick a landscape.
     */
    public void showAddMenu() {
        SpeedDialState state = createSpeedDialState();
        state.visible = !this.launchState.landscapeSelectionMode;
        this.menuState.setValue(state);
    }

    public void onPause() {
        showShowcase();
    }

    /**
     * Only the create controller writes into outState, and onCreate reads the same state back.
     */
    public void saveState(Bundle outState) {
        this.createController.saveState(outState);
    }

    /**
     * launchState is assigned before the repository and controllers receive the selection, and
     * selectedLandscapeId is set last from the same parameters.
     */
    public void restoreState(Bundle state) {
        LandscapeOrganizerParams params = LandscapeOrganizerParams.fromArgs(state);
        this.launchState = params;
        applyParams(params);
        applySelectedLandscape(params);
    }

    private void applySelectedLandscape(LandscapeOrganizerParams params) {
        selectedLandscapeId.setText(params.getSelectedLandscapeId());
    }

    private void applyParams(LandscapeOrganizerParams params) {
        this.repository.setSelection(params);
        this.createController.setLandscapeSelection(params);
        actionModeController.setLandscapeSelection(params);
    }

    /**
     * Publishes a showcase only in gallery-discovery mode and only when none is active. A new one
     * starts active and pending, and toggleMenuState later turns pending into shown.
     */
    private void showShowcase() {
        if (!this.createController.isGalleryDiscoveryShown()) return;

        ShowcaseState value = this.showcaseState.getValue();
        if (value != null && value.active) {
            return;
        }

        value = new ShowcaseState();
        value.active = true;
        value.pending = true;
        this.showcaseState.setValue(value);
    }

    /**
     * Null is the value observers receive when no showcase should be displayed.
     */
    private void hideShowcase() {
        this.showcaseState.setValue(null);
    }

    /**
     * The URI string of the imported file is used as the landscape id in the "recent" category. -1
     * equals Activity.RESULT_OK.
     */
    private void selectRecent(Uri uri) {
        String path = uri.toString();
        selectLandscape(path, "recent", null, -1);
    }

    /**
     * Must run before onPageChanged, onShowGallery or clearPendingAction, which read propertyState
     * and dereference it. The title is filled in only in geo-location mode, and the property row
     * is visible only when geo-location is on and the layout is not emulated.
     */
    public void publishBindingState() {
        BindingPropertyState value = new BindingPropertyState();
        value.useGeoLocation = this.launchState.useGeoLocation;
        if (value.useGeoLocation) {
            value.title = currentPageTitle();
        }
        value.visible = !DeviceConfig.emulatedLayout && value.useGeoLocation;
        propertyState.setValue(value);
    }

    /**
     * When the menu is open, this closes the same state object in place. Otherwise it builds a
     * fresh state. With an active showcase, both fab colors are replaced by a fixed opaque color,
     * and a pending showcase is switched to shown exactly once.
     */
    public void toggleMenuState() {
        SpeedDialState state = menuState.getValue();
        if (state != null && state.open) {
            state.open = false;
            menuState.setValue(state);
            return;
        }

        state = createSpeedDialState();
        ShowcaseState showcase = this.showcaseState.getValue();
        if (showcase != null && showcase.active) {
            state.fabColor = state.fabColorPressed = 0xFF01AB59;
            if (showcase.pending) {
                showcase.pending = false;
                showcase.shown = true;
                this.showcaseState.setValue(showcase);
            }
        }

        state.open = true;
        menuState.setValue(state);
    }

    /**
     * Only closing has any effect. The menu state becomes null, and an active showcase is
     * deactivated so it does not reappear with the closed menu.
     */
    public void setMenuOpen(boolean open) {
        if (!open) {
            menuState.setValue(null);
            ShowcaseState showcase = this.showcaseState.getValue();
            if (showcase != null && showcase.active) {
                showcase.active = false;
                this.showcaseState.setValue(showcase);
            }
        }
    }

    /**
     * Both the normal and the pressed color come from the same resource, and toggleMenuState may
     * override them. Storage is allowed only on KitKat or later with the storage permission
     * granted.
     */
    private SpeedDialState createSpeedDialState() {

        SpeedDialState state = new SpeedDialState();
        state.visible = true;
        state.open = false;
        state.openEnabled = this.launchState.openEnabled;

        state.fabColor = ContextCompat.getColor(getApplication(), R.color.fab_color);
        state.cameraEnabled = this.launchState.openCameraEnabled;
        state.fabColorPressed = ContextCompat.getColor(getApplication(), R.color.fab_color);

        state.storageAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && CompatUtils.hasPermission(getApplication(), StorageUtils.permissionName());
        return state;
    }

    /**
     * Asks the repository to load all items, which later arrives through the categories observer.
     */
    public void reloadItems() {
        repository.loadItems();
    }

    /**
     * Returns true when the view model has never been set up, when the launch parameters differ,
     * when the unlock state has changed since construction, or when a scroll target id is
     * requested. For example, identical params with a non-empty scrollToLandscapeId still force a
     * reload.
     */
    public boolean needsReload(LandscapeOrganizerParams params) {
        if (this.launchState == null) {
            return true;
        }

        UnlockManager unlockManager = YoHost.getInstance().getModel().getUnlockManager();

        return this.launchState.differsFrom(params) ||
                this.tutorialEnabled != unlockManager.isUnlocked() ||
                !TextUtils.isEmpty(params.scrollToLandscapeId);
    }

    /**
     * Drains queued worker tasks before cancelling the dispose timer.
     */
    public void onDestroyFragment() {
        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onDestroyFragment");
        Utils.processWorkerQueue();
        cancelDisposeTimer();
    }

    /**
     * Marks the fragment as started.
     */
    public void onFragmentStart() {
        this.resumed = true;
    }

    /**
     * Sets the same flag as onFragmentStart.
     */
    public void onFragmentStop() {
        this.resumed = true;
    }

    /**
     * Hiding the fragment starts the countdown after which disposeTick asks the UI to release its
     * resources. Showing it again cancels the countdown.
     */
    public void onHideFragment() {
        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onHideFragment");
        Utils.processWorkerQueue();
        startDisposeTimer();
    }

    /**
     * A "#random" selection reloads the "random" category each time the fragment reappears.
     */
    public void onShowFragment() {
        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onShowFragment");
        Utils.processWorkerQueue();
        this.fragmentHidden = false;
        cancelDisposeTimer();
        if ("#random".equals(this.launchState.getSelectedLandscapeId())) {
            repository.reloadCategory("random");
        }
    }

    /**
     * The tick reaches onDisposeTimeTick through DisposeTimerListener.
     */
    private void startDisposeTimer() {
        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "startDisposeTimer: ...");
        disposeTimer = new Timer(disposeDelay, 1);
        DisposeTimerListener listener = new DisposeTimerListener();
        disposeTimer.getEventDispatcher().add(listener);
        disposeTimer.start();
    }

    /**
     * Clearing the dispatcher detaches the listener, and nulling the field lets repeated calls
     * return early.
     */
    private void cancelDisposeTimer() {
        if (this.disposeTimer == null) return;

        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "cancelDisposeTimer");

        disposeTimer.cancel();
        disposeTimer.getEventDispatcher().clear();
        this.disposeTimer = null;
    }

    /**
     * Only ever publishes true. Observers treat any emission as the signal to dispose.
     */
    private void onDisposeTimeTick() {
        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onDisposeTimeTick");
        disposeTick.setValue(true);
    }

    /**
     * The emitted list is ignored. onItemsLoaded reads the repository's current value instead.
     */
    private void onCategoriesChanged(List<LandscapeCategory> categories) {
        onItemsLoaded();
    }

    /**
     * Portrait maps to 0 and every other orientation to 1. An update event is published only when
     * the stored orientation of the "native" category actually changes, so repeated configuration
     * changes with the same orientation are silent.
     */
    public void onConfigurationChanged() {
        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onConfigurationChanged");
        LandscapeCategory category = this.repository.getItemsByKey().get("native");
        int orientation = getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
        boolean changed = category.orientation != orientation;
        if (!changed) return;

        category.orientation = orientation;
        ActionModeItemEvent event = new ActionModeItemEvent(category.key);
        event.changed = true;
        this.updateCategory.setValue(event);
    }

    /**
     * Runs on every category list change and reconciles selection flags, seen flags, new-item
     * markers, loading and progress state, and a one-time scroll target from the current
     * categories and launchState.
     */
    private void onItemsLoaded() {
        long t = System.currentTimeMillis();

        List<LandscapeCategory> categories = this.repository.getCategories().getValue();

        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: categories count %d", categories.size());

        String focus = this.selectedLandscapeId.getText();


        // With no selection or a native selection, every non-native category's seen flag is set to
        // itemsLoaded: false on the first load and true afterwards.
        boolean clearRecent = focus == null || NativeLandscapes.isNativeId(focus);
        if (clearRecent) {
            for (int i = 0; i < categories.size(); i++) {
                LandscapeCategory category = categories.get(i);
                if ("native".equals(category.key)) continue;
                category.seen = this.itemsLoaded;
            }
        }

        Landscape2 preferredItem = null;
        boolean breakOuter = false;
        int scrollToCat = -1;
        int scrollToPos = -1;
        // An item is selected when there is no focus and it is the default item, or when its id
        // equals the focus. The scan stops at the first item that forces a scroll, so items after
        // it keep their previous selected flag.
        for (int i = 0; i < categories.size(); i++) {
            LandscapeCategory category = categories.get(i);
            for (int j = 0; j < category.items.size(); j++) {
                Landscape2 item = category.items.get(j);
                boolean selected = focus == null && item.isDefault || focus != null && focus.equals(item.id);
                item.selected = selected;
                if (selected)preferredItem = item;
                // Worked case: scrollToLandscapeId "b" at category 2, index 3 gives scrollToCat 2
                // and scrollToPos 3. With no scroll id, the loop stops at the selected item
                // instead.
                boolean enforceScroll = this.launchState.scrollToLandscapeId != null && this.launchState.scrollToLandscapeId.equals(item.id) || selected && this.launchState.scrollToLandscapeId == null;
                if (enforceScroll) {
                    breakOuter = true;
                    scrollToCat = i;
                    scrollToPos = j;
                }
                if (breakOuter) break;
            }
            if (breakOuter) break;
        }

        if (DebugFlags.logCategories) {
            for (int i = 0; i < categories.size(); i++) {
                LandscapeCategory category = categories.get(i);
                DebugLog.logSevereFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: category=%s, loaded=%b, item count=%d", category.key, !category.loading, category.items.size());
            }
        }

        // Set only after the seen pass above, so the first load still used false.
        this.itemsLoaded = true;

        // The action mode controller receives the keyed category map, and the native category's
        // orientation is refreshed with the same portrait 0, otherwise 1 mapping as
        // onConfigurationChanged.
        Map<String, LandscapeCategory> controllers = this.repository.getItemsByKey();
        this.actionModeController.setLandscapeControllers(controllers);
        int orientation = getApplication().getResources().getConfiguration().orientation;
        controllers.get("native").orientation = orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;

        // A selected item that is still new flags its owning category, except while the screen is
        // only used to pick a landscape.
        Landscape2 selected = preferredItem;
        if (selected != null && selected.isNew && !launchState.landscapeSelectionMode) {
            LandscapeCategory ownerCategory = controllers.get(selected.categoryId);
            ownerCategory.hasNewItems = true;
        }

        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: items loading finished in %d ms", System.currentTimeMillis() - t);

        this.loaded.setValue(true);

        // postValue is used, so the progress update reaches observers asynchronously. A running
        // import keeps a wait message on screen instead of hiding progress.
        if (!LandscapeImportController.isImporting()) {
            this.progressState.postValue(ProgressState.HIDDEN);
        } else {
            this.progressState.postValue(new ProgressState(true,"Подождите ..."));
        }

        List<LandscapeCategory> currentCategories = this.repository.getCategories().getValue();


        // Republishes the showcase loading state with the same precedence as applyLoadResult, in
        // case loads finished while categories were rebuilding.
        LoadResult loadedResult = this.repository.getShowcaseRepository().getResults().getValue();
        if (loadedResult != null) {
            LoadingState newState = loadedResult.isLoading() ? LoadingState.loading() : loadedResult.isFailed() ? LoadingState.error() : LoadingState.idle();
            this.loadingState.postValue(newState);
        }

        // Scrolling is skipped during a restore and after the first scroll. A scroll-to-nearby
        // request overrides the loop's result with the "near" category and the last item flagged
        // pendingScroll, falling back to position 0.
        if (!this.restoring && this.scrollPending) {
            boolean scrollToId = this.launchState.scrollToLandscapeId != null;
            if (this.launchState.scrollToNearby) {
                scrollToCat = ListUtils.indexOf(currentCategories, new ListUtils.Filter<LandscapeCategory>() {
                    @Override
                    protected boolean condition() {
                        return "near".equals(this.item.key);
                    }
                });
                scrollToPos = ListUtils.lastIndexOf(controllers.get("near").items, new ListUtils.Filter<Landscape2>() {
                    @Override
                    protected boolean condition() {
                        return this.item.pendingScroll;
                    }
                });
                if (scrollToPos == -1) scrollToPos = 0;
            }
            boolean authorSelected = selected != null && "author".equals(selected.categoryId);

            // Vertical scrolling is used for nearby, explicit-id, author and "#random" targets.
            boolean verticalScroll = launchState.scrollToNearby || scrollToId || authorSelected || "#random".equals(launchState.getSelectedLandscapeId());
            DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: scroll to cat=%d, pos=%d, verticalScroll=%b", scrollToCat, scrollToPos, verticalScroll);
            // Both indices must be found. Clearing scrollPending here is what limits the scroll to
            // once per view model.
            if (scrollToCat > -1 && scrollToPos > -1) {
                this.scrollPending = false;
                ScrollTarget target = new ScrollTarget(scrollToCat, scrollToPos);
                target.verticalScroll = verticalScroll;
                target.scrollToMiddle = this.launchState.scrollToMiddle;
                this.scrollTarget.postValue(target);
            }
        }

        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: finished in %d ms", System.currentTimeMillis() - t);
    }


    /**
     * Unlike loadShowcaseIfNeeded, this ignores a failed state and throws when nothing more
     * exists. It requests 2 more items unless a load is running, then shows loading and posts
     * loaded.
     */
    public void retryShowcaseLoad() {
        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onRetryShowcaseLoad");
        ShowcaseViewItemRepository showcaseRepository = this.repository.getShowcaseRepository();
        if (!showcaseRepository.hasMore()) {
            throw new IllegalStateException("No more items");
        }
        LoadResult value = showcaseRepository.getResults().getValue();
        if (!value.isLoading()) {
            showcaseRepository.loadMore(2);
        }
        this.loadingState.setValue(LoadingState.loading());
        loaded.postValue(true);
    }


    /**
     * Returns early when the showcase is disabled, already loading, failed (only retryShowcaseLoad
     * recovers from that), or exhausted. Otherwise it requests 2 more items and marks loading.
     */
    public void loadShowcaseIfNeeded() {
        if (!LandscapeShowcaseRepository.sIsEnabled) return;

        LoadingState loadingState = this.loadingState.getValue();
        if (loadingState != null) {
            if (loadingState.isLoading()) return;
            if (loadingState.isFailed()) return;
        }

        ShowcaseViewItemRepository showcaseRepository = this.repository.getShowcaseRepository();
        if (!showcaseRepository.hasMore()) return;

        LoadResult result = showcaseRepository.getResults().getValue();
        if (result == null || !result.isLoading()) {
            showcaseRepository.loadMore(2);
        }
        this.loadingState.setValue(LoadingState.loading());
        loaded.postValue(true);
    }

    /**
     * Adapts the timer's event dispatcher to onDisposeTimeTick. The cast assumes the dispatcher
     * delivers Event instances.
     */
    protected class DisposeTimerListener implements EventListener {

        @Override
        public void onEvent(Object event) {
            onDisposeTick((Event)event);
        }

        public void onDisposeTick(Event e) {
            LandscapeOrganizerViewModel.this.onDisposeTimeTick();
        }
    }


    public LiveData<ProgressState> getProgressState() {
        return this.progressState;
    }

    /**
     * Exposes the repository's list directly, so the UI sees the same list objects that
     * onItemsLoaded mutates.
     */
    public LiveData<List<LandscapeCategory>> getCategories() {
        return this.repository.getCategories();
    }

    public LiveData<LoadingState> getLoadingState() {
        return this.loadingState;
    }

    /**
     * Emits one update per category that flips from unseen to seen. Already-seen categories
     * produce no event.
     */
    public void markAllCategoriesSeen() {
        List<LandscapeCategory> categories = this.repository.getCategories().getValue();
        for (int i = 0; i < categories.size(); i++) {
            LandscapeCategory category = categories.get(i);
            if (!category.seen) {
                category.seen = true;
                this.updateCategory.setValue(new ActionModeItemEvent(category.key));
            }
        }
    }

    /**
     * The URL ends with the current language code. There is no case for request code 10 in
     * onActivityResult, so nothing handles its result.
     */
    public void openPhotoLandscapeTutorial(LandscapeCategory category) {
        IntentRequest request = new IntentRequest();
        request.uri = Uri.parse("http://tutorials.example/tutorial/create_photo_landscape/" + Strings.getLanguage(Strings.getLocale()));
        request.requestCode = 10;
        this.intentRequest.setValue(request);
    }

    /**
     * While action mode is running, a click toggles selection. A premium item on a locked app
     * sends a close request. A default item selects with a null id, and setResult then reports
     * that null id.
     */
    public void onItemClick(int position, Landscape2 item) {
        ActionModeState actionMode = getScreenState().getValue();
        if (actionMode != null && actionMode.started) {
            this.actionModeController.toggleSelection(position, item);
            return;
        }

        UnlockManager unlockManager = YoHost.getInstance().getModel().getUnlockManager();
        if (item.premium && !unlockManager.isUnlocked()) {
            this.closeRequest.setValue(new BindingChoiceState(true));
            return;
        }

        String landscapeId = item.isDefault ? null : item.id;
        // Stored before selectLandscape so handleSelectedItem can see which item was clicked.
        this.pendingItem = item;
        selectLandscape(landscapeId, item.categoryId, item.description, -1);
    }

    /**
     * Starts action mode only on editable items when it is not already running. The return value
     * tells the caller whether the click was consumed.
     */
    public boolean onItemLongClick(int position, Landscape2 item) {
        ActionModeState actionMode = getScreenState().getValue();
        if (item.editable && (actionMode == null || !actionMode.started)) {
            this.actionModeController.startSelection(position, item);
            return true;
        }
        return false;
    }

    /**
     * keepPosition false makes the next onPageChanged complete the choice and run any deferred
     * selection.
     */
    public void onShowCamera() {
        BindingChoiceState state = new BindingChoiceState();
        state.animate = true;
        state.keepPosition = false;
        state.page = this.pageIndex;
        state.titles = getPageTitles();
        this.choiceState.setValue(state);
    }

    /**
     * Expects choiceState and propertyState to have been set already, through onShowCamera or
     * selectLandscape and through publishBindingState. Otherwise a NullPointerException is thrown.
     * A selection that was put off runs only when keepPosition is false.
     */
    public void onPageChanged(int page) {
        // Worked case: the stored page is 1 and the user picks 0, so pageChanged becomes true and
        // pageIndex becomes 0. With keepPosition true, the stored page is updated instead of
        // running the deferred action.
        BindingChoiceState value = this.choiceState.getValue();
        this.pageChanged = value.page != page;
        this.pageIndex = page;
        this.fragmentHidden = true;
        boolean complete = !value.keepPosition;
        if (complete) value.animate = false;
        if (!complete && this.pageChanged) value.page = page;
        this.choiceState.setValue(value);

        BindingPropertyState bindingProperty = this.propertyState.getValue();
        // pageIndex is assigned above first, so the title reflects the newly chosen page.
        bindingProperty.title = currentPageTitle();
        this.propertyState.setValue(bindingProperty);
        if (complete && this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    /**
     * The page is read from choiceState itself, so pageChanged is always false here.
     */
    public void onShowGallery() {
        // Unlike onPageChanged, this always runs a deferred selection, whatever keepPosition says.
        BindingChoiceState value = this.choiceState.getValue();
        int page = this.choiceState.getValue().page;
        this.pageChanged = value.page != page;
        this.pageIndex = page;
        value.animate = false;
        this.choiceState.setValue(value);

        BindingPropertyState bindingProperty = this.propertyState.getValue();
        bindingProperty.title = currentPageTitle();
        this.propertyState.setValue(bindingProperty);
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    /**
     * Refreshes the title and drops a deferred selection without running it.
     */
    public void clearPendingAction() {
        BindingPropertyState bindingProperty = this.propertyState.getValue();
        bindingProperty.title = currentPageTitle();
        this.propertyState.setValue(bindingProperty);
        pendingAction = null;
    }

    /**
     * Any index other than 0 falls back to the second title.
     */
    private String currentPageTitle() {
        CharSequence[] pageTitles = getPageTitles();
        return (this.pageIndex == 0 ? pageTitles[0] : pageTitles[1]).toString();
    }

    private CharSequence[] getPageTitles() {
        return new CharSequence[]{launchState.location.getName(), Strings.get("Everywhere I go")};
    }

    /**
     * Forwards the edit click to the create controller.
     */
    public void onEditClick() {
        this.createController.onEditClick();
    }

    /**
     * The showcase is hidden and the analytics event logged only in gallery-discovery mode.
     * Browsing starts in every case.
     */
    public void onBrowsePhoto() {
        if (this.createController.isGalleryDiscoveryShown()) {
            hideShowcase();
            SystemContext.getInstance().firebaseAnalytics.logEvent("lo_discovery_browse_for_photo", new Bundle());
        }
        this.createController.browseForPhoto();
    }

    /**
     * Routes by request code. 2, 3, 5, 7, 8 and 9 go to the create controller, 4 comes from
     * pickLandscapeFile, 6 from action mode, 11 and 12 choose a storage folder, and 13 comes from
     * onRestoreUserItems. Any other code, such as 10, is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
                this.createController.onActivityResult(requestCode, resultCode, data);
                break;
            case 4:
                this.onLandscapeFilePicked(resultCode, data);
                break;
            case 6:
                this.actionModeController.onActivityResult(resultCode, data);
                break;
            case 11:
                this.onStorageFolderPicked(resultCode, data);
                break;
            case 12:
                this.onStorageFolderPicked(resultCode, data);
                // For code 12, storage is initialized with the picked folder first, and then the
                // import controller handles the same result.
                this.importController.onActivityResult(requestCode, resultCode, data);
                break;
            case 13:
                // Code 13 expects the storage folder URI to be stored already, and the assertion
                // checks this before the import controller handles the result.
                Uri uri = GeneralOptions.getUri("storageYoWindowFolder");
                Utils.assertNotNull(uri, "Ouch....");
                this.importController.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * A cancelled result or one without a URI changes nothing. Otherwise storage is initialized
     * with the folder and the author and recent categories are reloaded.
     */
    private void onStorageFolderPicked(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data.getData() == null) return;
        Uri uri = data.getData();

        YoHost.getInstance().getModel().getLandscapeStorage().initializeWithUri(uri);

        refreshCategories();
    }

    /**
     * Back closes things in stages. An open menu is closed and the showcase replaced with a new
     * state built with false. An active showcase is deactivated. Otherwise the screen finishes
     * with a null id and RESULT_CANCELED. It always returns true.
     */
    public boolean onBackPressed() {
        SpeedDialState menu = this.menuState.getValue();
        if (menu != null && menu.open) {
            menu.open = false;
            this.menuState.setValue(menu);
            this.showcaseState.setValue(new ShowcaseState(false));
            return true;
        }

        ShowcaseState showcase = this.showcaseState.getValue();
        if (showcase != null && showcase.active) {
            showcase.active = false;
            this.showcaseState.setValue(showcase);
            return true;
        }

        selectLandscape(null, null, null, Activity.RESULT_CANCELED);

        return true;
    }

    /**
     * Deletion is a two-step flow: this asks, and onConfirmDelete performs it.
     */
    public void onRequestDelete() {
        this.actionModeController.requestDelete();
    }

    public void onShareLandscape() {
        this.actionModeController.shareLandscape();
    }

    public void onEditLandscape() {
        this.actionModeController.editLandscape();
    }

    public void onOpenProperties() {
        this.actionModeController.openProperties();
    }

    public void onConfirmDelete() {
        actionModeController.confirmDelete();
    }

    public void onClearSelection() {
        actionModeController.clearSelection();
    }

    private void onAuthorEvent(LandscapeChangeEvent2 event) {
        selectAuthor(event);
    }

    /**
     * modified is set before selectLandscape, so the new landscape skips the page choice and the
     * result reports it as modified.
     */
    private void selectAuthor(LandscapeChangeEvent2 event) {
        this.modified = true;
        selectLandscape(event.landscapeId, "author", event.thumbnailUrl, -1);
    }

    /**
     * Its result returns through onActivityResult case 4 to onLandscapeFilePicked.
     */
    public void pickLandscapeFile() {
        IntentRequest request = new IntentRequest();
        request.requestCode = 4;
        this.intentRequest.setValue(request);
    }

    /**
     * Cancelled or empty picks are ignored. Content whose info cannot be loaded gets a short
     * toast. A landscape file is imported, and anything else is opened in the sky eraser with both
     * flags false.
     */
    private void onLandscapeFilePicked(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();

        ContentInfoLoader.ContentInfo dataInfo = ContentInfoLoader.loadInfoSafe(getApplication(), uri);
        if (dataInfo == null) {
            ErrorMessage message = new ErrorMessage(Strings.get("Landscape file must have an .yla or image extension?"), Toast.LENGTH_SHORT);
            this.toastState.setValue(message);
            return;
        }
        if (dataInfo.landscape) {
            importController.startImport(uri);
        } else {
            this.createController.openInSkyEraser(uri, false, false);
        }
    }

    /**
     * In geo-location mode, while visible and unmodified, a selection that changes whether the
     * landscape is type 2, or a new geo location, first asks the user to pick a page. A new type 2
     * selection proposes page 0. The rest of the work is deferred to pendingAction. Otherwise the
     * selection applies immediately.
     */
    private void selectLandscape(String path, String category, String description, int resultCode) {
        String selectionId = this.launchState.getSelectedLandscapeId();
        if (path != null && this.launchState.useGeoLocation && !this.fragmentHidden && !this.modified) {
            Landscape2 newSelection = repository.findItem(category, path);
            Landscape2 oldSelection = repository.findItemMatching(selectionId, null);
            // Worked case: the old selection has type 2 and the new one does not, so changed is
            // true and the proposed page is the current pageIndex.
            boolean cameraNeeded = newSelection != null && newSelection.type == 2;
            boolean oldCamera = oldSelection != null && oldSelection.type == 2;
            boolean changed = cameraNeeded != oldCamera;

            if (changed || this.launchState.isNewGeoLocation) {
                int page = cameraNeeded ? 0 : this.pageIndex;
                // runs once the page choice has been confirmed
                this.pendingAction = () -> applyAndSelect(path, description, resultCode);
                BindingChoiceState state = new BindingChoiceState();
                state.animate = true;
                state.keepPosition = true;
                state.page = page;
                state.titles = getPageTitles();
                this.choiceState.setValue(state);
                return;
            }
        }

        // Selection flags and the seen state are updated before the pending item is handled and
        // the result is published, so observers of the result see a consistent selection.
        markLandscapeSeen(path);
        handleSelectedItem(path);
        setResult(path, description, resultCode);
    }

    /**
     * The deferred path does the same as the immediate one except for handleSelectedItem.
     */
    private void applyAndSelect(String path, String description, int resultCode) {
        markLandscapeSeen(path);
        setResult(path, description, resultCode);
    }

    /**
     * Runs only for a clicked item with a non-null id. A pending scroll is consumed and reported
     * as a selection event at the item's index. Otherwise a category marked needsUpdate is
     * refreshed once, both in the UI and in the showcase repository.
     */
    private void handleSelectedItem(String path) {
        if (path == null) return;

        Landscape2 pendingItem = this.pendingItem;
        if (pendingItem == null) return;

        boolean selected = false;
        if (this.pendingItem.pendingScroll) {
            selected = true;
            this.pendingItem.pendingScroll = false;
        }

        LandscapeCategory ownerCategory = this.repository.getItemsByKey().get(this.pendingItem.categoryId);
        if (selected) {
            LandscapeSelectionEvent value = new LandscapeSelectionEvent();
            value.categoryId = this.pendingItem.categoryId;
            value.index = ownerCategory.items.indexOf(this.pendingItem);
            value.updated = true;
            selectLandscape.setValue(value);
        } else if (ownerCategory.needsUpdate) {
            ownerCategory.needsUpdate = false;
            ActionModeItemEvent event = new ActionModeItemEvent(ownerCategory.key);
            event.changed = true;
            updateCategory.setValue(event);

            this.repository.getShowcaseRepository().updateGroup(ownerCategory);
        }
    }

    /**
     * The previous selection is cleared before the new one is set, because onItemSelectionChanged
     * overwrites selectedLandscapeId each time. A missing landscape info still updates selection
     * but is logged and not saved.
     */
    private void markLandscapeSeen(String path) {
        if (path == null) return;

        LandscapeInfo info = LandscapeInfoCollection.geti().get(path);
        String currentId = this.launchState.getSelectedLandscapeId();
        if (path != null && !path.equals(currentId) && this.launchState.getSelectedLandscapeId() != null) {
            onItemSelectionChanged(this.launchState.getSelectedLandscapeId(), false);
        }
        if (path != null) {
            onItemSelectionChanged(path, true);
        }
        if (info == null) {
            DebugLog.logSevere("landscapeInfo is null");
            return;
        }

        // Clears the new flag and then applies both the single info and the collection.
        info.setNew(false);
        info.apply();
        LandscapeInfoCollection.geti().apply();
    }

    /**
     * In geo-location mode, the current location's city is recorded as the last city. fromGeoPage
     * is reported only in geo-location mode outside landscape-picking mode.
     */
    private void setResult(String path, String description, int resultCode) {
        LandscapeOrganizerResult event = new LandscapeOrganizerResult();
        if (this.launchState.useGeoLocation) {
            LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
            String id = locationManager.getGeoLocationInfo().getLocationId();
            if (id != null) {
                FeatureFlags.setLastCityId(locationManager.resolveCityId(id));
            }
        }
        if (this.launchState.useGeoLocation && !this.launchState.landscapeSelectionMode) {
            event.fromGeoPage = pageIndex == 1;
        }
        event.landscapeId = path;
        event.category = description;
        event.landscapeModified = this.modified;
        event.unlocked = this.unlocked;
        event.galleryDiscoveryShown = this.createController.isGalleryDiscoveryShown();
        // Either a "#random" scroll request or a change into or out of the author category marks
        // the result random.
        if ("#random".equals(launchState.scrollToLandscapeId)) event.random = true;
        if (path != null && isAuthorLandscape(path)) {
            event.random = true;
        }
        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "setResult: %s, modified=%b, unlocked=%b", path, this.modified, this.unlocked);
        event.resultCode = resultCode;
        this.resultState.setValue(event);
    }

    /**
     * With no current selection, the result is true when the new id is in "author". With a current
     * selection, it is true when exactly one of the old and new ids is in "author". Both in
     * "author" gives false.
     */
    private boolean isAuthorLandscape(String path) {
        boolean isAuthor = false;
        Landscape2 newSelection = this.repository.findItem("author", path);
        if (newSelection != null && selectedLandscapeId.getText() == null) {
            isAuthor = true;
        }
        if (selectedLandscapeId.getText() != null) {
            Landscape2 oldSelection = this.repository.findItem("author", selectedLandscapeId.getText());
            if (oldSelection != null && newSelection == null) {
                isAuthor = true;
            }
            if (oldSelection == null && newSelection != null) {
                isAuthor = true;
            }
        }
        return isAuthor;
    }

    private void onItemSelectionChanged(String path, boolean selected) {
        DebugLog.logSevereFormatted("LandscapeOrganizerViewModel", "onItemSelectionChanged: %s selected %b", path, selected);
        // The search matches only an item whose selected flag is the opposite of the target, so an
        // item already in the requested state produces no event. selectedLandscapeId is still
        // updated, becoming null on deselect.
        Landscape2 selectedItem = this.repository.findItemMatching(path, (Landscape2 item) -> item.id.equals(path) && item.selected == !selected);
        selectedLandscapeId.setText(selected ? path : null);
        if (selectedItem == null) return;

        // An item whose category cannot be found is left unchanged.
        LandscapeCategory category = this.repository.getCategory(selectedItem.categoryId);
        if (category == null) return;

        selectedItem.selected = selected;
        LandscapeSelectionEvent value = new LandscapeSelectionEvent();
        value.categoryId = selectedItem.categoryId;
        value.index = category.items.indexOf(selectedItem);
        value.updated = true;
        this.selectLandscape.setValue(value);
    }


    /**
     * Mirrors onBrowsePhoto: the showcase is hidden and the event logged only in gallery-discovery
     * mode.
     */
    public void onOpenCamera() {
        if (this.createController.isGalleryDiscoveryShown()) {
            hideShowcase();
            SystemContext.getInstance().firebaseAnalytics.logEvent("lo_discovery_open_camera", new Bundle());
        }
        this.createController.openCamera();
    }

    public void onCancelImport() {
        this.importController.cancelImport();
    }

    /**
     * With storage available, the stored folder is imported directly when it matches the storage
     * root, or else a folder picker is requested with code 13. Without storage, debug builds
     * request storage, a granted permission scrolls to the author category or shows a toast when
     * it is empty, and otherwise a permission dialog is shown.
     */
    public void onRestoreUserItems() {
        DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onRestoreUserItemsClick");

        if (YoHost.getInstance().getModel().getLandscapeStorage().isAvailable()) {
            Uri uri = GeneralOptions.getUri("storageYoWindowFolder");
            // The stored tree URI is URL-decoded, and its tree/document segment is rewritten into
            // the root form so it can be compared with StorageUtils.getRootUri.
            Uri treeUri = Uri.parse(CharUtils.INSTANCE.urlDecode(uri.toString()).replace("tree/primary:/document/primary:", "root/primary"));
            Uri rootUri = StorageUtils.getRootUri(getApplication());
            if (rootUri.equals(treeUri)) {
                importController.importFromUri(uri);
                return;
            }

            IntentRequest request = new IntentRequest();
            request.requestCode = 13;
            this.intentRequest.setValue(request);
            return;

        }

        if (DebugLog.unrestricted) {
            this.storageRequest.setValue(true);
        } else if (CompatUtils.hasPermission(getApplication(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            List<LandscapeCategory> categories = repository.getCategories().getValue();
            LandscapeCategory author = ListUtils.first(categories, new ListUtils.Filter<LandscapeCategory>() {
                @Override
                protected boolean condition() {
                    return "author".equals(getItem().key);
                }
            });
            if (author.items.isEmpty()) {
                this.toastState.setValue(new ErrorMessage(Strings.get("No landscapes found"), Toast.LENGTH_LONG));
                return;
            }
            // Boxed so it can be published through the Integer LiveData.
            Integer pos = categories.indexOf(author);
            this.scrollPosition.setValue(pos);
        } else {
            PermissionDialogState action = createPermissionAction();
            this.permissionRequest.setValue(action);
        }
    }

    /**
     * Request code 123. Only a granted first result reloads the categories. A denial leaves the
     * screen unchanged.
     */
    public PermissionDialogState createPermissionAction() {
        PermissionDialogState action = new PermissionDialogState();
        action.requestCode = 123;
        action.permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        action.message = Strings.get("A permission required to open files");
        action.callback = new PermissionResultCallback() {
            @Override
            public void onResult(int[] results) {
                // An empty result means the request was cancelled.
                if (results.length == 0) return;
                if (results[0] != PackageManager.PERMISSION_GRANTED) return;

                refreshCategories();
            }
        };
        return action;
    }

    /**
     * When landscapes must be moved to permitted storage, migration runs first and its completion
     * reloads the categories. Otherwise the reload happens at once.
     */
    public void onRequestPermission() {
        if (MoveLandscapesToPermittedStorageTask.isMoveNeeded(getApplication())) {
            this.migrationController.startMigration();
            return;
        }

        refreshCategories();
    }

    private void refreshAfterMigration() {
        refreshCategories();

    }

    /**
     * restoring stays true until the next category update reaches the getRestoreState observer.
     * During that time onItemsLoaded publishes no scroll target.
     */
    private void refreshCategories() {
        this.restoring = true;

        this.repository.reloadCategory("author");
        this.repository.reloadCategory("recent");
    }

    /**
     * Each call builds a new mediator that merges the category updates, the action-mode item
     * events and the repository's update events. Its sources are observed only while the returned
     * LiveData has an active observer, so restore completion is detected only then.
     */
    public LiveData<ActionModeItemEvent> getRestoreState() {
        MediatorLiveData<ActionModeItemEvent> liveData = new MediatorLiveData<>();

        liveData.addSource(this.updateCategory, new Observer<ActionModeItemEvent>() {
            @Override
            public void onChanged(ActionModeItemEvent event) {
                liveData.setValue(event);
            }

        });
        liveData.addSource(this.actionModeController.getItemEvents(), new Observer<ActionModeItemEvent>() {
            @Override
            public void onChanged(ActionModeItemEvent event) {
                liveData.setValue(event);
            }
        });
        liveData.addSource(this.repository.getCategoryUpdates(), new Observer<ActionModeItemEvent>() {
            @Override
            public void onChanged(ActionModeItemEvent event) {
                if (LandscapeOrganizerViewModel.this.restoring) {
                    onRestoringFinished(LandscapeOrganizerViewModel.this.repository.getCategories().getValue());
                }
                liveData.setValue(event);
            }

            private void onRestoringFinished(List<LandscapeCategory> value) {
                DebugLog.logDebugFormatted("LandscapeOrganizerViewModel", "onRestoringFinished:");
                LandscapeCategory author = ListUtils.first(value, new ListUtils.Filter<LandscapeCategory>() {
                    @Override
                    protected boolean condition() {
                        return "author".equals(getItem().key);
                    }
                });

                // A missing author category counts as empty. The toast reports restored or not
                // found, restoreDone posts false, and only a non-empty author category triggers a
                // scroll to its index.
                boolean hasItems = !(author == null || author.items.isEmpty());
                String message = Strings.get("Your landscapes restored");
                if (!hasItems) message = Strings.get("No landscapes found");

                ErrorMessage toast = new ErrorMessage(message, Toast.LENGTH_LONG);
                LandscapeOrganizerViewModel.this.toastState.postValue(toast);
                LandscapeOrganizerViewModel.this.restoreDone.postValue(false);

                if (hasItems) {
                    Integer pos = value.indexOf(author);
                    LandscapeOrganizerViewModel.this.scrollPosition.postValue(pos);
                }
                // Cleared last, so later category updates pass through without showing the restore
                // toast again.
                LandscapeOrganizerViewModel.this.restoring = false;
            }
        });
        return liveData;
    }

    /**
     * Publishes a result with a null id and result code 11 before asking the screen to close.
     */
    public void onCloseRequest() {
        selectLandscape(null, null, null, 11);
        this.closeRequest.setValue(new BindingChoiceState(false));
    }

    public LiveData<LandscapeOrganizerResult> getResult() {
        return this.resultState;
    }

    public LiveData<BindingPropertyState> getPropertyState() {
        return this.propertyState;
    }

    /**
     * Returned as mutable, so the UI can write menu state directly alongside toggleMenuState and
     * setMenuOpen.
     */
    public MutableLiveData<SpeedDialState> getMenuState() {
        return menuState;
    }

    public LiveData<ActionModeState> getScreenState() {
        return this.screenState;
    }

    public LiveData<Boolean> getLoaded() {
        return this.loaded;
    }

    public LiveData<LandscapeSelectionEvent> getSelectLandscape() {
        return this.selectLandscape;
    }

    public LiveData<BindingChoiceState> getChoiceState() {
        return this.choiceState;
    }

    public LiveData<PermissionDialogState> getPermissionRequest() {
        return this.permissionRequest;
    }

    public LiveData<IntentRequest> getIntentRequest() {
        return this.intentRequest;
    }

    public LiveData<ShowcaseState> getShowcaseState() {
        return this.showcaseState;
    }

    public LiveData<ErrorMessage> getToastState() {
        return this.toastState;
    }

    public LiveData<ScrollTarget> getScrollTarget() {
        return this.scrollTarget;
    }

    public CreateLandscapeController getCreateController() {
        return this.createController;
    }

    public LiveData<Integer> getScrollPosition() {
        return scrollPosition;
    }

    public LiveData<Boolean> getRestoreDone() {
        return restoreDone;
    }

    public LiveData<BindingChoiceState> getCloseRequest() {
        return closeRequest;
    }

    public LiveData<BindingChoiceState> getSelectCategory() {
        return this.selectCategory;
    }

    /**
     * The output LiveData fields are declared here but all assigned in the constructor, which runs
     * before any method can reach them.
     */
    private MutableLiveData<LoadingState> loadingState;

    private MutableLiveData<Boolean> loaded;

    private MutableLiveData<LandscapeSelectionEvent> selectLandscape;
    private MutableLiveData<ActionModeItemEvent> updateCategory;
    private MutableLiveData<ProgressState> progressState;

    private MutableLiveData<LandscapeOrganizerResult> resultState;
    private MutableLiveData<BindingPropertyState> propertyState;
    private MutableLiveData<SpeedDialState> menuState;

    private MutableLiveData<PermissionDialogState> permissionRequest;
    private MutableLiveData<IntentRequest> intentRequest;
    private MutableLiveData<ErrorMessage> toastState;
    private MutableLiveData<ActionModeState> screenState;
    private MutableLiveData<BindingChoiceState> selectCategory;
    private MutableLiveData<Integer> scrollPosition;
    private MutableLiveData<ScrollTarget> scrollTarget;
    private MutableLiveData<BindingChoiceState> choiceState;
    private MutableLiveData<Boolean> storageRequest;
    private MutableLiveData<ShowcaseState> showcaseState;

    private MutableLiveData<Boolean> restoreDone;
    private MutableLiveData<BindingChoiceState> closeRequest;
    private MutableLiveData<ProgressState> landscapeState;
    private MutableLiveData<Boolean> disposeTick;


    /**
     * Emits true after the fragment has stayed hidden for disposeDelay.
     */
    public LiveData<Boolean> getDisposeTick() {
        return disposeTick;
    }

    public LiveData<Boolean> getStorageRequest() {
        return storageRequest;
    }

    /**
     * Reports the unlock state captured at construction, not the current one.
     */
    public boolean isTutorialEnabled() {
        return this.tutorialEnabled;
    }
}
