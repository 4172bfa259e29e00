/*
 * Forwards its launch intent to MainActivity and closes without showing anything.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * What widgets and notifications open: hands the intent (action, data, extras) on to MainActivity
 * and finishes at once.
 */
public class MainProxyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getIntent());
		intent.setClass(this, MainActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, a MainActivity already at the top of its task gets the
		// intent through onNewIntent instead of a second instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// When the proxy is the root of its task, NEW_TASK starts MainActivity in the task that
		// matches its affinity.
		if (isTaskRoot()) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
