/*
 * Subscribes a listener to the wallpaper model's moment model so that each moment change flushes
 * the current controller's deferrer and then requests a redraw of the wallpaper. setSubscribed
 * toggles the subscription and ignores repeated requests for the same state; disable simply
 * unsubscribes.
 */
package yo.wallpaper;

import rs.lib.DebugLog;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.model.location.moment.MomentModel;

public class BackgroundUpdater {
	private WallpaperController owner;
	private EventListener momentListener = new EventListener() {
		public void onEvent(Object e) {
            onMomentModelChanged((Event) e);
        }

        public void onMomentModelChanged(Event e) {
			DebugLog.logDebug("BackgroundUpdate.onMomentModelChange()");
			// Deferred work is flushed before the redraw is requested, so the redraw follows the
			// pending updates.
			ControllerRegistry.getCurrent().getDeferrer().flush();
			owner.getWallpaper().requestRedraw();
		}
	};
	private boolean subscribed = false;

	public BackgroundUpdater(WallpaperController controller) {
		owner = controller;
	}

	public void disable() {
		setSubscribed(false);
	}

	public void setSubscribed(boolean enabled) {
		// Returning on an unchanged state keeps the listener from being added twice or removed
		// when not added.
		if (subscribed == enabled) return;
		subscribed = enabled;
		MomentModel momentModel = owner.getWallpaper().getModel().getMomentModel();
		if (!enabled) {
			momentModel.onChange.remove(momentListener);
		} else {
			momentModel.onChange.add(momentListener);
		}
	}
}
