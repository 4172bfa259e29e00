/*
 * Delays a subclass's launch() until a timer fires while the guide is not paused, unless immediate
 * asks for launch at start. A pause drops the timer and a resume creates a new one. A touch on the
 * view restarts the running timer, so launch waits for a quiet spell. launched lets launch() run
 * at most once, and log gathers a lifecycle trace that goes into the exceptions.
 */
package yo.activity.guide;

import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;

public abstract class TimedGuide extends Guide {
	private Timer timer;
	private boolean launched;
	public boolean immediate;
	private final EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onTimerFinished((Event)event);
		}
		public void onTimerFinished(Event e) {
			// A tick that arrives while paused is ignored.
			if (TimedGuide.this.paused) {
				return;
			}
			if (TimedGuide.this.launched) {
				throw new IllegalStateException("Already launched, log...\n" + TimedGuide.this.log);
			}
			TimedGuide.this.launched = true;
			TimedGuide.this.launch();
		}
	};
	protected String log = "";
	
	public TimedGuide(GuideController controller) {
		super(controller);
	}

	protected void onStart() {
		this.log += "doStart(), paused=" + this.paused + "\n";
		if (this.immediate) {
			this.launched = true;
			this.launch();
		}
		else {
			this.updateTimer();
		}
	}

	protected void onFinish() {
		this.log += "doFinish(), myTimer=" + "myTimer" + "\n";
		if (this.timer == null) {
			return;
		}
		timer.stop();
		this.timer.getEventDispatcher().remove(timerListener);
		this.timer = null;
	}

	protected void onPaused() {
		this.log += "doPaused(), myTimer=" + this.timer + "\n";
		if (this.launched) {
			return;
		}
		this.updateTimer();
	}

	protected void onResumed() {
		this.log += "doResumed(), launched=" + this.launched + ", myTimer=" + this.timer + "\n";
		if (this.launched) {
			return;
		}
		this.updateTimer();
	}
	
	protected void onDispose() {
		// do nothing
	}

	private void updateTimer() {
		boolean req = this.timer == null || !(timer.isRunning());
		// req is true when no timer is running. Example: unpaused with no timer gives req true
		// against paused false, so a timer is created and started. Paused with a running timer
		// gives req false against paused true, so the timer is stopped and dropped. Equal values
		// mean the state already fits.
		if (this.paused == req) {
			return;
		}
		if (req) {
			if (this.timer != null) {
				throw new IllegalStateException("myTimer is already created");
			}
			timer = createTimer();
			this.timer.getEventDispatcher().add(timerListener);
			this.timer.start();
		}
		else {
			if (this.timer == null) {
				return;
			}
			this.timer.getEventDispatcher().remove(timerListener);
			this.timer.stop();
			this.timer = null;
		}
	}
	
	private Timer createTimer() {
		return new Timer(5000L, 1);
	}
	
	protected void onViewTouch() {
		this.log += "doViewTouch(), myTimer=" + timer + ", myIsLaunched=" + this.launched + ", paused=" + getMainActivity().isPaused() + "\n";
		// Touches do nothing after launch or while paused. Otherwise cancel then start restarts
		// the countdown from zero.
		if (this.launched || this.paused) {
			return;
		}
		if (timer == null) {
			if (DebugFlags.debug) {
				RuntimeException e = new RuntimeException("myTimer is null. this=" + this + ", myIsDisposing=" + disposing + ", myIsCancelled=" + cancelled + ", myIsRunning=" + isRunning + "\nlog..." + log);
				throw e;
			}
			return;
		}
		timer.cancel();
		timer.start();
	}
	
	protected abstract void launch();

}
