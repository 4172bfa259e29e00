/*
 * Handles an intent opened from a notification. It logs a "notifications" event with the
 * notification's id, then takes the first action that applies. A newer versionCode shows the
 * update dialog; a landscape extra shows the open dialog. Otherwise the id picks a guide, started
 * immediately, or a URL to view. release drops the fragment, after which handleIntent cannot run.
 */
package yo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.calendar.Strings;
import rs.lib.util.Utils;

import yo.activity.guide.EggHuntGuide;
import yo.activity.guide.GuideController;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.activity.guide.SaleDialogGuide;

public class NotificationIntentHandler {
	private static String photoLandscapeAction = "photoLandscape";
	private static String easterEggHuntAction = "easterEggHunt";
	private static String saleAction = "sale";
	private static String urlAction = "url";
	private MainFragment owner;

	public NotificationIntentHandler(MainFragment fragment) {
		owner = fragment;
	}

	public void release() {
		owner = null;
	}

	public void handleIntent (Intent intent) {
		String title = intent.getStringExtra("title");
		String text = intent.getStringExtra("message");
		String id = intent.getStringExtra("id");
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		SystemContext.getInstance().firebaseAnalytics.logEvent("notifications", bundle);

		// A missing or non-numeric versionCode leaves -1, which skips the update check. For
		// example, "120" against an installed 118 shows the update dialog.
		int updateVersionCode = -1;
		try {
			updateVersionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
		}
		catch (NumberFormatException e) {
			DebugLog.logException(e);
		}
		boolean needUpdate = false;
		if (updateVersionCode != -1) {
			int versionCode = ActivityLauncher.getVersionCode(owner.getActivity());
			needUpdate = versionCode < updateVersionCode;
		}

		GuideController guide = owner.getGuideController();
		if (needUpdate) {
			guide.showUpdateDialog(title);
			return;
		}
		
		String landscape = intent.getStringExtra("landscape");
		if (landscape != null) {
			guide.showOpenDialog(title, text, landscape);
			return;
		}



		// Without an id nothing further happens. Unknown ids also do nothing.
		if (id == null) return;
		if (Utils.areEqual(id, photoLandscapeAction)) {
			PhotoLandscapeGuide p = new PhotoLandscapeGuide(guide);
			p.immediate = true;
			guide.startGuide2(p);
		}
		else if (Utils.areEqual(id, saleAction)) {
			SaleDialogGuide p = new SaleDialogGuide(guide);
			p.immediate = true;
			guide.startGuide2(p);
		}
		else if (Utils.areEqual(id, easterEggHuntAction)) {
			EggHuntGuide p = new EggHuntGuide(guide);
			p.immediate = true;
			guide.startGuide2(p);
		}
		else if (Utils.areEqual(id, urlAction)) {
			String url = intent.getStringExtra("url");
			if (url == null) return;
			Activity activity = owner.getActivity();
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A missing viewer shows an error toast; other failures are only logged.
			try {
				activity.startActivity(viewIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, Strings.get("Error"), Toast.LENGTH_SHORT).show();
			}
			catch (Exception e) {
				DebugLog.logException(e);
			}
		}

	}

}
