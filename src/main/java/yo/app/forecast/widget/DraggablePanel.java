/*
 * A vertically draggable HUD panel with two snap states, where slider state 0 means open. Drag
 * start, move and finish events from the slider drive the host screen's transition as
 * startTransition, then updateTransition with a 0..1 progress, then finishTransition; the onShown
 * and onHidden signals fire around each drag. After a drag ends, the new open or closed state is
 * saved to the feature flags on a later deferred tick, and it may start the swipe-down tutorial.
 * animateVisible slides the panel out of view or back in, and a guard blocks overlapping toggles.
 */
package yo.app.forecast.widget;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.DragEvent;
import rs.lib.gl.control.SlideController;
import rs.lib.signal.Signal;

import yo.activity.MainFragment;
import yo.activity.guide.GuideController;
import yo.activity.guide.HudSwipeController;
import yo.activity.guide.HudSwipeTutorial;
import yo.host.options.FeatureFlags;
import yo.host.options.GeneralOptions;

public class DraggablePanel extends Control {
    private final AbstractHudScreen host;

	protected SlideController slider;
	private final EventListener onDragStart = new EventListener () {
		@Override
		public void onEvent (Object e) {
			this.handleDragStart((DragEvent) e);
		}
		
		// e.reverse flips the open state passed to the host, so the transition runs toward the
		// other state from the current one.
		public void handleDragStart (DragEvent e) {
			animating = true;
            float y = getY();
            float progress = computeProgress(y);

			boolean isOpen = isOpen();
			if (e.reverse) {
				isOpen = !isOpen();
			}
            // Progress comes from the panel's current y, not the slider position; see
            // computeProgress for the mapping.
            host.startTransition(progress, isOpen);
            onShown.dispatch(null);
		}
	};
	private EventListener onDragMove = new EventListener() {
		@Override
		public void onEvent(Object e) {
			handleDragMove((Event)e);
		}

		public void handleDragMove (Event e) {
			float y = slider.getPosition();
			applyOffset(y);
		}
	};
	private EventListener onDragEnd = new EventListener() {
		@Override
		public void onEvent(Object e) {
			handleDragEnd((Event)e);
		}

		public void handleDragEnd (Event e) {
			host.finishTransition();
			// State 0 is the open snap state, matching isOpen.
			boolean isOpen = slider.getState() == 0;
			this.applyPanelState(isOpen);
			animating = false;
			onHidden.dispatch(null);
		}

		// The work is posted to the deferrer, so it runs after the drag has finished. It returns
		// early if the panel was disposed meanwhile, or if the stored flag already matches.
		// Closing starts the swipe-down tutorial only when that tutorial is not yet complete and
		// the host fragment is a MainFragment.
		private void applyPanelState(final boolean isOpen) {
			SystemContext.getInstance().taskRunner.getDeferrer().postLater(()->{
				if (DraggablePanel.this.isDisposed()) return null;
				boolean stateChange = FeatureFlags.isHudOpen() != isOpen;
				if (!stateChange) return null;
				FeatureFlags.setHudOpen(isOpen);
				if (isOpen) {
					GeneralOptions.markHudSwipedDown();
					yo.host.YoHost.getInstance().analyticsLogger.logEvent("fb_mobile_tutorial_completion");
				} else {
					GeneralOptions.markHudSwipedUp();
					androidx.fragment.app.Fragment v = host.getHost().getFragmentActivity();

					if (GeneralOptions.isTutorialSwipeDownComplete()) return null;
					if (!(v instanceof MainFragment)) return null;

					MainFragment mainFragment = (MainFragment) v;
					GuideController guideController = mainFragment.getGuideController();
					HudSwipeTutorial tutorial = new HudSwipeTutorial(guideController);
					tutorial.setMode(HudSwipeController.MODE_SWIPE_DOWN);
					tutorial.immediate = true;
					guideController.startGuide2(tutorial);
				}
				return null;
			});
		}
	};
    public Signal onShown = new Signal<Object>();
    public Signal onHidden = new Signal<Object>();

	private boolean animating = false;
	private boolean toggling = false;
	private float offset = 0;
	private boolean shown = false;

	/**
	 * The slider starts in state 1, the closed state, and uses two states. Its travel is 0..400
	 * until setOffset changes the maximum, and it has no inertia.
	 */
	public DraggablePanel(AbstractHudScreen host) {
        this.host = host;
        setInteractive(true);

		slider = new SlideController();
		slider.setDirection("vertical");
		slider.onStart.add(onDragStart);
		slider.onMove.add(onDragMove);
		slider.onFinish.add(onDragEnd);
		slider.setState(1);
		slider.setStateCount(2);
		slider.setMaxOffset(400f);
		slider.setMinOffset(0f);
		slider.setSnapOffset(0f);
		slider.inertia = false;
	}
	
	/**
	 * Unhooks the three slider listeners and detaches the slider through setShown(false).
	 */
	@Override
	protected void doDispose () {
		slider.onStart.remove(onDragStart);
		slider.onMove.remove(onDragMove);
		slider.onFinish.remove(onDragEnd);
        setShown(false);
	}

	/**
	 * Touches count only above the slider's current maximum offset, even where the control's
	 * bounds reach further down.
	 */
	@Override
	public boolean hitTest (float x, float y) {
		return super.hitTest(x, y) && y < getMaxOffset();
	}

	/**
	 * Calling it with the current value does nothing, so the slider is never attached or detached
	 * twice.
	 */
	public void setShown(boolean value) {
		if (shown == value) return;
		shown = value;
		if (value) {
			slider.attach(this);
		} else {
			slider.detach();
		}
	}


	/**
	 * Changes only the maximum offset and refreshes the slider; the same value returns before
	 * update.
	 */
	public void setOffset (float value) {
		if (slider.getMaxOffset() == value) return;
		slider.setMaxOffset(value);
		slider.update();
	}

	private float getMaxOffset () {
        return slider.getMaxOffset();
	}
	
	/**
	 * The y value is floored to a whole pixel, for example -100.7 becomes -101. The progress is
	 * still computed from the unfloored value.
	 */
	private void applyOffset(float value) {
		super.setY((float)Math.floor(value));
        offset = computeProgress(value);
	    host.updateTransition(offset);
	}

	
	public void reset () {
		slider.animateTo(0);
	}
	
	/**
	 * Calls made while a toggle animation is running are ignored. The toggle ends only when the
	 * one-shot onFinish listener runs. Showing animates back to the slider's current state. Hiding
	 * animates to -340 scaled by density, for example -680 at a density of 2.
	 */
	public void animateVisible (final boolean value) {
	    float density = this.getStage().getResourceManager().getScaleFactor();
	    if (toggling) {
	        return;
	    }
	    toggling = true;
        final DraggablePanel self = this;
	    slider.onFinish.addOnce((EventListener<Event>) e -> {
			self.onVisibilityAnimated(value, e);
		});
        if (value) {
            this.setVisible(true);
            slider.animateTo(slider.getState());
        }
        else {
            slider.animateTo(- 340f * density);
        }
	}

	private void onVisibilityAnimated(boolean value, Event e) {
		toggling = false;
		this.setVisible(value);
	}

	public SlideController getSlider() {
        return slider;
    }
	
	/**
	 * Maps y to 1 - clamp(-y / maxOffset, 0, 1). With maxOffset 400: y = 0 gives 1, y = -100 gives
	 * 0.75, and any y of -400 or less gives 0.
	 */
	private float computeProgress(float y) {
		return 1 - Math.min(1, Math.max(0, -y/slider.getMaxOffset()) );
	}

    public boolean isAnimating() {
        return animating;
    }

	public boolean isOpen() {
		return slider.getState() == 0;
	}
}
