/*
 * Shows a non-interactive row of two labels: a precipitation caption and its chance as a
 * percentage, taken from the current moment's weather. The row updates on every moment-model
 * change and on refresh(). It is hidden when there is no probability, when DebugLog.debugDisabled
 * is set, when the app view controller is active, or when the layout mode is not 0. detach unhooks
 * the moment-model listener that the constructor adds.
 */
package yo.app.forecast.widget;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.SkinnedContainer;
import rs.lib.gl.control.layout.HorizontalLayout;
import rs.lib.util.Utils;
import rs.lib.view.StageView;
import yo.app.AppCore;
import yo.lib.model.weather.model.part.Precipitation;

public class PrecipitationChanceView {
    private SkinnedButton textLabel;
    private SkinnedButton valueLabel;
    private AbstractHudScreen view;
    private SkinnedContainer container;
    private final EventListener changeListener = (EventListener<Event>) e -> this.onWeatherChange(e);

    public PrecipitationChanceView(AbstractHudScreen view) {
        this.view = view;
        StageView stageView = view.getStage().getResourceManager();
        HorizontalLayout rowLayout = new HorizontalLayout();
        rowLayout.wrapContent = true;
        LayoutContainer rowContainer = new LayoutContainer(rowLayout);
        this.textLabel = new SkinnedButton();
        this.textLabel.name = "yo-transparent-button";
        this.textLabel.supportsRtl = true;
        this.textLabel.init();
        // The caption has no end padding and the value no start padding, so the two read as one
        // phrase; the caption text carries a trailing space instead.
        this.textLabel.setEndPadding(0.0f);
        this.textLabel.getOrCreateLabel().setStyle(stageView.getOwner().getFirstSlot());
        rowContainer.addChild(this.textLabel);
        this.valueLabel = new SkinnedButton();
        this.valueLabel.name = "yo-transparent-button";
        this.valueLabel.supportsRtl = true;
        this.valueLabel.init();
        this.valueLabel.setStartPadding(0.0f);
        this.valueLabel.getOrCreateLabel().setStyle(stageView.getOwner().getFirstSlot());
        rowContainer.addChild(this.valueLabel);
        this.container = new SkinnedContainer(rowContainer);
        this.container.name = "precipitationChance";
        this.container.supportsRtl = true;
        // The row starts hidden; updateChance reveals it only when there is something to show.
        this.container.setInteractive(false);
        this.container.setVisible(false);
        view.getHost().getModel().getMomentModel().onChange.add(this.changeListener);
        this.container.setVisible(false);
        this.updateChance();
    }

    public void detach() {
        this.view.getHost().getModel().getMomentModel().onChange.remove(this.changeListener);
    }

    public void refresh() {
        this.updateChance();
    }

    private void onWeatherChange(Event e) {
        this.updateChance();
    }

    /**
     * NaN stands for missing precipitation data. When visibility flips, the owner is invalidated
     * so its layout accounts for the row; text is set only while the row is visible. A mode of
     * "rain" or "snow" picks a specific caption, and any other mode picks the generic one. A
     * probability of 0.456 shows as "46%" through Math.round(100 * value).
     */
    private void updateChance() {
        AppCore host = this.view.getHost();
        Precipitation precipitation = host.getModel().getMomentModel().weather.sky.precipitation;
        float value = precipitation.have() ? precipitation.probability : Float.NaN;
        boolean visible = !Float.isNaN(value) && !DebugLog.debugDisabled && !host.getAppViewController().isActive() && this.view.getLayoutMode() == 0;
        if (this.container.isVisible() != visible) {
            this.container.setVisible(visible);
            this.view.invalidate();
        }
        if (!visible) {
            return;
        }
        String text = Utils.areEqual(precipitation.mode, "rain") ? Strings.get("Rain chance") : (Utils.areEqual(precipitation.mode, "snow") ? Strings.get("Snow chance") : Strings.get("Precipitation chance"));
        this.textLabel.setLabelText(text + " ");
        text = Math.round(100.0f * value) + "%";
        this.valueLabel.setLabelText(text);
    }

    public Control getContainer() {
        return this.container;
    }
}
