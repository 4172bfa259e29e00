/*
 * Builds the screens of the sky eraser flow as fragments and commits each one into
 * R.id.sky_eraser_fragment_container. Each public show method picks a fragment class and fills an
 * argument Bundle through createArgs, whose two flags travel under "arg_save_on_exit" and
 * "arg_finish_on_exit", sometimes with a "preview_mode" int. It then hands the fragment to
 * commitFragment. commitFragment either replaces the container's content or adds on top of it.
 * When asked, it pushes a back stack entry, which carries the FIRST_FRAGMENT_TAG name when asFirst
 * is set, and popToFirstFragment later uses that name as its pop target.
 */
package yo.skyeraser.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import rs.lib.util3.DebugFlags;
import yo.app.R;
import yo.skyeraser.ui.base.EditorFragment;
import yo.skyeraser.ui.base.EraseChoiceFragment;
import yo.skyeraser.ui.base.HorizonEditorFragment;
import yo.skyeraser.ui.base.HorizonFragment;
import yo.skyeraser.ui.base.NewEraserChoiceFragment;
import yo.skyeraser.ui.base.PreviewFragment;
import yo.skyeraser.ui.base.PreviewFragment2;
import yo.skyeraser.ui.base.PropertiesFragment;
import yo.skyeraser.ui.base.RotateFragment;
import yo.skyeraser.ui.base.SelectActionFragment;

public class FragmentNavigator {
	/**
	 * Back stack entry name, given only to transactions committed with both backstack and asFirst
	 * true; popToFirstFragment pops back to it.
	 */
	private static final String FIRST_FRAGMENT_TAG = "first_fragment";

	/**
	 * Both flags are always written, so the receiving fragment finds each key present, holding
	 * false, rather than absent.
	 */
	private static Bundle createArgs(boolean saveOnExit, boolean finishOnExit) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("arg_save_on_exit", saveOnExit);
		bundle.putBoolean("arg_finish_on_exit", finishOnExit);
		return bundle;
	}

	/**
	 * Shorthand that leaves finish-on-exit false.
	 */
	private static Bundle createArgs(boolean saveOnExit) {
		return createArgs(saveOnExit, false);
	}

    /**
     * The starting step never saves on exit but always finishes on exit.
     */
    public static void showOnboarding(FragmentManager manager, boolean asFirst, boolean backstack) {
        SelectActionFragment fragment = new SelectActionFragment();
        addFragmentWithArgs(manager, fragment, createArgs(false, true), backstack, asFirst);
    }

	/**
	 * Shows a RotateFragment through showCropEditor, with finish-on-exit off.
	 */
	public static void showHorizonEditor(FragmentManager manager, boolean asFirst, boolean backstack, boolean saveOnExit) {
        showCropEditor(manager, asFirst, backstack, saveOnExit, false);
	}

    /**
     * Shows a HorizonEditorFragment with preview_mode 3 through showPreviewEditor, with
     * finish-on-exit off.
     */
    public static void showEditor(FragmentManager manager, boolean asFirst, boolean backstack, boolean saveOnExit) {
        showPreviewEditor(manager, asFirst, backstack, saveOnExit, false);
    }

    /**
     * finishOnBack is stored under "arg_finish_on_exit", and the fragment also gets preview_mode
     * 3.
     */
    public static void showPreviewEditor(FragmentManager manager, boolean asFirst, boolean backstack, boolean saveOnExit, boolean finishOnBack) {
        HorizonEditorFragment fragment = new HorizonEditorFragment();
        Bundle args = createArgs(saveOnExit, finishOnBack);
        args.putInt("preview_mode", 3);
        addFragmentWithArgs(manager, fragment, args, backstack, asFirst);
    }


    public static void showCropEditor(FragmentManager manager, boolean asFirst, boolean backstack, boolean saveOnExit, boolean finishOnBack) {
        RotateFragment fragment = new RotateFragment();
        addFragmentWithArgs(manager, fragment, createArgs(saveOnExit, finishOnBack), backstack, asFirst);
    }


	/**
	 * batchMode lands in "arg_save_on_exit". This screen always gets a back stack entry, is never
	 * marked first, and gets preview_mode 2.
	 */
	public static void showPreviewFragment(FragmentManager manager, boolean batchMode) {
		PreviewFragment fragment = new PreviewFragment();
		Bundle args = createArgs(batchMode);
        args.putInt("preview_mode", 2);
		addFragmentWithArgs(manager, fragment, args, true, false);
	}

	/**
	 * Shows an EditorFragment that does not finish on exit.
	 */
	public static void showStarterFragment(FragmentManager manager, boolean backstack, boolean asFirst) {
        showCorrectionFragment(manager, backstack, asFirst, false);
	}

    /**
     * The editor step never saves on exit; only finishOnBack varies.
     */
    public static void showCorrectionFragment(FragmentManager manager, boolean backstack, boolean asFirst, boolean finishOnBack) {
        EditorFragment fragment = new EditorFragment();
        Bundle args = createArgs(false, finishOnBack);
        addFragmentWithArgs(manager, fragment, args, backstack, asFirst);
    }

    /**
     * Always pushed onto the back stack and never marked first.
     */
    public static void showColorFragment(FragmentManager manager, boolean saveOnExit, boolean finishOnBack) {
        PropertiesFragment fragment = new PropertiesFragment();
        Bundle args = createArgs(saveOnExit, finishOnBack);
        addFragmentWithArgs(manager, fragment, args, true, false);
    }

	/**
	 * Shows the same PropertiesFragment as showColorFragment, with finish-on-exit off.
	 */
	public static void showFinalFragment(FragmentManager manager, boolean saveOnExit) {
        showColorFragment(manager, saveOnExit, false);
	}

	/**
	 * Passes null args, so commitFragment skips setArguments and the fragment keeps whatever
	 * arguments it already had.
	 */
	private static void addFragment(FragmentManager manager, Fragment fragment, boolean backstack, boolean asFirst) {
        addFragmentWithArgs(manager, fragment, null, backstack, asFirst);
    }

    /**
     * Passes add as true, which makes commitFragment use replace rather than add.
     */
    private static void addFragmentWithArgs(FragmentManager manager, Fragment fragment, Bundle args, boolean backstack, boolean asFirst) {
        commitFragment(manager, fragment, args, backstack, asFirst, true);
    }

    /**
     * Arguments are attached before the transaction is built, so the fragment can read them when
     * it is created.
     */
    private static void commitFragment(FragmentManager manager, Fragment fragment, Bundle args, boolean backstack, boolean asFirst, boolean add) {
        if (args != null) {
            fragment.setArguments(args);
        }
		FragmentTransaction transaction = manager.beginTransaction();
        prepareTransaction(transaction);
        if (add) {
            // A step replaces the screen shown (which keeps its place on the back stack), so only
            // the shown step takes the menu and the button; the horizon preview is added over the
            // editor.
            transaction.replace(R.id.sky_eraser_fragment_container, fragment);
        } else {
            // With add false the new fragment is stacked over the current one, which stays in the
            // container underneath.
            transaction.add(R.id.sky_eraser_fragment_container, fragment);
        }
		if (backstack) {
			// A null name still records an entry that a back press undoes; it just cannot be
			// targeted by name.
			transaction.addToBackStack(asFirst ? FIRST_FRAGMENT_TAG : null);
		}
		// commit() runs asynchronously, and FragmentManager throws if the host has already saved
		// its state.
		transaction.commit();
    }

	/**
	 * DebugFlags.enabled chooses between the two choice screens, and neither gets arguments.
	 */
	public static void showEditorFragment(FragmentManager manager, boolean backstack) {
        if (DebugFlags.enabled) {
            addFragment(manager, new NewEraserChoiceFragment(), backstack, false);
        } else {
            addFragment(manager, new EraseChoiceFragment(), backstack, false);
        }
	}

    // Hook for customizing a transaction before it is used; currently does nothing.
    private static void prepareTransaction(FragmentTransaction transaction) {
    }

	/**
	 * The flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry named
	 * FIRST_FRAGMENT_TAG is popped together with every entry above it.
	 */
	public static void popToFirstFragment(FragmentManager manager) {
		manager.popBackStack(FIRST_FRAGMENT_TAG, 1);
	}

	/**
	 * Passes -1 as the horizon level, so the preview gets no "horizonLevel" argument.
	 */
	public static void showPreviewPhoto(FragmentManager supportFragmentManager, int previewMode, Bitmap bitmap) {
        showPhotoWithHorizon(supportFragmentManager, previewMode, -1, bitmap);
	}

    /**
     * The bitmap is handed to the fragment object directly, not through the Bundle, and the
     * fragment is added over the current screen with a back stack entry. A horizonLevel of -1 is
     * the no-level marker: 250 stores "horizonLevel"=250, while -1 leaves the key out.
     */
    public static void showPhotoWithHorizon(FragmentManager supportFragmentManager, int previewMode, int horizonLevel, Bitmap bitmap) {
        PreviewFragment2 fragment = new HorizonFragment();
        fragment.setPreviewBitmap(bitmap);
        Bundle args = new Bundle();
        args.putInt("preview_mode", previewMode);
        if (horizonLevel != -1) {
            args.putInt("horizonLevel", horizonLevel);
        }
        commitFragment(supportFragmentManager, fragment, args, true, false, false);
    }

}
