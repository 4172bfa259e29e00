/*
 * Builds the time bar lazily and keeps it in step with the app. Its moment copies the location's
 * moment model, and its light follows the stage model's ambient light. Its day limit follows the
 * unlock manager's lock state, and its tomorrow and hour-fill settings follow debug options.
 * Changes to the bar's own moment reset the gesture controller and are synced to the app view
 * controller. ensureTimeBar attaches all these listeners, and detach removes them.
 */
package yo.app.forecast.widget;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.time.Moment;
import yo.app.AppCore;
import yo.app.model.LocationHolder;
import yo.app.view.AppView;
import yo.host.YoHost;
import yo.host.options.DebugOptions;
import yo.host.settings.UnlockManager;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.repository.Options;

import kotlin.Unit;

public class TimeBarController {
    private AppCore owner;
    private TimeBar timeBar;
    private EventListener momentListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onDayLimitEvent((Event)o);
        }

        public void onDayLimitEvent(Event e) {
            TimeBarController.this.owner.getThreadController().post(() -> this.applyDayLimit());
        }

        // Day-limit updates are posted to the owner's thread controller rather than run inside the
        // widgets change signal.
        private Unit applyDayLimit() {
            TimeBarController.this.updateDayLimit();
            return null;
        }
    };
    private EventListener limitListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            TimeBarController.this.owner.getThreadController().post(() -> applyTomorrow());
        }

        private Unit applyTomorrow() {
            updateTomorrow();
            return null;
        }
    };
    private EventListener stageModelListener = (EventListener<Event>) e -> this.onModelChange(e);
    private EventListener momentChangeListener = new EventListener() {

        // The bar's own listener is removed while the moment is copied, so this copy does not
        // reach the app view controller as a bar change; it is added back afterwards.
        public void onMomentChange(Event event) {
            TimeBarController.this.timeBar.getMoment().eventDispatcher.remove(TimeBarController.this.optionsListener);
            LocationHolder model = TimeBarController.this.owner.getModel();
            TimeBarController.this.timeBar.getMoment().assign(model.getMomentModel().moment);
            TimeBarController.this.timeBar.getMoment().eventDispatcher.add(TimeBarController.this.optionsListener);
        }

        @Override
        public void onEvent(Object o) {
            onMomentChange((Event)o);
        }
    };
    private EventListener optionsListener = new EventListener() {

        // Any change to the bar's moment resets the gesture controller and syncs the app view to
        // that moment.
        public void onOptionsChanged(Event event) {
            AppCore host = TimeBarController.this.owner;
            host.getView().hud.getGestureController().reset();
            Moment moment = TimeBarController.this.timeBar.getMoment();
            host.getAppViewController().syncFromMoment(moment);
        }

        @Override
        public void onEvent(Object o) {
            onOptionsChanged((Event)o);
        }
    };

    public TimeBarController(AppCore host) {
        this.owner = host;
    }

    /**
     * Order matters here. The bar's moment copies the model moment before optionsListener is
     * attached, so that first assign is not synced back to the app view. Light, day limit and
     * tomorrow settings are each applied once, and later changes arrive through their listeners.
     */
    private TimeBar createTimeBar() {
        LocationHolder model = this.owner.getModel();
        AppView view = this.owner.getView();
        this.timeBar = new TimeBar(model.getLocation(), model.getMomentModel());
        view.hud.stage.getStageModel().onChange.add(this.stageModelListener);
        model.getMomentModel().moment.eventDispatcher.add(this.momentChangeListener);
        this.timeBar.getMoment().assign(model.getMomentModel().moment);
        this.timeBar.getMoment().eventDispatcher.add(this.optionsListener);
        this.updateLight();
        this.updateDayLimit();
        YoHost.getInstance().getModel().getWidgets().changed.add(this.momentListener);
        this.updateTomorrow();
        Options.getRead().onChange.add(this.limitListener);
        return this.timeBar;
    }

    /**
     * The widgets listener is removed unconditionally; the other listeners exist only once the
     * time bar has been created.
     */
    public void detach() {
        YoHost.getInstance().getModel().getWidgets().changed.remove(this.momentListener);
        if (this.timeBar != null) {
            this.timeBar.getMoment().eventDispatcher.remove(this.optionsListener);
            this.owner.getModel().getMomentModel().moment.eventDispatcher.remove(this.momentChangeListener);
            this.owner.getView().hud.stage.getStageModel().onChange.remove(this.stageModelListener);
            Options.getRead().onChange.remove(this.limitListener);
        }
    }

    /**
     * Reads from debug options whether tomorrow is visible and the minimum number of hours that
     * fills the screen.
     */
    private void updateTomorrow() {
        this.timeBar.setTomrrowVisible(DebugOptions.isTomorrowVisible());
        this.timeBar.setMinimalHoursToFillScreen(DebugOptions.getMinimalHoursToFillScreen());
    }

    private void updateDayLimit() {
        UnlockManager unlockManager = YoHost.getInstance().getModel().getWidgets();
        // -1 when unlocked; when locked, the days left, so 3 days left passes 3.
        int days = unlockManager.isLocked() ? unlockManager.getDaysLeft() : -1;
        this.timeBar.setLimitedDayCount(days);
    }

    private void onModelChange(Event e) {
        // Only deltas flagged all or light update the bar.
        YoStageModelDelta delta = (YoStageModelDelta)((SignalEvent)e).data;
        if (delta.all || delta.light) {
            this.updateLight();
        }
    }

    private void updateLight() {
        AppView view = this.owner.getView();
        if (view == null) {
            DebugLog.logSevere("ForecastTimeBarView.updateBarLight(), view is null");
        }
        int light = view.hud.stage.getModel().light.getAmbientLightColor();
        this.timeBar.setLight(light);
    }

    public TimeBar getTimeBar() {
        return this.timeBar;
    }

    /**
     * The first call builds and wires the bar, and later calls return the same bar.
     */
    public TimeBar ensureTimeBar() {
        if (this.timeBar == null) {
            this.timeBar = this.createTimeBar();
        }
        return this.timeBar;
    }

}
