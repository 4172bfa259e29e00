/*
 * Relies on BaseActivity to wait for the host's loader and to place the fragment in
 * android.R.id.content. This class only creates the fragment and forwards intents, window focus,
 * leave hints and back presses to it. Each forward checks for null because these callbacks can
 * arrive before the fragment exists.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import yo.host.YoHost;
import yo.lib.android.BaseActivity;

/**
 * The TV launcher: once the host is loaded it shows TvRootFragment (the landscape with the
 * location navigation) and hands the activity callbacks on to it.
 */
public class TvActivity extends BaseActivity<TvRootFragment> {

    public TvActivity() {
        super(YoHost.getInstance().requestLoader, android.R.id.content);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
    }

    @Override
    protected TvRootFragment createFragment(Bundle savedInstanceState) {
        return new TvRootFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TvRootFragment fragment = getContentFragment();
        if (fragment != null) {
            fragment.onNewIntent(intent);
        } else {
            // With no fragment yet, the intent is stored through setIntent so getIntent returns it
            // later.
            setIntent(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        TvRootFragment fragment = getContentFragment();
        if (fragment != null) fragment.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        TvRootFragment fragment = getContentFragment();
        if (fragment != null) fragment.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        TvRootFragment fragment = getContentFragment();
        // A true result from the fragment consumes the back press; otherwise the default back
        // handling runs.
        if (fragment != null && fragment.onBackPressed()) return;
        super.onBackPressed();
    }
}
