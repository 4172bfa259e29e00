/*
 * Serves as the base for preference screens, deferring preference setup to subclasses until the
 * host is ready. onCreate checks the host activity and calls setupPreferences only when the host
 * is not a BaseActivity or its ready state is loaded. onCreateView removes list dividers. Both
 * listener callbacks return false and onCreatePreferences is empty, so subclasses build their
 * preferences in setupPreferences instead.
 */
package yo.host.ui.options;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import yo.lib.android.BaseActivity;

public abstract class BaseSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
    private boolean isHostReady;

    public BaseSettingsFragment(){
        setRetainInstance(false);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        setDivider(new ColorDrawable(0));
        setDividerHeight(0);
        return result;

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is stored before the branch, so a subclass created on a host that is still
        // loading gets no preferences from this call.
        this.isHostReady = this.checkHostActivity();
        if (this.isHostReady) {
            this.setupPreferences(savedInstanceState);
        }

    }

    private boolean checkHostActivity() {
        // A null activity or any activity that is not a BaseActivity counts as ready, so only a
        // BaseActivity whose ready state is not loaded blocks setup.
        return this.getActivity() instanceof BaseActivity ? ((BaseActivity)this.getActivity()).getReadyState().isLoaded() : true;
    }

    protected abstract void setupPreferences(Bundle savedInstanceState);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false tells the preference framework not to store the new value unless a
        // subclass overrides this.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
