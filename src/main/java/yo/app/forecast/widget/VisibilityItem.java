/*
 * A debug slider that overrides the visibility distance of the host's current weather. When it
 * joins the stage it sets a 50 to 10000 range and starts from the moment model's resolved
 * visibility distance. It routes each value change to applyVisibility, which writes into
 * YoHost.getInstance().currentWeather and reapplies that weather. An options change posts a task
 * that re-reads DebugOptions.isVisible(). Showing the slider clears the weather's visibility
 * before reapplying it.
 */
package yo.app.forecast.widget;

import kotlin.Unit;

import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Slider;
import yo.host.YoHost;
import yo.host.options.DebugOptions;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;

public class VisibilityItem extends Slider {

    private final AbstractHudScreen hudContext;
    private EventListener onOptionsChanged;
    private EventListener onVisibilityChanged;

    public VisibilityItem(AbstractHudScreen hudContext) {
        // Both listeners are kept in fields so that the same instances can be removed again;
        // doStageRemoved relies on this for onOptionsChanged.
        onOptionsChanged = (EventListener<Event>) event -> VisibilityItem.this.scheduleRefresh(event);
        onVisibilityChanged = (EventListener<Event>) event -> VisibilityItem.this.applyVisibility(event);
        
        this.hudContext = hudContext;
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        // The height scales with the resource scale factor, so a factor of 2 gives a 20-unit-tall
        // slider.
        setHeight(getStage().getResourceManager().getScaleFactor() * 10);
        setMinValue(50);
        setMaxValue(10000);
        setValue(hudContext.getHost().getModel().getMomentModel().weather.visibility.resolveDistance());
        onValueChange.add(onVisibilityChanged);
        setValueFormatter(new Slider.ValueFormatter() {
            @Override
            public String format(float v) {
                // The label shows whole units, so 1234.6 reads as "1235".
                return "" + Math.round(v);
            }
        });
        setPrefix(Strings.get("Visibility") + " ");
        Options.getRead().onChange.add(onOptionsChanged);
        setVisible(DebugOptions.isVisible());
    }

    @Override
    public void doStageRemoved() {
        Options.getRead().onChange.remove(onOptionsChanged);
        super.doStageRemoved();
    }

    private void scheduleRefresh(Event e) {
        // The refresh is posted to the thread controller rather than run inside the options event
        // call.
        getThreadController().post(() ->VisibilityItem.this.updateText());
    }

    private Unit updateText() {
        setVisible(DebugOptions.isVisible());
        return null;
    }

    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        // Hiding the slider leaves the weather untouched; only showing it resets the visibility.
        if (!value) {
            return;
        }
        YoHost host = YoHost.getInstance();
        MomentWeather weather = host.currentWeather;
        // With no current weather or no visibility on it there is nothing to reset, so the slider
        // only changes its own visibility.
        if (weather == null || weather.visibility == null) {
            return;
        }
        weather.visibility.clear();
        weather.invalidate();
        weather.apply();
    }

    private void applyVisibility(Event event) {
        float value = getValue();
        YoHost host = YoHost.getInstance();
        MomentWeather weather = host.currentWeather;
        if (weather != null) {
            if (weather.visibility != null) {
                // The visibility is cleared first, so the unlimited flag and the raw distance
                // never carry over from a previous slider position.
                weather.visibility.clear();
                // the slider maximum stands for unlimited visibility
                if (value == 10000) {
                    weather.visibility.setUnlimited(true);
                } else {
                    // Any value below the maximum is written as a raw distance, for example 2500
                    // for a slider at 2500.
                    weather.visibility.raw.setDistance(value);
                }
                // The visibility is validated before the weather is invalidated and applied, so
                // the weather applies the freshly set distance.
                weather.visibility.validate();
                weather.invalidate();
                weather.apply();
            }
        }
    }

}
