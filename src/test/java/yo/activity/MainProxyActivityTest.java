package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J18: what a widget or a notification opens hands its intent on to the main screen, with the place
 * it names, and goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class MainProxyActivityTest {
	@Test
	public void handsTheWidgetsPlaceOnToTheMainScreen() {
		Intent widgetIntent = new Intent(RuntimeEnvironment.getApplication(), MainProxyActivity.class)
				.putExtra("locationId", "gn:2643743");
		MainProxyActivity proxy = Robolectric.buildActivity(MainProxyActivity.class, widgetIntent).setup().get();
		Intent next = shadowOf(proxy).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("gn:2643743", next.getStringExtra("locationId"));
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(proxy.isFinishing());
	}
}
