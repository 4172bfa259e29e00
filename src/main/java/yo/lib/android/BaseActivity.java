/*
 * Hosts one content fragment in an optional container and waits to set up content until a
 * RequestLoader reports loaded. onCreate checks the loader and drops a restored fragment when
 * content is not ready or the fragment disallows back. It then runs onReady at once or from the
 * loader's callback. onReady calls setupContent and, if the container is still empty, attaches the
 * result of createFragment. The destroyed and initialized flags gate these steps and the teardown
 * hooks, and back presses go first to the container's BaseFragment, then to handleBack.
 */
package yo.lib.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import rs.lib.DebugLog;
import rs.lib.RequestLoader;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.core.RsRunnable;
import yo.lib.YoStore;
import yo.lib.R;

public abstract class BaseActivity<F extends Fragment> extends AppCompatActivity {
	static {
		// Turns on AppCompat's loading of vector drawables from resources once per class load,
		// before any subclass instance inflates views.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	public static boolean debugLogging = false;
	/**
	 * -1 means no container, so fragment lookup, removal of a restored fragment and
	 * default-fragment attachment are all skipped.
	 */
	private int containerId = -1;
	private boolean destroyed;
	private Toolbar toolbar;
	private Bundle savedInstanceState;
	/**
	 * Set only once onReady has run; onDestroy calls onReleaseResources and onPostDestroy only
	 * when it is set, so those hooks never run for an activity whose content was never set up.
	 */
	private boolean initialized;
	private F contentFragment;
	/**
	 * Null means content is ready at once; otherwise isLoaded decides, and load is called with the
	 * onReady callback.
	 */
	private RequestLoader readyState;

	public BaseActivity(RequestLoader readyState, int containerId) {
		this(readyState);
		this.containerId = containerId;
	}

	public BaseActivity(RequestLoader readyState) {
		super();
		this.readyState = readyState;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass hook runs after the framework's onCreate but before savedInstanceState is
		// stored or readiness is checked.
		onPreCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		DebugLog.logCrashlytics(getClass().getSimpleName() + ".onCreate()");

		boolean ready = readyState == null || readyState.isLoaded();
		Fragment fragment = null;
		if (containerId != -1) fragment = getSupportFragmentManager().findFragmentById(containerId);
		boolean backEnabled = !(fragment instanceof BaseFragment) || ((BaseFragment)fragment).isBackEnabled();
		// A restored fragment is removed when content is not ready yet or its isBackEnabled
		// returns false; commitNow removes it synchronously, before setupContent and the container
		// lookup in initContent run.
		if (fragment != null && (!ready || !backEnabled)) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
		}

		// initContent reads the container again and overwrites this field when containerId is set
		// and the activity is not finishing.
		if (ready && fragment != null) {
			// XXX: cast not nice here
			contentFragment = (F)fragment;
		}
		
		RsRunnable onReady = () -> onReady();
		if (ready) {
			onReady.run();
		}
		else {
			// The loader calls onReady later; onReady rechecks destroyed because the callback may
			// arrive after the activity was destroyed.
			readyState.load(onReady);
		}
	}

	private void onReady() {
		if (destroyed) return;
		initialized = true;
		initContent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (debugLogging) DebugLog.logDebug(getClass().getSimpleName() + ".onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (debugLogging) DebugLog.logDebug(getClass().getSimpleName() + ".onResume()");
	}

	@Override
	protected void onPause() {
		if (debugLogging)  DebugLog.logDebug(getClass().getSimpleName() + ".onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (debugLogging) DebugLog.logDebug(getClass().getSimpleName() + ".onStop()");
		super.onStop();
	}

	@Override
	protected final void onDestroy() {
		if (debugLogging) DebugLog.logDebug(getClass().getSimpleName() + ".onDestroy()");
		// A second call throws when DebugFlags.enabled is set and otherwise returns without
		// running the hooks again.
		if (destroyed) {
			if (DebugFlags.enabled) throw new RuntimeException("Already destroyed");
			return;
		}
		destroyed = true;
		// Resources are released before super.onDestroy, onPostDestroy runs after it, and
		// contentFragment is cleared last.
		if (initialized) onReleaseResources();
		super.onDestroy();
		if (initialized) onPostDestroy();
		contentFragment = null;
	}

	@Override
	public void onBackPressed() {
		if (!isReady()) handleBack();

		BaseFragment fragment = null;
		// Only a BaseFragment in the container is asked; if its handleBackPressed returns true,
		// the activity does not navigate back.
		if (containerId != -1 && getSupportFragmentManager().findFragmentById(containerId) instanceof BaseFragment) {
			fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(containerId);
		}
		boolean backHandled = fragment != null && fragment.handleBackPressed();

		if (!backHandled) handleBack();
	}

	protected void onPreCreate(Bundle savedInstanceState) {

	}

	protected abstract void setupContent (Bundle savedInstanceState);

	/**
	 * Returning null leaves the container empty, and attachDefaultFragment then commits nothing.
	 */
	protected F createFragment (Bundle savedInstanceState) {
		return null;
	}

	protected void onReleaseResources () {

	}

	protected void onPostDestroy () {

	}

	public boolean isReady() {
		return readyState == null || readyState.isLoaded();
	}

	public F getContentFragment() {
		return contentFragment;
	}

	private void initContent() {
		if (destroyed) return;

		// When SystemContext.packageName is set, the dialog is shown in place of the content and
		// setupContent is not called.
		if (SystemContext.packageName != null) {
			showIncompatibleDialog();

			return;
		}
		
		setupContent(savedInstanceState);

		// fragment gets created in called activity's setupContent().
		if (containerId != -1 && !isFinishing()) {

			contentFragment = (F) getSupportFragmentManager().findFragmentById(containerId);

			// A default fragment is attached only when setupContent left the container empty, so a
			// fragment restored by the framework or added by the subclass is kept.
			if (contentFragment == null) {
				attachDefaultFragment();
			}
		}
	}

	protected void handleBack() {
		// On API level 29 (Q), when this activity is the task root and the fragment back stack is
		// empty, it finishes with finishAfterTransition instead of the default back behavior.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			finishAfterTransition();
		} 
		else {
			onBackPressedInner();
		}
	}

	/**
	 * Calls the framework's back handling directly, bypassing this class's onBackPressed override
	 * so handleBack does not loop back into the fragment check.
	 */
	private void onBackPressedInner () {
		super.onBackPressed();
	}

	protected Toolbar getToolbar() {
		// Looked up on first use and installed as the support action bar; if the layout has no
		// such view, the field stays null and the lookup repeats on the next call.
		if (toolbar == null) {
			toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		return toolbar;
	}

	public static void navigateUp(Activity activity, Class<? extends Activity> parentActivity) {
		// The parent declared in the manifest is tried first, then parentActivity; a
		// NameNotFoundException leaves upIntent null, which falls back to a back press.
		Intent upIntent = NavUtils.getParentActivityIntent(activity);

		if (upIntent == null && parentActivity != null) {
			try {
				upIntent = NavUtils.getParentActivityIntent(activity, parentActivity);
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (upIntent == null) {
			activity.onBackPressed();
		} else if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
			TaskStackBuilder taskBuilder = TaskStackBuilder.create(activity);
			taskBuilder.addNextIntentWithParentStack(upIntent);
			taskBuilder.startActivities();
		} else {
			NavUtils.navigateUpTo(activity, upIntent);
		}
	}

	private void showIncompatibleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String notFoundText = ":( " + SystemContext.packageName;

		builder.setMessage(
				Strings.get("This version of the app is not compatible with your device.")
				+ " "
				+ Strings.get("Please, install YoWindow from Google Play."));
		builder.setTitle(notFoundText);
		// The store button opens YoStore's buyUrl in a new task and finishes the activity;
		// dismissing the dialog also calls finish, so both paths end the activity.
		builder.setPositiveButton(Strings.get("Open Google Play"), (dialogInterface, which) -> onOpenStoreClick(dialogInterface, which));
		
		RuntimeException error = new RuntimeException("Resource NOT found dialog shown");
		// The exception is only reported as a non-fatal log entry, not thrown.
		com.crashlytics.android.Crashlytics.logException(error);
		
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(dialogInterface));
		dialog.show();
	}

	private void onOpenStoreClick(DialogInterface dialogInterface, int which) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		browserIntent.setData(Uri.parse(YoStore.geti().buyUrl));
		startActivity(browserIntent);
		finish();
	}
	
	private void onDialogDismissed(DialogInterface dialogInterface) {
		finish();
	}

	@Override
	public void finish() {
		DebugLog.logDebug(getClass().getSimpleName() + ".finish()");
		super.finish();
	}

	public RequestLoader getReadyState() {
		return readyState;
	}

	private void attachDefaultFragment() {
		contentFragment = createFragment(savedInstanceState);

		if (contentFragment != null) {
			getSupportFragmentManager().beginTransaction().replace(containerId, contentFragment).commit();
		}

		// Cleared after use so the saved bundle is not handed out again.
		savedInstanceState = null;
	}

	protected void showFragment(Fragment fragment) {
		// contentFragment is assigned even when null, but the container is replaced only for a
		// non-null fragment; both this method and replaceFragment need containerId to be set.
		contentFragment = (F)fragment;

		if (contentFragment != null) {
			getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
		}
	}

	public void replaceFragment(Fragment fragment) {
		contentFragment = (F)fragment;

		if (contentFragment != null) {
			getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_out, R.anim.fade_in)
				.replace(containerId, fragment).commit();
		}
	}
}
