/*
 * Feeds a push to YoFirebaseMessagingService by calling onMessageReceived directly with a
 * RemoteMessage built from a Bundle. It then inspects the notification posted under id 20 and the
 * main-screen intent saved in that notification's PendingIntent. The same Bundle is reused for a
 * second push with only landscapeId changed, so the two notifications differ only in that extra.
 */
package yo.host.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import localserver.LocalServer;
import yo.activity.MainActivity;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * A push message with a notification part, handed to YoFirebaseMessagingService as Firebase
 * hands it on, is shown as a notification with its title and text; a tap opens the main screen with
 * the message's data as extras, a later push's with its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YoFirebaseMessagingServiceTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsThePushAndOpensTheMainScreenWithItsData() throws Exception {
		Bundle push = new Bundle();
		// The gcm.n.* keys make up the notification part that RemoteMessage reads; landscapeId has
		// no such prefix and travels as data.
		push.putString("gcm.n.e", "1");
		push.putString("gcm.n.title", "New landscapes");
		push.putString("gcm.n.body", "Three new landscapes to see");
		push.putString("landscapeId", "lc:123");
		YoFirebaseMessagingService service = Robolectric.buildService(YoFirebaseMessagingService.class).create().get();
		// Called on the test thread; the notification may be posted later, so the next steps idle
		// until it appears.
		service.onMessageReceived(new RemoteMessage(push));
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestHost.idleUntil(() -> shadowOf(nm).getNotification(20) != null);
		Notification n = shadowOf(nm).getNotification(20);
		assertEquals("New landscapes", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Three new landscapes to see", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The saved intent is what a tap would start; its extras carry the push's data.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("lc:123", open.getStringExtra("landscapeId"));

		// the large icon is the launcher bitmap; a push's sound falls back to the app's own chimes
		// (from API 26 the channel's sound plays, so the notification does not carry it)
		assertNotNull(n.getLargeIcon());
		// getIdentifier returns 0 when the raw resource is missing, so this only proves that the
		// chimes sound ships with the app.
		assertNotEquals(0, service.getResources().getIdentifier("chimes_notification", "raw", service.getPackageName()));

		// a second push, the first one not yet opened: its notification opens with its own data
		push.putString("landscapeId", "lc:456");
		service.onMessageReceived(new RemoteMessage(push));
		// Waits by reference: the notification under id 20 must become a new object replacing the
		// first.
		TestHost.idleUntil(() -> shadowOf(nm).getNotification(20) != n);
		// The replacement's content intent must hold lc:456, not the first push's lc:123.
		assertEquals("lc:456", shadowOf(shadowOf(nm).getNotification(20).contentIntent).getSavedIntent().getStringExtra("landscapeId"));
	}
}
