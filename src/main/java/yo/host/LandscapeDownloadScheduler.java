/*
 * Tells listeners whenever the activity state changes and decides whether landscape downloads may
 * run now, which requires the app to be in the background. subscribe must be called before the
 * listeners signal can fire.
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import yo.host.remoteconfig.RemoteConfigController;

public class LandscapeDownloadScheduler {

	public Signal listeners = new Signal();

	public void subscribe() {
		YoHost.getInstance().getActivityCallbacks().stateListeners.add(this.downloadListener);
		YoHost.getInstance().notificationSignal.add((EventListener) this.stateListener);
	}

	/**
	 * Even in the background, downloads are refused while a notification is shown, unless the
	 * remote config flag schedule_downloads_when_foreground_service_2 is on.
	 */
	public boolean canDownload() {
		RemoteConfigController remoteConfigController = YoHost.getInstance().getRemoteConfigController();
		boolean result = isInReadyState();
		if (result && YoHost.getInstance().isNotificationShown() && !remoteConfigController.getConfigBoolean("schedule_downloads_when_foreground_service_2")) {
			return false;
		}
		return result;
	}

	private EventListener stateListener = (EventListener<Event>) event -> handleEvent(event);

	private static void handleEvent(Event event) {
	}

	public boolean isInReadyState() {
		return YoHost.getInstance().getActivityCallbacks().state == ActivityStateMonitor.STATE_BACKGROUND;
	}

	private EventListener downloadListener = new EventListener() {

		public void onEvent(Object e) {
			handleEvent((Event) e);
		}

		public void handleEvent(Event e) {
			LandscapeDownloadScheduler.this.listeners.dispatch((Object) null);
		}
	};
}
