/*
 * Controls a "LIVE" button that is shown when the displayed moment is not live and playback is not
 * running; pressing it jumps the time bar to live. It follows moment changes and locale changes,
 * and refresh does no more than invalidate the host until createButton has made the button.
 * Showing and hiding slide the button's x between visibleX and hiddenX over 500 ms, except the
 * first change after show(), which is applied instantly.
 */
package yo.app.forecast.widget;

import rs.lib.DeviceConfig;
import rs.lib.animation.Animation2;
import rs.lib.animation.PropertyAnimator;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.SkinnedButton;

import yo.app.AppCore;

public class LiveButton {
	private AbstractHudScreen host;
	private SkinnedButton liveButton;
	private int visibleX = 0;
	private int hiddenX = 0;
	/**
	 * Last computed visibility; refresh acts only when this changes.
	 */
	private boolean visible;
	private PropertyAnimator animator;
	/**
	 * Target of the last animation, with NaN meaning none. Because NaN never equals a number, the
	 * check in animateX always passes after a reset.
	 */
	private float currentX = Float.NaN;
	private boolean enabled;
	private boolean hideImmediately;

	private EventListener moment = (EventListener<Event>) e -> onMomentChanged(e);

	private EventListener lockListener = new EventListener() {
		public void onEvent(Object e) {
			handle((Event)e);
		}

		public void handle(Event event) {
			// Locale changes arrive from Strings, so the text update is posted to the host's
			// thread controller.
			host.getThreadController().post(()->runUpdate());
		}

		private kotlin.Unit runUpdate() {
			updateText();
			return null;
		}
	};

	private EventListener buttonListener = new EventListener() {
		public void onEvent(Object e) {
			handle((Event)e);
		}

		public void handle(Event event) {
			host.getHost().getView().hud.getHeader().getTimeBar().selectLive();
			host.getHost().getAppViewController().beginUserChange();
			// Under emulated layout, focus moves to the overlay's default focus when the button
			// had it, because the button is about to hide.
			if(DeviceConfig.emulatedLayout && liveButton.isFocused()) {
				host.getOverlay().getDefaultFocus().setFocused(true);
			}
		}
	};

	public LiveButton(AbstractHudScreen host) {
		this.enabled = true;
		this.host = host;
		host.getHost().getModel().getMomentModel().moment.eventDispatcher.add(moment);
		Strings.onLocaleChange.add(lockListener);
		
	}
	
	public void dispose() {
		if(liveButton != null) {
			liveButton.pressDispatcher.remove(buttonListener);
		}
		host.getHost().getModel().getMomentModel().moment.eventDispatcher.remove(moment);
		Strings.onLocaleChange.remove(lockListener);
	}

	/**
	 * Makes a new button and stores it as liveButton; it starts hidden until refresh decides
	 * otherwise.
	 */
	public SkinnedButton createButton() {
		host.getStage().getResourceManager().getScaleFactor();
		SkinnedButton button = new SkinnedButton();
		liveButton = button;
		liveButton.setVisible(false);
		button.name = "yo-live-button";
		button.enabled = true;
		button.init();
		button.setScrollHost(host.getHudContainer());
		button.pressDispatcher.add(buttonListener);
		button.setInteractive(enabled);
		button.getLabel().setText(Strings.get("LIVE"));
		return button;
	}

	public void show() {
		hideImmediately = true;
		refresh();
	}

	private void onMomentChanged(Event e) {
		refresh();
	}

	private void updateText() {
		getButton().getLabel().setText(Strings.get("LIVE"));
		getButton().invalidate();
	}

	public void refresh() {
		if(liveButton == null) {
			host.invalidate();
			return;
		}

		AppCore appHost = host.getHost();
		boolean isVisible = !appHost.getModel().getMomentModel().moment.isLive() && !host.getHost().getAppViewController().isPlaying();
		// Layout mode 2 always hides the button. An unchanged result returns early so a running
		// slide isn't restarted.
		isVisible = isVisible && host.getLayoutMode() != 2;
		if(visible == isVisible) return;
		visible = isVisible;
		host.invalidate();
		// The first change after show() is applied without animation
		if(hideImmediately) {
			liveButton.setVisible(isVisible);
			hideImmediately = false;
			// Resetting currentX means the next animateX call always starts a slide, even to the
			// same x.
			currentX = Float.NaN;
		}
		else if (isVisible) {
			liveButton.setFocusable(true);
			// A button without a parent only becomes focusable and does not move until the next
			// change.
			if (liveButton.parent != null) {
				animateX((float)visibleX);
			}

		} else {
			liveButton.setFocusable(false);
			animateX((float)hiddenX);
		}
	}

	/**
	 * The first call only builds the animator and places the button at x, without playing. Later
	 * calls retarget and restart it. The listener shows the button when a slide starts and, when
	 * it ends, applies the current visible flag. For example, when hiding to hiddenX 500 the
	 * button slides to 500 and then becomes invisible.
	 */
	private void animateX(float x) {
		if(currentX == x) return;
		currentX = x;
		PropertyAnimator anim = animator;
		if(anim == null) {
			anim = PropertyAnimator.ofFloat(liveButton, "x", new float[0]);
			anim.setDuration(500L);
			animator = anim;
			liveButton.setX(x);
			anim.addListener(new Animation2.AnimationListener(){
				public void onAnimationStart(Animation2 animation){
					liveButton.setVisible(true);
				}
				public void onAnimationEnd(Animation2 animation){
					liveButton.setVisible(visible);
				}
				public void onAnimationCancel(Animation2 animation){}
				public void onAnimationRepeat(Animation2 animation){}
			});
		} else {
			anim.setFloatValues(new float[]{x});
			if (anim.isRunning()) {
				anim.cancel();
			}
			anim.start();
		}
	}

	public SkinnedButton getButton() {
		return liveButton;
	}

	/**
	 * A new position re-animates only while the button is in that state; otherwise it is used on
	 * the next change.
	 */
	public void setVisibleX(int x) {
		if(visibleX == x) return;
		visibleX = x;
		if(visible) {
			animateX((float)x);
		}
	}

	public void setHiddenX(int x) {
		if(hiddenX == x) return;
		hiddenX = x;
		if(!visible) {
			animateX((float)x);
		}
	}
}
