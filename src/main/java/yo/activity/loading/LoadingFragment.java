/*
 * A fragment that shows the loading layout and disables back navigation through BaseFragment's
 * isBackEnabled hook. It keeps an optional views map, which clearViews empties after the base
 * class has destroyed the view.
 */
package yo.activity.loading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import yo.app.R;
import yo.lib.android.BaseFragment;

public final class LoadingFragment extends BaseFragment {
    private HashMap views;

    public LoadingFragment() {
        // Sets the tag BaseFragment uses when logging for this fragment.
        this.setLogTag("LoadingFragment");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loading_fragment, container, false);
    }

    @Override
    protected boolean isBackEnabled() {
        return false;
    }

    public void clearViews() {
        // The null check lets clearViews run safely when no map has been created.
        if(this.views != null) {
            this.views.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViews();
    }
}
