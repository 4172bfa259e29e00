/*
 * Base class for the sky eraser screens. It gets the shared PhotoData from the host activity and
 * shows progress in the activity's progress view, or in a fallback dialog when there is no such
 * view. It saves the landscape behind a storage permission gate and shows fading hint views.
 * onCreate reads the arguments and wires migration progress into a live data observer, and
 * onAttach binds the host activity. onViewCreated then either requests photo data or posts
 * onViewReady, and both routes end in onPhotoDataLoaded. A save starts in
 * saveWithStoragePermission and goes through either the storage wizard or a runtime permission
 * request, then an optional migration or overwrite prompt, before getDataHolder().save and
 * onComplete.
 */
package yo.skyeraser.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.util.Utils;
import yo.app.ActivityResultController;
import yo.app.R;
import yo.host.StoragePermissionWizard;
import yo.host.YoHost;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.actionmode.LandscapeMigrationController;
import yo.host.ui.landscape.livedata.OneShotLiveData;
import yo.host.ui.landscape.livedata.actionmode.ProgressState;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.LandscapeFileResolver;
import yo.skyeraser.core.LandscapeFileResolver.OnAcceptListener;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.data.LandscapeActions;
import yo.skyeraser.log.SkyEraserLog;
import yo.skyeraser.log.SystemUiHelper;
import yo.skyeraser.ui.view.ProgressView;
import yo.skyeraser.ui.view.TransientNotification;

public abstract class BaseSkyEraserFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, OnAcceptListener {
    private static final String TAG = BaseSkyEraserFragment.class.getCanonicalName();
    /**
     * Tag passed to every SkyEraserLog call, so log lines from each subclass can be told apart.
     */
    protected final String logTag;
    /**
     * Host activity cast in onAttach; subclasses reach it through getAcceptListener.
     */
    private AcceptListener acceptListener;
    /**
     * Created in onCreate; posts onViewReady and the delayed HideHintTask runs.
     */
    private Handler handler;
    /**
     * Both exit flags stay false unless the fragment arguments set them.
     */
    private boolean saveOnExit;
    private boolean finishOnExit;
    private ProgressDialog progressDialog;
    /**
     * Progress view owned by the host activity; while it is null, showProgress falls back to
     * progressDialog.
     */
    private ProgressView progressView;
    private boolean restored;
    /**
     * Hint view currently shown, or null once hideHint has started its fade out.
     */
    private View hintView;
    private boolean landscapeUpdated;
    /**
     * Time at which the current hint was shown, used as a token so that only the latest
     * HideHintTask hides it; zero after hideHint.
     */
    private long toastShownAt;
    /**
     * Holds at most one outstanding runtime permission request; a newer request replaces it.
     */
    private PermissionRequest pendingPermission;
    /**
     * Receives ProgressState values from the migration controller; onLandscapeStateChanged turns
     * them into showProgress and hideProgress calls.
     */
    private MutableLiveData<ProgressState> landscapeData;

    private LandscapeMigrationController migrationController;
    private ActivityResultController activityResults;
    private final StoragePermissionWizard storageWizard;

    public BaseSkyEraserFragment(String logTag) {
        this.logTag = logTag;
        // The storage wizard shares this controller, and onActivityResult forwards every activity
        // result into it, so the wizard's results reach it through this fragment.
        this.activityResults = new ActivityResultController(11);
        this.storageWizard = new StoragePermissionWizard(this, activityResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkyEraserLog.debug(logTag, "onCreate: state=%s", savedInstanceState);
        // The Handler is bound to the looper of the thread running onCreate, so posted tasks run
        // there.
        handler = new Handler();
        Bundle arguments = getArguments();
        if (arguments != null) {
            saveOnExit = arguments.getBoolean("arg_save_on_exit", false);
            finishOnExit = arguments.getBoolean("arg_finish_on_exit", false);
        }
        // True only when the saved state carries the flag written in onSaveInstanceState, i.e. the
        // fragment is being recreated.
        restored = savedInstanceState != null && savedInstanceState.getBoolean("extra_restored", false);

        // initialize landscape data object to receive state live data
        landscapeData = new OneShotLiveData<>();
        // The fragment is the lifecycle owner, so state changes are delivered only while it is
        // active.
        landscapeData.observe(this, this::onLandscapeStateChanged);
        migrationController = new LandscapeMigrationController();
        // Lets a running migration show and hide this fragment's progress UI through
        // landscapeData.
        migrationController.setProgressState(landscapeData);
    }

    private void onLandscapeStateChanged(ProgressState state) {
        if (state.visible) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        SkyEraserLog.debug(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Any instance rebuilt from this bundle will report isRestored() as true.
        outState.putBoolean("extra_restored", true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            acceptListener = (AcceptListener) activity;
            // Registers for back stack changes so onBackStackChanged can refresh the action bar
            // title.
            getFragmentManager().addOnBackStackChangedListener(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAcceptListener");
        }
        // This cast sits outside the try, so a host that is not a SkyEraserActivity fails here
        // with a plain ClassCastException.
        progressView = ((SkyEraserActivity) getActivity()).getProgressView();
    }

    protected AcceptListener getAcceptListener() {
        return acceptListener;
    }

    public void setSystemUiVisible(boolean visible) {
        // Subclasses that return false from shouldShowSystemUi make this method do nothing.
        if (shouldShowSystemUi()) {
            SystemUiHelper.update(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), visible, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        SkyEraserLog.info(logTag, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        SkyEraserLog.debug(logTag, "onStart");
    }

    @Override
    public void onStop() {
        SkyEraserLog.debug(logTag, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        SkyEraserLog.debug(logTag, "onDestroy");
        // Releases the result controller and stops any running migration before the fragment goes
        // away.
        activityResults.dispose();
        migrationController.cancelMigration();
        migrationController = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        SkyEraserLog.debug(logTag, "onDestroyView");
        // Runs the subclass recycle hook first, then removes progress so neither the view nor the
        // dialog outlives the fragment's view.
        recycle();
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResults.onActivityResult(requestCode, resultCode, data, false);
    }

    protected void recycle() {
        SkyEraserLog.debug(logTag, "recycle");
    }

    protected abstract String getTitle();

    public abstract boolean canSaveLandscape();

    protected void updateActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Returns quietly when detached or when the activity has no support action bar.
        if (activity == null || activity.getSupportActionBar() == null) {
            return;
        }
        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.setTitle(getTitle());
    }

    protected void showProgressDialog() {
        FragmentActivity activity = getActivity();
        // The non-null check keeps at most one dialog open; because it is not cancelable, only
        // dismissProgressDialog closes it.
        if (activity == null || progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(Strings.get("Please wait..."));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    protected boolean isProgressShown() {
        // Only the progress view counts here, so a shown fallback dialog does not make isBusy
        // return true.
        return progressView != null && progressView.getVisibility() == View.VISIBLE;
    }

    protected void showProgressView() {
        if (progressView == null) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        // The view is switched to an indeterminate bar with the generic wait text each time it is
        // shown.
        ProgressBar progressBar = progressView.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        TextView messageView = progressView.findViewById(R.id.progress_text);
        messageView.setText(Strings.get("Please wait..."));

    }

    protected void hideProgressView() {
        if (progressView == null) {
            return;
        }
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean requiresPhotoData = requiresPhotoData();
        SkyEraserLog.info(logTag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);
        // When data is missing the request path ends in onPhotoDataLoaded; otherwise onViewReady
        // is posted so it runs after onViewCreated returns.
        if (requiresPhotoData) {
            requestDefaultPhotoData();
        } else {
            handler.post(this::onViewReady);
        }
        // Applies the subclass's system UI choice directly, whatever the caller of
        // setSystemUiVisible asked for.
        SystemUiHelper.update(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), shouldShowSystemUi(), false);
    }

    protected boolean shouldShowSystemUi() {
        return true;
    }

    /**
     * Called once the view is created and no PhotoData request is needed.
     */
    private void onViewReady() {
        applyPhotoData();
    }

    private void applyPhotoData() {
        PhotoData photoData = getPhotoData();
        // With no PhotoData available, onPhotoDataLoaded is not called, so subclasses get no load
        // callback.
        if (photoData != null) {
            onPhotoDataLoaded(photoData);
        }
    }

    public void requestPhotoData(int requestId) {
        SkyEraserLog.info(logTag, "requestPhotoData");
        // The progress shown here is hidden in onPhotoDataLoaded, so overrides of that method must
        // call super or the progress stays up.
        showProgress();
        // canSaveLandscape is passed along with the request id, so each subclass declares whether
        // the loaded data must be saveable.
        getDataHolder().requestPhotoData(requestId, canSaveLandscape(), this::onPhotoDataReceived);
    }

    private void onPhotoDataReceived(PhotoData photoData) {
        SkyEraserLog.info(logTag, "onRequestFinished");
        onPhotoDataLoaded(photoData);
    }

    protected void showProgress() {
        SkyEraserLog.info(logTag, "showProgress");
        if (progressView != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    protected void hideProgress() {
        SkyEraserLog.info(logTag, "hideProgress");
        if (progressView != null) {
            hideProgressView();
        }
        // The dialog is dismissed even when a progress view exists, which covers a dialog opened
        // before the view was available.
        dismissProgressDialog();
    }

    public void onPhotoDataLoaded(PhotoData photoData) {
        SkyEraserLog.info(logTag, "onPhotoDataLoaded");
        hideProgress();
    }

    public final void requestDefaultPhotoData() {
        requestPhotoData(0);
    }

    protected boolean requiresPhotoData() {
        PhotoData photoData = getPhotoData();
        // For example, data whose thumbnail is null, or whose bitmaps were recycled after a screen
        // change, counts as missing and is requested again.
        return photoData == null || photoData.isBitmapsRecycled() || photoData.thumbnail == null;
    }

    protected PhotoData getPhotoData() {
        FragmentActivity activity = getActivity();
        // Returns null when detached or when the host does not implement LandscapeActions.
        if (activity != null && activity instanceof LandscapeActions) {
            return ((LandscapeActions) activity).getPhotoData();
        }
        return null;
    }

    protected void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.cancel();
        progressDialog = null;
    }

    public synchronized LandscapeActions getDataHolder() {
        Object activity = this.getActivity();

        try {
            // Casting an Object to an interface is checked at run time, so a host without
            // LandscapeActions throws here with a clearer message.
            return (LandscapeActions) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement SkyEraserDataHolder");
        }
    }

    @Override
    public void onBackStackChanged() {
        // Only the visible fragment updates the title, so hidden fragments on the back stack leave
        // it alone.
        if (isVisible()) {
            updateActionBar();
        }
    }

    public boolean isBusy() {
        if (isProgressShown()) {
            return true;
        }
        return false;
    }

    public FlagStore getHostActivity() {
        if (getActivity() instanceof FlagStore) {
            return (FlagStore) getActivity();
        }
        return null;
    }

    public BooleanSettingListener getHostListener() {
        if (getActivity() instanceof BooleanSettingListener) {
            return (BooleanSettingListener) getActivity();
        }
        return null;
    }

    public boolean getLandscapeUpdated() {
        return landscapeUpdated;
    }

    protected void setLandscapeUpdated(boolean value) {
        landscapeUpdated = value;
    }

    protected void saveWithStoragePermission(boolean asNew) {
        // Under scoped storage the storage wizard checks access; otherwise the legacy
        // WRITE_EXTERNAL_STORAGE runtime permission is requested.
        if (DebugLog.isScopedStorage) {
            beginSave(asNew);
        } else {
            requestStoragePermission(asNew);
        }
    }

    private void beginSave(boolean asNew) {
        YoHost host = YoHost.getInstance();
        // If the host's landscape storage is already available, the wizard is skipped and the save
        // starts at once.
        boolean hostHasPermission = host.getModel().getLandscapeStorage().isAvailable();
        if (hostHasPermission) {
            saveLandscape(asNew);
        } else {
            // Each save attempt that lacks permission listens for its own wizard result only.
            storageWizard.resultSignal.addOnce(result -> onSaveControllerResult(asNew, result));
            // The listener must be added before start so a result delivered during start is not
            // missed.
            storageWizard.start(StoragePermissionWizard.Mode.SAVE_LANDSCAPE);
        }
    }

    private void onSaveControllerResult(boolean asNew, StoragePermissionWizard.Result result) {
        boolean isOk = (result == StoragePermissionWizard.Result.OK);
        saveAfterPermissionCheck(isOk, asNew);
    }

    private void saveAfterPermissionCheck(boolean allowed, boolean saveAsNew) {
        // A denied or cancelled wizard ends the save here without any message.
        if (!allowed) {
            return;
        }

        if (MoveLandscapesToPermittedStorageTask.isMoveNeeded(getActivity())) {
            // The save goes ahead only after migrationDone fires; the result value is ignored.
            migrationController.migrationDone.addOnce(result -> onSaveDialogAccepted(saveAsNew, result));
            migrationController.startMigration();
        } else {
            saveLandscape(saveAsNew);
        }
    }

    private void onSaveDialogAccepted(boolean saveAsNew, Object result) {
        proceedSave(saveAsNew);
    }

    private void proceedSave(boolean asNew) {
        saveLandscape(asNew);
    }

    private void requestStoragePermission(boolean asNew) {
        // request permission
        requestPermission(granted -> saveLandscapeIfAllowed(asNew, granted), "android.permission.WRITE_EXTERNAL_STORAGE", 11);
    }

    private void saveLandscapeIfAllowed(boolean asNew, boolean granted) {
        // A denial shows the rationale, and its Retry button calls requestStoragePermission again,
        // so the loop lasts until the user grants or cancels.
        if (!granted) {
            showPermissionRationale(asNew);
            return;
        }
        saveLandscape(asNew);
    }

    private static void onRationaleCancelled(DialogInterface dialog, int which) {
    }

    private void saveLandscape(boolean saveAsNew) {
        PhotoData photoData = getDataHolder().getPhotoData();
        // The existence check runs only when overwriting; saving as new skips straight to the save
        // call.
        if (!saveAsNew) {
            LandscapeInfo info = getDataHolder().getPhotoData().landscapeInfo;
            // Overwriting requires PhotoData that reports isNew(); anything else is treated as a
            // state error and throws.
            if (!photoData.isNew()) {
                throw new IllegalStateException("It is NOT a new landscape");
            }
            boolean landscapeExists;
            if (DebugLog.isScopedStorage) {
                YoHost host = YoHost.getInstance();
                DocumentFile store = host.getModel().getLandscapeStorage().getDir("my");
                // Without the storage directory the save is abandoned with a short error toast.
                if (store == null) {
                    Toast.makeText(getActivity(), Strings.get("Error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The landscape exists if the directory holds a file with the name the resolver
                // derives from the landscape info.
                landscapeExists = store.findFile(LandscapeFileResolver.fileNameFor(info)) != null;
            } else {
                landscapeExists = getDataHolder().getFileResolver().exists(photoData, 1);
            }

            if (landscapeExists) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setTitle(Strings.get("Landscape"));
                    String message = Strings.format("The landscape \"{0}\" already exists. Overwrite it?", info.getManifest().getName());
                    builder.setMessage(message);
                    builder.setPositiveButton(Strings.get("Yes"), this::onOverwriteConfirmed);
                    builder.setNegativeButton(Strings.get("Cancel"), BaseSkyEraserFragment::onOverwriteCancelled);
                    builder.setCancelable(true);
                    builder.show();
                }
                // Returning here leaves the save to onOverwriteConfirmed; cancelling the dialog,
                // or being detached, means no save happens.
                return;
            }
        }

        showProgress();
        // Progress stays visible until onComplete reaches onSaveDone, which hides it.
        getDataHolder().save(this::notifySaveComplete);
    }

    private void onOverwriteConfirmed(DialogInterface dialog, int which) {
        showProgress();
        getDataHolder().save(this::notifySaveCompleteAfterConfirm);
    }

    private static void onOverwriteCancelled(DialogInterface dialog, int which) {
    }

    private void notifySaveCompleteAfterConfirm() {
        onComplete();
    }

    private void notifySaveComplete() {
        onComplete();
    }

    @Override
    public void onComplete() {
        // The host gets the updated flag under param_landscape_updated, and the local flag is set
        // too, before subclasses react in onSaveDone.
        getHostListener().set("param_landscape_updated", true);
        setLandscapeUpdated(true);
        onSaveDone();
    }

    public void showPermissionRationale(boolean asNew) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        String title = Strings.get(Strings.get("New landscape"));
        // The rationale dialog offers only Cancel, which does nothing, and Retry, which restarts
        // the permission request.
        alertDialogBuilder.setMessage(Strings.get("YoWindow requires a permission to store the landscape before using it."))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(Strings.get("Cancel"), BaseSkyEraserFragment::onRationaleCancelled)
                .setPositiveButton(Strings.get("Retry"), (dialog, which) -> onRationaleRetry(asNew, dialog, which));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void onRationaleRetry(boolean asNew, DialogInterface dialog, int which) {
        requestStoragePermission(asNew);
    }

    /**
     * Subclasses that override this must call super, or the progress shown for the save stays up.
     */
    protected void onSaveDone() {
        hideProgress();
    }

    protected void showHintForDuration(ViewGroup parentView, String text, long duration) {
        showTransientHint(parentView, text, false, duration);
    }

    protected void showHint(ViewGroup parentView, String text) {
        // A duration of -1 fails the duration > 0 check, so the hint stays until hideHint is
        // called.
        showTransientHint(parentView, text, false, -1);
    }

    protected void showTransientHint(ViewGroup parentView, String text, boolean instant, long duration) {
        SkyEraserLog.debug(logTag, "showHint: message=%s", text);
        // A hint already on screen fades out first, and hintView is then replaced below.
        if (hintView != null) {
            hideHint();
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The parent's first child is reused if there is one, so that child must be a
        // TransientNotification for the cast below to work.
        if (parentView.getChildCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            hintView = inflater.inflate(R.layout.view_transient_notification, parentView, false);
            parentView.addView(hintView);
        } else {
            hintView = parentView.getChildAt(0);
        }
        TextView messageText = hintView.findViewById(R.id.message);
        messageText.setText(text);

        View hint = hintView;
        final TransientNotification current = (TransientNotification) hintView;
        Animation fadeIn = AnimationUtils.loadAnimation(hint.getContext(), R.anim.fade_in);
        // Both fade animations last a fixed 500 ms with linear timing, overriding whatever the
        // animation resources set.
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The instant flag only chooses how the notification itself appears; the view
                // fade-in runs either way.
                if (instant) {
                    current.showInstantly();
                } else {
                    current.showFadingIn();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hint.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hint.startAnimation(fadeIn);

        // Example: a hint shown at time 1000 with duration 3000 posts a task carrying 1000; if
        // another hint sets toastShownAt to 1500 first, that task finds no match and leaves the
        // new hint alone.
        toastShownAt = System.currentTimeMillis();
        if (duration > 0) {
            handler.postDelayed(new HideHintTask(toastShownAt), duration);
        }
    }

    protected void hideHint() {
        // Resetting the token to zero cancels every pending HideHintTask without removing it from
        // the handler.
        toastShownAt = 0;
        if (hintView != null) {
            SkyEraserLog.debug(logTag, "hideToast");
            View hint = hintView;
            Animation fadeOut = AnimationUtils.loadAnimation(hint.getContext(), R.anim.fade_out);
            fadeOut.setDuration(500);
            fadeOut.setInterpolator(new LinearInterpolator());
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hint.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            hint.startAnimation(fadeOut);
            // The field is cleared at once while the local hint reference lets the fade-out
            // finish, so a new hint can start during the animation.
            hintView = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results arrive only while a request is pending; results for other permissions or request
        // codes leave it in place.
        if (pendingPermission == null) {
            return;
        }
        if (!rs.lib.util.CharUtils.INSTANCE.containsString(permissions, pendingPermission.permission)) {
            return;
        }
        if (pendingPermission.requestCode == requestCode) {
            // Only the first result is read, because requestPermission always asks for exactly one
            // permission.
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            pendingPermission.callback.onResult(granted);
            pendingPermission = null;
        }

    }

    protected SkyEraserActivity getSkyEraserActivity() {
        return (SkyEraserActivity) getActivity();
    }

    public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
        // Before Android M, permissions are granted at install, so the callback succeeds at once.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            callback.onResult(true);
            return;
        }

        // getActivity() is not null-checked, so this must be called while the fragment is
        // attached.
        int permissionStatus = getActivity().checkSelfPermission(permission);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        // Stored before requesting so onRequestPermissionsResult can match the reply by request
        // code and permission name.
        pendingPermission = new PermissionRequest(requestCode, callback, permission);
        requestPermissions(new String[]{permission}, requestCode);
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isRestored() {
        return restored;
    }

    protected boolean isSaveOnExit() {
        return saveOnExit;
    }

    protected boolean isFinishOnExit() {
        return finishOnExit;
    }

    private class HideHintTask implements Runnable {
        /**
         * Copy of toastShownAt taken when the task was posted.
         */
        private long scheduledTime;

        private HideHintTask(long scheduledTime) {
            this.scheduledTime = scheduledTime;
        }

        @Override
        public void run() {
            // Hides only if no newer hint or hideHint call has changed the token since this task
            // was posted.
            if (toastShownAt == scheduledTime && hintView != null) {
                hideHint();
            }
        }
    }

    /**
     * Links a pending permission request to its callback; onRequestPermissionsResult uses the code
     * and name to match the reply.
     */
    private class PermissionRequest {
        private PermissionCallback callback;
        private int requestCode;
        private final String permission;

        public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }
    }

    /**
     * Called once with the outcome: synchronously when the permission is already held, or later
     * from onRequestPermissionsResult.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }
}
