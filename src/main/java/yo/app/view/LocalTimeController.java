/*
 * Moves the main moment's local time for the UI, animating larger jumps. A target before the
 * current local time makes the moment live instead. scrubTo sets a target within an hour directly;
 * otherwise a PropertyAnimator animates localTimeMs over 350 ms, and its end listener may go live
 * and always dispatches changed. beginUserChange sets resetPending so its scrub ends live;
 * scrollToMoment and stopPanning only track the panning flag reported by isActive.
 */
package yo.app.view;

import rs.lib.android.anim.InterpolatorUtil;
import rs.lib.animation.Animation2;
import rs.lib.animation.AnimationListener;
import rs.lib.animation.PropertyAnimator;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;

import yo.app.AppCore;

public class LocalTimeController {
	private PropertyAnimator localTimeWatcher;
	private AppCore host;
	/**
	 * Set by dispose, so an animation end that arrives afterwards is ignored.
	 */
	private boolean disposed;
	public Signal changed = new Signal<>();
	private boolean resetPending = false;
	private boolean panning = false;

	public LocalTimeController(AppCore host) {
		this.host = host;
		Moment moment = this.host.getModel().getMomentModel().moment;
		localTimeWatcher = PropertyAnimator.create(moment, "localTimeMs");
		localTimeWatcher.setInterpolator(InterpolatorUtil.create(host.getContext()));
		localTimeWatcher.addListener(timeListener );
	}
	
	public void dispose() {
		disposed = true;
		localTimeWatcher.cancel();
		localTimeWatcher.removeListener(timeListener );
	}
	
	public void syncFromMoment(Moment moment) {
		// A live source makes this moment live; otherwise its local time goes through
		// setLocalTime, which may still go live.
		if (moment.isLive()) {		
			host.getModel().getMomentModel().moment.goLive();
			return;
		}
		setLocalTime(moment.getLocalTimeMs());
	}
	
	
	
	public void setLocalTime(long time) {
		localTimeWatcher.cancel();
		Moment moment = host.getModel().getMomentModel().moment;
		// Despite the name, this is the current time shifted by the moment's timezone; any earlier
		// target makes the moment live instead of being stored.
		long midnightTime = DateUtil.nowPlusHours(moment.getTimeZone()); 
		if (time < midnightTime) {
			moment.goLive();
			return;
		}
		moment.setLocalTimeMs(time);
	}
	
	public void beginUserChange() {
		Moment moment = host.getModel().getMomentModel().moment;
		// Nothing to reset when already live. Otherwise changed fires and the moment scrubs back
		// to now, ending live through resetPending.
		if (moment.isLive()) return;
		changed.dispatch(null);
		resetPending = true;
		long localTime = DateUtil.nowPlusHours(moment.getTimeZone());
		scrubTo(localTime);
	}
	
	public void scrubTo(long time) {
		if(localTimeWatcher.isRunning()) localTimeWatcher.cancel();
		Moment moment = host.getModel().getMomentModel().moment;
		long localTimeMs = moment.getLocalTimeMs();
		// Whole hours, truncated toward zero: a 90-minute gap gives 1, while a 59-minute gap gives
		// 0 and is set without animation.
		long deltaHours = (time - localTimeMs) / 3600000;
		long maxHours = Math.abs(deltaHours);
		if (maxHours < 1) {
			if (!resetPending) setLocalTime(time);
			else {
				moment.goLive();
				resetPending = false;
			}
			return;
		}
		long hours = Math.abs(deltaHours);
		final int MAX_DELTA = 12;
		// Beyond 12 hours the moment first jumps to 12 hours short of the target, so the animation
		// covers at most 12; a target 30 hours ahead jumps 18 hours, then animates 12.
		if (hours > MAX_DELTA) {
			long stepInt = MAX_DELTA;
			if (deltaHours < 0) stepInt = -MAX_DELTA;
			setLocalTime(time - stepInt * 3600000);
		}
		
		localTimeWatcher.setLongValues(new long[] { time } );
		localTimeWatcher.setDuration(350);
		localTimeWatcher.start();
	}
	
	private Animation2.AnimationListener timeListener = new AnimationListener () {

		@Override
		public void onAnimationEnd(Animation2 animation) {
			if (disposed) return;
			Moment moment = LocalTimeController.this.host.getModel().getMomentModel().moment;
			long now = DateUtil.nowPlusHours(moment.getTimeZone());
			// A reset request or an end time before now makes the moment live; the flag is cleared
			// either way.
			if (resetPending || moment.getLocalTimeMs() < now) {
				moment.goLive(); 
			}
			resetPending = false;
			changed.dispatch(null);
		}
	};

	public boolean isResetPending() {
		return resetPending;
	}

	/**
	 * A time swipe moves the moment to the time; the swipe counts as active until stopPanning.
	 */
	public void scrollToMoment(long time) {
		panning = true;
		scrubTo(time);
	}

	public void stopPanning() {
		panning = false;
	}

	public boolean isActive() {
		return panning;
	}

	/**
	 * True while the moment is animated toward a scrub target.
	 */
	public boolean isPlaying() {
		return localTimeWatcher.isRunning();
	}
	
	
}
