/*
 * Draws a live clock into a widget's RemoteViews and keeps it ticking once per minute. bindViews
 * creates the tick timer and registers two listeners: one on the timer, and one minute listener on
 * the system context's pending queue. Both lead to controller.requestUpdate, which refills the
 * views through populateViews. The timer listener also reschedules itself, and onActivate
 * unregisters both listeners and drops the timer. Size and colors come from setBigView and the
 * shared ClockController.
 */
package yo.widget;

import android.view.View;
import android.widget.RemoteViews;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;

import yo.app.R;
import yo.widget.clock.controller.ClockController;
import yo.widget.style.WidgetStyleHelper;

public class WidgetClockController extends WidgetView {
	private Timer tickTimer;
	private EventListener<Event> minuteListener;
	private EventListener<Event> clockListener;
	private boolean bigView;
	private final ClockController clockController;

	public WidgetClockController(WidgetController widgetController) {
		super(widgetController);
		minuteListener = event -> onTick(event);
		clockListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				// onActivate sets tickTimer to null, so a tick that arrives after teardown is
				// ignored.
				if (tickTimer == null) return;
				controller.requestUpdate();
				scheduleNextTick();
			}
		};

		clockController = new ClockController(widgetController.context);
	}
	
	@Override
	protected void bindViews() {
		tickTimer = new Timer(1000);
		tickTimer.getEventDispatcher().add(clockListener);
		SystemContext.getInstance().pendingQueue.add(minuteListener);
	}

	@Override
	protected void onActivate() {
		if (tickTimer == null) return;
		tickTimer.getEventDispatcher().remove(clockListener);
		SystemContext.getInstance().pendingQueue.remove(minuteListener);
		tickTimer.stop();
		tickTimer = null;
	}

	public void setBigView(boolean bigView) {
		this.bigView = bigView;
	}

	public void setClockColor(int value) {
		clockController.setClockColor(value);
	}

	public void setAmPmColor(int value) {
		clockController.setAmPmColor(value);
	}

	private void onTick(Event e) {
		controller.requestUpdate();
	}


	@Override
	protected void populateViews(RemoteViews rv) {
		// Nothing is drawn while the inherited activated flag is set, and in that case no tick is
		// scheduled either.
		if (activated) return;
        updateContent(rv);
        if (tickTimer != null) scheduleNextTick();
	}

	private void updateContent(RemoteViews rv) {
		Moment moment = controller.getLocationHolder().getMomentModel().moment;
		TimeFormat timeFormat = SystemContext.getInstance().getClock();
		long momentTime = moment.getCurrentLocalTime();
        String clockText = timeFormat.formatWithOptions(momentTime, false, false);
		rv.setTextViewText(R.id.clock, clockText);
		setText(rv, R.id.clock, clockText);
        String amPm = timeFormat.getAmPm(momentTime);
        // An empty am/pm marker from the clock format is taken to mean 24-hour time, and then the
        // am/pm view is hidden.
        boolean is24 = "".equals(amPm);
		// The base size is 80 for the big view and 48 otherwise, then adjusted by ClockController.
		// The am/pm text is a third of the result, so 48 gives 16.
		int clockTextSize = bigView ? 80 : 48;
        clockTextSize = clockController.getFontSize(clockTextSize, 0);
		int amPmSize = clockTextSize / 3;

		WidgetStyleHelper.setTextSize(rv, R.id.clock, clockTextSize);
        rv.setViewVisibility(R.id.ampm, is24 ? View.GONE : View.VISIBLE);
        if (!is24) {
            setText(rv, R.id.ampm, amPm);
			WidgetStyleHelper.setTextSize(rv, R.id.ampm, amPmSize);
		}
        DebugLog.logDebugFormatted("WidgetClockPartController", "updateContent: bigView=%b, clockTextSize=%d, amPmSize=%d", bigView, clockTextSize, amPmSize);

        // The views are also pushed straight to AppWidgetManager, using the widget id from the
        // location holder's config.
        android.appwidget.AppWidgetManager.getInstance(controller.getContext()).updateAppWidget(controller.getLocationHolder().getWidgetConfig().id, rv);

		if (DebugLog.debugLogEnabled) DebugLog.logDebug("ClockController, updated with text: " + clockText);
	}

	private void scheduleNextTick() {
		Moment moment = controller.getLocationHolder().getMomentModel().moment;
		tickTimer.stop();
		// A moment that is not live shows a fixed time, so the timer stays stopped.
		if (!moment.isLive()) return;

		long t = moment.getCurrentLocalTime();
		long aliquot = 100;
		// The tick is aimed 100 ms past the next minute boundary. For example, at second 42 and
		// 300 ms: (60-42-1)*1000 = 17000, plus 1000-300+100 = 800, which gives 17800 ms, landing
		// at second 0 and 100 ms.
		long secondsDelay = (60 - DateUtil.secondOf(t) - 1) * 1000;
		long millisecondsDelay = 1000 - (t % 1000) + aliquot;
		long delay = secondsDelay + millisecondsDelay;
		tickTimer.setDelay(delay);
		tickTimer.start();
	}

}
