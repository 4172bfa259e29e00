/*
 * Opens the TV search with a two-letter query and moves the looper clock 300 ms ahead. It then
 * checks that the hint asks for 3 characters, that the result adapter is empty and that the
 * activity stays open. No local server is loaded here.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.app.R;
import yo.host.YoWindowApplication;

/**
 * A harmless mistake the search checks: a name of fewer than 3 letters is not looked up; the
 * screen asks for at least 3 characters and shows no result rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, qualifiers = "w960dp-h540dp-land-television")
public class TvSearchShortQueryTest {
	@Test
	public void tooShortANameAsksForThreeCharacters() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvSearchActivity.class)
				.putExtra("extraLocationServerUrl", "http://127.0.0.1:9")
				.putExtra("extraLanguage", "en");
		TvSearchActivity activity = Robolectric.buildActivity(TvSearchActivity.class, intent).setup().get();
		LocationSearchFragment search = (LocationSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_dock);

		// Two letters, one below the minimum.
		search.setSearchQuery("Pa", true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		TextView hint = activity.findViewById(R.id.search_underline_hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("Enter at least 3 characters", hint.getText().toString());
		// An empty adapter means no result rows are shown.
		assertEquals(0, search.getAdapter().size());
		// A short query must not close the search.
		assertFalse(activity.isFinishing());
	}
}
