/*
 * Renders the clock widget's date line and an optional alarm line into RemoteViews and pushes them
 * through AppWidgetManager, and keeps a timer that fires just after the next local midnight so the
 * date is redrawn. populateViews draws and then schedules; each tick asks the controller for an
 * update and schedules again. bindViews attaches the tick listener and onActivate detaches it and
 * stops the timer. setShowSeconds and setMaxHeight must be called before drawing, because the
 * alarm layout check reads both.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import rs.lib.util2.ActivityLauncher;
import rs.lib.calendar.DateNames;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.time.TimeText;

import yo.app.R;
import yo.widget.clock.util.ClockAlarmText;
import yo.widget.clock.util.ClockTextMeasure;
import yo.widget.style.WidgetStyleHelper;

public class ClockWidgetController extends WidgetView {
	/**
	 * Kept in a field so that the same listener instance that bindViews adds can be removed again
	 * in onActivate.
	 */
	private EventListener<Event> tickListener = event -> onTick(event);
	private Timer ticker;
	private final ClockTextMeasure clockStyle;
	private boolean showSeconds;
	private final Context context;
	private int availableWidth;
	private int maxHeight;

	public ClockWidgetController(WidgetController controller) {
		super(controller);
		// The 1000 ms delay is only the starting value, because scheduleNextTick sets a new delay
		// before every start.
		ticker = new Timer(1000L);
		clockStyle = new ClockTextMeasure(controller.context);
		context = controller.context;
	}

	@Override
	protected void bindViews() {
		ticker.getEventDispatcher().add(tickListener);
	}

	@Override
	protected void onActivate() {
		ticker.getEventDispatcher().remove(tickListener);
		ticker.stop();
	}

	@Override
	protected void populateViews(RemoteViews rv) {
		updateClockViews(rv);
		// Drawing comes first and scheduling second, so each redraw also re-arms the midnight
		// timer from the moment the views were drawn.
		scheduleNextTick();
	}

	private void updateClockViews(RemoteViews rv) {
		Moment currentTime = controller.getLocationHolder().getMomentModel().moment;
		long time = currentTime.getCurrentLocalTime();

		String dateText = formatDate();

		setText(rv, R.id.date, dateText);

		String alarmText = ClockAlarmText.getAlarmText(context);
		boolean isAlarmVisible = !TextUtils.isEmpty(alarmText);

		// The alarm is kept only if the estimated stack fits: date line, margin, two lines at the
		// chosen size, and another margin. For example, with a 20 px date size, an 8 px margin and
		// a 14 px small size, y0 = 28 and y = 28 + 14 + 14 + 8 = 64, so the alarm shows only if
		// maxHeight is above 64. While maxHeight keeps its default of 0, the alarm is always
		// hidden.
		if (isAlarmVisible) {
			int spacingRes = R.dimen.half_content_margin;
			int margin = context.getResources().getDimensionPixelSize(spacingRes);
			int y0 = 0;
			y0 += context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
			y0 += margin;
			int textSizeRes;
			if (showSeconds) {
				textSizeRes = R.dimen.clock_widget_big_view_date_text_size;
			} else {
				textSizeRes = R.dimen.clock_widget_small_view_date_text_size;
			}
			int textSize = context.getResources().getDimensionPixelSize(textSizeRes);
			// When the alarm fits, the date is redrawn in the shorter day-name form to leave room
			// for it.
			dateText = formatDateAlt();
			clockStyle.textSize = textSize;
			// The text heights are estimated from the chosen text size.
			float y = y0 + textSize;
			y += textSize;
			y += margin;
			isAlarmVisible = y < maxHeight;

			if (isAlarmVisible) {
				setText(rv, R.id.date, dateText);
			}
		}
		// GONE instead of INVISIBLE lets the date take the space of a hidden alarm row.
		rv.setViewVisibility(R.id.alarm_container, isAlarmVisible ? View.VISIBLE : View.GONE);
		if (isAlarmVisible) {
			setText(rv, R.id.alarm_time, alarmText);

			WidgetState style = controller.getStyle();
			WidgetStyleHelper.setColorFilter(rv, R.id.alarm_icon, style.textColor);
			Intent i = ActivityLauncher.getAlarmClockIntent();
			// Tapping the alarm row opens the alarm clock activity through a PendingIntent with
			// request code 0 and no flags.
			rv.setOnClickPendingIntent(R.id.alarm_container, PendingIntent.getActivity(context, 0, i, 0));
		}

		AppWidgetManager man = AppWidgetManager.getInstance(controller.getContext());
		// The views are pushed here directly, keyed by the widget id from the controller's config.
		man.updateAppWidget(controller.getLocationHolder().getWidgetConfig().id, rv);
	}

	private String formatDate() {
		Moment currentTime = controller.getLocationHolder().getMomentModel().moment;
		long time = currentTime.getCurrentLocalTime();
		// DateUtil.dayOfWeek is treated as 1-based, so one is subtracted to index the day-name
		// list, while monthOf is used as a list index unchanged.
		int dayOfWeekIndex = DateUtil.dayOfWeek(time) - 1;
		List<String> days = DateNames.getLongDayNames();
		String day = days.get(dayOfWeekIndex);
		String date = DateUtil.dayOfMonth(time) + "";
		int month = DateUtil.monthOf(time);
		List<String> monthNames = DateNames.getShortMonthNames();
		String monthName = monthNames.get(month);
		String result = TimeText.formatDateParts(day, monthName, date, Strings.getLanguage(Strings.getLocale()));
		return result;
	}
	/**
	 * Same as formatDate except that it uses short day names instead of long ones.
	 */
	private String formatDateAlt() {
		Moment currentTime = controller.getLocationHolder().getMomentModel().moment;
		long time = currentTime.getCurrentLocalTime();
		int dayOfWeekIndex = DateUtil.dayOfWeek(time) - 1;
		List<String> days = DateNames.getShortDayNames();
		String day = days.get(dayOfWeekIndex);
		String date = DateUtil.dayOfMonth(time) + "";
		int month = DateUtil.monthOf(time);
		List<String> monthNames = DateNames.getShortMonthNames();
		String monthName = monthNames.get(month);
		String result = TimeText.formatDateParts(day, monthName, date, Strings.getLanguage(Strings.getLocale()));
		return result;
	}


	private void scheduleNextTick() {
		Moment moment = controller.getLocationHolder().getMomentModel().moment;
		// The timer is stopped first, so repeated calls replace the pending delay rather than
		// stacking, and a non-live moment leaves no timer running.
		ticker.stop();
		if(!moment.isLive()) {
			return;
		}
		// fire shortly after the next midnight
		long delay = 86400000L - moment.getCurrentLocalTime() % 86400000L + 100;
		ticker.setDelay(delay);
		ticker.start();
	}

	public void setShowSeconds(boolean showSeconds) {
		this.showSeconds = showSeconds;
	}

	public void setAvailableWidth(int value) {
		availableWidth = value;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	/**
	 * Asks the controller for a redraw and then re-arms the timer; because scheduleNextTick stops
	 * the timer first, a reschedule from populateViews during the update is simply replaced.
	 */
	private void onTick(Event e) {
		controller.requestUpdate();
		scheduleNextTick();
	}

}
