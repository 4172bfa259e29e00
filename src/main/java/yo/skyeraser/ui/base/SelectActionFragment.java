/*
 * Lists the ways to edit an existing landscape: it embeds a preference screen with entries for
 * erasing the sky, horizon level, pan and crop, and properties, and sends each tap to the matching
 * screen through FragmentNavigator. The erase, horizon and crop entries first check that the photo
 * data allows that edit and show a memory warning if not. Back navigation finishes the host
 * activity with its result.
 */
package yo.skyeraser.ui.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import rs.lib.calendar.Strings;

import yo.app.R;
import yo.skyeraser.data.LandscapeActions;
import yo.skyeraser.ui.fragment.FragmentNavigator;

public class SelectActionFragment extends BaseSkyEraserFragment {
    public SelectActionFragment() {
        super("SelectActionFragment");
    }

    /**
     * Back always finishes the activity, and returning true consumes it.
     */
    @Override
    public boolean isBusy() {
        this.getHostActivity().finishWithResult();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_landscape_actions_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The data holder is handed to the preference fragment through a public field before the
        // transaction commits; the click handlers read it later.
        ActionPreferences fragment = new ActionPreferences();
        fragment.landscapeActions = this.getDataHolder();
        // Uses the activity's fragment manager, with the container taken from this fragment's
        // layout.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.preference_container, fragment).commit();
    }

    @Override
    protected String getTitle() {
        return Strings.get("Edit Landscape");
    }

    @Override
    public boolean canSaveLandscape() {
        return true;
    }

    public static class ActionPreferences extends PreferenceFragmentCompat {
        public LandscapeActions landscapeActions;

        public ActionPreferences() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences are loaded here rather than in onCreatePreferences, and the titles are
            // replaced with localized strings.
            this.addPreferencesFromResource(R.xml.landscape_actions);
            this.findPreference("key_erase").setTitle(Strings.get("Erase the sky"));
            this.findPreference("key_horizon").setTitle(Strings.get("Horizon Level"));
            this.findPreference("key_crop").setTitle(Strings.get("Pan and Crop"));
            this.findPreference("key_props").setTitle(Strings.get("Properties"));
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * Maps the key to an action index and then to a handler. Example: "key_crop" gives 2 and
         * calls handleCropAction. An unknown key leaves -1, so nothing is opened, but the click
         * still goes to super. Properties opens without any memory check.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
            String key = preference.getKey();
            int action = -1;
            switch(key) {
                case "key_erase":
                    action = 0;
                    break;
                case "key_horizon":
                    action = 1;
                    break;
                case "key_crop":
                    action = 2;
                    break;
                case "key_props":
                    action = 3;
            }

            switch(action) {
                case 0:
                    this.handleEraseAction();
                    break;
                case 1:
                    this.handleHorizonAction();
                    break;
                case 2:
                    this.handleCropAction();
                    break;
                case 3:
                    FragmentNavigator.showColorFragment(fragmentManager, true, false);
            }

            return super.onPreferenceTreeClick(preference);
        }

        /**
         * When the photo data cannot be cropped, a warning is shown instead of the editor.
         */
        private void handleCropAction() {
            if (!this.landscapeActions.getPhotoData().canCrop()) {
                this.showMemoryWarning();
            } else {
                FragmentNavigator.showEditor(this.getActivity().getSupportFragmentManager(), false, true, true);
            }

        }

        private void handleHorizonAction() {
            if (!this.landscapeActions.getPhotoData().canEditHorizon()) {
                this.showMemoryWarning();
            } else {
                FragmentNavigator.showPreviewFragment(this.getActivity().getSupportFragmentManager(), true);
            }

        }

        private void handleEraseAction() {
            if (!this.landscapeActions.getPhotoData().canEraseSky()) {
                this.showMemoryWarning();
            } else {
                FragmentNavigator.showCorrectionFragment(this.getActivity().getSupportFragmentManager(), true, false, false);
            }

        }

        /**
         * The dialog cannot be cancelled; OK only dismisses it and the user stays on the list.
         */
        private void showMemoryWarning() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(Strings.get("Not enough memory.") + "\n" + Strings.get("Editing is not available."));
            builder.setCancelable(false);
            builder.setPositiveButton("OK", (dialog, which) -> ActionPreferences.onMemoryWarningDismissed(dialog, which));
            builder.show();
        }

        @SuppressWarnings("UnusedParameters")
        private static void onMemoryWarningDismissed(DialogInterface dialog, int which) {
        }
    }
}
