/*
 * Keeps a widget's "updated N minutes ago" text current. Each time the widget view is filled,
 * populateViews writes the age text and rearms a one-shot timer to fire just after the weather age
 * crosses its next whole minute. When the timer fires, it asks the controller for a redraw, which
 * runs populateViews again, and it schedules the next tick. bindViews attaches the timer listener
 * and onActivate detaches it and stops the timer.
 */
package yo.widget;

import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherWidgetController extends WidgetView {

    private EventListener<Event> weatherListener;
    private Timer updateTimer;

    public WeatherWidgetController(WidgetController widgetController) {
        super(widgetController);

        weatherListener = event -> onWeatherChanged(event);
        // Created with a placeholder delay; scheduleUpdate always sets the real delay before
        // starting it.
        updateTimer = new Timer(1000);
    }

    @Override
    protected void bindViews() {
        updateTimer.getEventDispatcher().add(weatherListener);
    }

    @Override
    protected void onActivate() {
        updateTimer.getEventDispatcher().remove(weatherListener);
        updateTimer.stop();
    }

    @Override
    protected void populateViews(RemoteViews rv) {
        updateTimeText(rv);
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        MomentWeather weather = controller.getLocationHolder().getMomentModel().weather;
        // The timer is stopped first, so an unknown age (-1) leaves no timer running.
        updateTimer.stop();

        // schedule the next update -- 1 second after 1 minute (60 seconds) terms of current weather age
        long ageSec = WeatherUtil.getWeatherAgeSec(weather);
        if (ageSec == -1) return;

        // For example, with an age of 125 s: 125 % 60 = 5, so 60 - 5 + 1 = 56 s. The timer then
        // fires at an age of 181 s, one second after the text would change.
        long timeoutSec = 60 - (ageSec % 60) + 1;

        updateTimer.setDelay(timeoutSec * 1000);
        updateTimer.start();
    }

    private void updateTimeText(RemoteViews rv) {
        MomentModel selectedMomentModel = controller.getLocationHolder().getMomentModel();
        String weatherTimeText = WeatherUtil.formatUpdateTime(selectedMomentModel.weather, selectedMomentModel.moment.isLive()
        );
        rv.setTextViewText(R.id.update_time, weatherTimeText);
    }

    private void onWeatherChanged(Event e) {
        controller.requestUpdate();
        scheduleUpdate();
    }
}
