/*
 * Shows a system notification when new landscapes become available for the home location. start
 * subscribes to location manager changes, which move the info listener to whichever location is
 * home, and to changes of the home LocationInfo. On each info change, if landscape notifications
 * are enabled, it asks the location manager which landscapes to announce, loads the first one's
 * thumbnail with Picasso and marks all of them notified. When the bitmap arrives, showNotification
 * builds a big-picture notification, logs an analytics event with the landscape id and posts it.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.calendar.Strings;
import rs.lib.util.Utils;

import yo.activity.AlarmIntents;
import yo.app.R;
import yo.host.YoHost;
import yo.host.options.NotificationPrefs;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.LandscapeServer;

public class LandscapeNotificationController {
	private final Context context;
	/**
	 * Created on first use on Android O and later, then reused for every later notification.
	 */
	private NotificationChannel channel;
	/**
	 * Carries the id of the landscape whose thumbnail is loading into the asynchronous Picasso
	 * callback; it is cleared once the notification is posted.
	 */
	private String landscapeId;


	public LandscapeNotificationController(Context context) {
		this.context = context;
	}

	private LocationInfo locationInfo;
	
	private EventListener locationListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			handleHomeChange((Event)e);
		}

		public void handleHomeChange(Event e) {
			LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
			String id =  lm.resolveHomeId();
			// The listener is rebound only when the home id differs from the watched info, so
			// repeated events don't add duplicate listeners; the old info's listener is removed
			// first.
			if (locationInfo == null || !Utils.areEqual(locationInfo.getId(), id)) {
				if (locationInfo != null) locationInfo.onChange.remove(locationInfoListener);
				locationInfo = LocationInfoCollection.geti().get(id);
				// When the home id has no LocationInfo, nothing is watched and locationInfo stays
				// null, so the next location change tries again.
				if (locationInfo != null) locationInfo.onChange.add(locationInfoListener);
			}
		}
	};

	public void start() {
		LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
		lm.onChange.add(locationListener);
		String homeLocationId = lm.resolveHomeId();
		locationInfo = LocationInfoCollection.geti().get(homeLocationId);
		// Unlike the change handler, start treats a missing home LocationInfo as fatal.
		if (locationInfo == null) throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeLocationId);
		locationInfo.onChange.add(locationInfoListener);
	}

	private EventListener<Event> locationInfoListener = (Event e) -> {
		onServerLocationInfoUpdate(e);
	};

	private void onServerLocationInfoUpdate(Event e) {

		if (!NotificationPrefs.isLandscapeNotificationsEnabled()) return;
		LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
		String locationId = lm.resolveHomeId();
		String[] list = lm.findLandscapesToNotifyAbout(locationId);
		boolean notify = list.length != 0;
		DebugLog.logDebug("handleServerLocationInfoUpdate: notify=" + notify);
		if (!notify) return;
		loadNotificationImage(list);
		// Landscapes are marked notified as soon as the thumbnail request is issued, before the
		// bitmap has arrived or failed.
		lm.markAllLandscapesNotified(locationId);
	}
	
	private void loadNotificationImage(String[] list) {
		// Only the first landscape's thumbnail is shown, whatever the list length; the caller has
		// already returned on an empty list.
		String id = list[0];
		String url = LandscapeServer.resolvePhotoThumbnailUrl(id);
		landscapeId = id;
		// Picasso holds a Target only by weak reference, so the target lives in a field to survive
		// until the load ends.
		Picasso.get().load(url).into(bitmapTarget);
	}

	private void showNotification(Bitmap bitmap) {
		Context context = SystemContext.getInstance().getContext();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context);
		NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

		LocationInfo info = LocationInfoCollection.geti().get(YoHost.getInstance().getModel().getLocationManager().resolveHomeId());
		// If the home location has no info by the time the bitmap arrives, nothing is posted and
		// landscapeId stays set.
		if (info == null) return;
		String title = info.formatTitle();
		title += ". " + Strings.get("New landscapes added");

		style.setSummaryText(title);

		Drawable logo = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
		// The launcher drawable is rendered into a transparent bitmap of its intrinsic size,
		// because bigLargeIcon takes a Bitmap.
		Bitmap largeIcon = Bitmap.createBitmap(logo.getIntrinsicWidth(), logo.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		largeIcon.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(largeIcon);
		logo.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		logo.draw(canvas);
		
		style.bigLargeIcon(largeIcon);
		style.bigPicture(bitmap);
		
		style.setSummaryText(title);
		builder.setStyle(style);
		
		builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
		builder.setContentTitle(title);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setAutoCancel(true);
		String channelId = "landscapes";
		String channelName = Strings.get("New landscapes added");
		
		// Notification channels exist only from Android O on; the channel is registered once per
		// controller, and its id must be set on the builder there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (channel == null) {
				channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}
			builder.setChannelId(channelId);
		}

		Intent intent = AlarmIntents.createMainIntent(context);
		intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
		
		// With the fixed request code 33 and FLAG_UPDATE_CURRENT, each posting reuses the same
		// pending intent and refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 33, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		title = Strings.get("New landscapes added");
		builder.setContentTitle(title);
		
		Notification nativeNotification = builder.build();
		Bundle bundle = new Bundle();
		bundle.putString("landscapeId", landscapeId);
		SystemContext.getInstance().firebaseAnalytics.logEvent("new_landscape_notification", bundle);
		DebugLog.logDebug("new_landscape_notification, id=" + landscapeId);
		landscapeId = null;

		// With a fixed id, a newer landscape notification replaces the previous one instead of
		// stacking.
		int id = 31;
		notificationManager.notify(id, nativeNotification);
	}

	private Target bitmapTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        	// Picasso delivers target callbacks on the main thread, so the notification is built
        	// there.
        	showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
}
