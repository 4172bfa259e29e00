/*
 * Full-screen radar map screen: BaseActivity gets the host's request loader and the fragment
 * container id, setupContent hides the action bar and inflates the map layout, and createFragment
 * supplies a new RadarFragment.
 */
package yo.radar;

import android.os.Bundle;
import android.view.InflateException;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import rs.lib.calendar.Strings;
import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;

public class RadarActivity extends BaseActivity {
    public RadarActivity() {
        super(YoHost.getInstance().requestLoader, R.id.fragment_container);
    }

    @Override // yo.lib.android.BaseActivity
    protected void setupContent(Bundle bundle) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        try {
            setContentView(R.layout.activity_map);
        } catch (InflateException unused) {
            Toast.makeText(this, Strings.get("Error"), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override // yo.lib.android.BaseActivity
    protected Fragment createFragment(Bundle bundle) {
        return new RadarFragment();
    }
}
