/*
 * Opens LandscapeOrganizerActivity as the main screen would for the home place and gives tests
 * ways to reach its views. A RecyclerView binds view holders only for positions it has laid out,
 * and these tests never draw a screen. So category, cell and add poll TestHost.idleUntil, force a
 * measure and layout at 1080 pixels wide on each poll and stop once the wanted view exists.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;

/**
 * The landscape organizer as the main screen opens it for the home place, and what a user taps in it.
 */
public class OrganizerScreen {
	/**
	 * Fully set up (created, started and resumed) before the constructor returns.
	 */
	public final LandscapeOrganizerActivity activity;
	/**
	 * The outer vertical list with one item per category; each item holds its own horizontal
	 * landscape row.
	 */
	public final RecyclerView categories;

	public OrganizerScreen() {
		// Home is selected first so that the landscape id looked up for "#home" on the next line
		// matches the place the organizer opens for.
		YoHost.getInstance().getModel().getLocationManager().selectLocation("#home", true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class)
				.putExtra("selectedLandscapeId", YoHost.getInstance().getRandomLandscapeSettings().findLandscapeIdForLocation("#home"));
		// setup() runs the activity through create, start and resume, as a launch would.
		activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
		categories = activity.findViewById(R.id.categories_list);
	}

	/** Scrolls to the category with this title and returns its row of landscapes. */
	public RecyclerView landscapesOf(String title) throws InterruptedException {
		return category(title).findViewById(R.id.list);
	}

	/** Scrolls to the category with this title and returns its view. */
	public View category(String title) throws InterruptedException {
		// A one-element array lets the lambda store its result, because a lambda can capture only
		// effectively final locals.
		View[] found = new View[1];
		TestHost.idleUntil(() -> {
			// Each poll rescans from position 0, because the adapter's item count can grow while
			// categories load. It stops at the first title that matches.
			for (int i = 0; i < categories.getAdapter().getItemCount() && found[0] == null; i++) {
				categories.scrollToPosition(i);
				// scrollToPosition takes effect only on the next layout; laying out 1920 pixels
				// tall makes the holder at i exist to be found.
				layout(categories, 1920);
				RecyclerView.ViewHolder holder = categories.findViewHolderForAdapterPosition(i);
				// The holder is null when position i was not laid out, and an item without a title
				// view is skipped.
				TextView titleView = holder == null ? null : holder.itemView.findViewById(R.id.title);
				if (titleView != null && title.equals(titleView.getText().toString())) found[0] = holder.itemView;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The landscape cell at this position of a row. */
	public static View cell(RecyclerView row, int position) throws InterruptedException {
		TestHost.idleUntil(() -> {
			// A 600-pixel-high layout binds the row's cells so the holder at this position can
			// appear.
			layout(row, 600);
			return row.findViewHolderForAdapterPosition(position) != null;
		});
		return row.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Opens the add button's menu and taps its item with this id (browse, device_gallery, camera). */
	public void add(int itemId) throws InterruptedException {
		SpeedDialView speedDial = activity.findViewById(R.id.speedDial);
		speedDial.getMainFab().performClick();
		// The menu's items exist only after the main button opens it, so the wait polls for the
		// item's id.
		TestHost.idleUntil(() -> speedDial.findViewById(itemId) != null);
		((FabWithLabelView) speedDial.findViewById(itemId)).getFab().performClick();
	}

	/**
	 * Measure must come before layout; both use an exact 1080-pixel width, and the caller chooses
	 * the height.
	 */
	private static void layout(View view, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, height);
	}
}
