package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.settings.HostModel;

/**
 * J20: the landscape organizer, opened as the main screen opens it for the home place, lists the
 * built-in landscapes and the server's showcase groups (Nature, and Cities which is premium). A
 * premium landscape stays locked: a tap on it offers the full version. A tap on a free showcase
 * landscape closes the organizer with that landscape chosen for the place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LandscapeOrganizerActivityTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// this build's edition is the unlimited one: the free one loads with no licence bought
		HostModel.edition = HostModel.Edition.FREE;
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void choosesAShowcaseLandscapeWhilePremiumOnesStayLocked() throws Exception {
		YoHost.getInstance().getModel().getLocationManager().selectLocation("#home", true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class)
				.putExtra("selectedLandscapeId", YoHost.getInstance().getDataFetcher().findLandscapeIdForLocation("#home"));
		LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
		RecyclerView categories = activity.findViewById(R.id.categories_list);

		RecyclerView cities = landscapesOf(categories, "Cities");
		View locked = cell(cities, 1);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.iv_locked).getVisibility());
		locked.performClick();
		TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unlock landscape", ((TextView) offer.findViewById(R.id.install_full_version)).getText().toString());
		assertFalse(activity.isFinishing());
		offer.dismiss();

		RecyclerView nature = landscapesOf(categories, "Nature");
		assertEquals(View.GONE, cell(nature, 1).findViewById(R.id.iv_locked).getVisibility());
		cell(nature, 1).performClick();
		TestHost.idleUntil(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(server.getUrl() + "/l/1002", shadowOf(activity).getResultIntent().getStringExtra("selectedLandscapeId"));
	}

	/** Scrolls the organizer to the category with this title and returns its row of landscapes. */
	private static RecyclerView landscapesOf(RecyclerView categories, String title) throws InterruptedException {
		RecyclerView[] found = new RecyclerView[1];
		TestHost.idleUntil(() -> {
			for (int i = 0; i < categories.getAdapter().getItemCount() && found[0] == null; i++) {
				categories.scrollToPosition(i);
				categories.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
				categories.layout(0, 0, 1080, 1920);
				RecyclerView.ViewHolder holder = categories.findViewHolderForAdapterPosition(i);
				TextView titleView = holder == null ? null : holder.itemView.findViewById(R.id.title);
				if (titleView != null && title.equals(titleView.getText().toString())) found[0] = holder.itemView.findViewById(R.id.list);
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static View cell(RecyclerView list, int position) throws InterruptedException {
		TestHost.idleUntil(() -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 600);
			return list.findViewHolderForAdapterPosition(position) != null;
		});
		return list.findViewHolderForAdapterPosition(position).itemView;
	}
}
