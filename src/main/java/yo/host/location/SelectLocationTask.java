/*
 * Composite task that switches the stage to a location, keeping the stage hidden while its
 * children run. The first child is a proxy that runs downloadLocationInfoIfNeeded on the task
 * runner. That method either selects the location at once or first adds a location info download
 * whose listener selects it afterwards. Selecting adds a current-weather load and picks a
 * landscape id. The proxy's finish callback applies the location and moment models and, when the
 * chosen landscape differs from the current one, closes it and adds a landscape load. doFinish
 * shows the stage and installs the loaded landscape, or on cancel posts a cancel of any pending
 * info download.
 */
package yo.host.location;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.ProxyTask;
import rs.lib.l.task.Task2;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.settings.HostModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

public class SelectLocationTask extends CompositeTask {
    private YoStage stage;
    private String locationAbstractId;
    private String landscapeId;
    /**
     * When set before selectLocation runs, replaces the random-landscape choice for this location.
     */
    private String landscapeIdOverride;
    private LocationInfoDownloadTask locationInfoDownloadTask;
    private LandscapeLoadTask landscapeLoadTask;

    public SelectLocationTask(YoStage stage, String locationAbstractId) {
        this.stage = stage;
        this.locationAbstractId = locationAbstractId;
        setUserCanCancel(true);
        setName("SelectLocationTask, abstractId=" + locationAbstractId);
    }

    @Override
    protected void doInit() {
        super.doInit();

        // The proxy's completion drives landscapeLoadListener, which is where any landscape change
        // is started.
        ProxyTask proxy = new ProxyTask(SystemContext.getInstance().taskRunner, () -> downloadLocationInfoIfNeeded());
        proxy.onFinishCallback = landscapeLoadListener;
        add(proxy);
    }

    private Task2.OnFinishCallback landscapeLoadListener = new Task2.OnFinishCallback() {
        @Override
        public void onFinish(AsyncTask2 event) {
            // Nothing happens if the proxy failed. When the chosen id differs from the stage's
            // landscape, the current landscape is closed before the location and moment models are
            // applied. A matching id returns without loading anything.
            if (!event.getTargetTask().isSuccess()) return;
            landscapeLoadTask = null;
            String id = stage.getLandscape().info.getId();
            if (!Utils.areEqual(id, landscapeId)) {
                stage.closeLandscape();
            }

            MomentModel momentModel = stage.getModel().momentModel;
            Location location = momentModel.location;
            location.apply();
            LocationWeather w = location.weather;
            momentModel.apply();

            if (Utils.areEqual(id, landscapeId)) {
                return;
            }

            // Added as a child so the composite waits for it; its landscape is installed in
            // doFinish.
            landscapeLoadTask = LandscapeLoadTaskFactory.build(stage, landscapeId);
            add(landscapeLoadTask, true);
        }
    };

    /**
     * Info already in the collection leads straight to selection. Otherwise a download child is
     * added, and its finish signal calls selectLocation.
     */
    private void downloadLocationInfoIfNeeded() {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String id = locationManager.resolveId(locationAbstractId);
        LocationInfo info = LocationInfoCollection.geti().get(id);
        if (info != null) {
            selectLocation();
            return;
        }

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
        request.clientItem = "SelectLocationTask";
        this.locationInfoDownloadTask = new LocationInfoDownloadTask(request, locationManager);
        locationInfoDownloadTask.setName("LocationInfoDownloadTask from SelectLocationTask");
        this.locationInfoDownloadTask.onFinishSignal.add(this.locationInfoListener);

        add(this.locationInfoDownloadTask, true);
    }

    @Override
    protected void doStart() {
        // Hidden before any child starts; doFinish shows the stage again unless the task was
        // cancelled.
        this.stage.setVisible(false);
        super.doStart();
    }

    /**
     * Must run on the main thread. The weather load is a child with a 2000 ms timeout and no user
     * retry. The landscape id is fixed here, after the location is known.
     */
    private void selectLocation() {
        SystemContext.getInstance().requireMainThread();
        HostModel model = YoHost.getInstance().getModel();

        SystemContext.getInstance().isNetworkConnected();

        WeatherRequest r = model.getLocationManager().createWeatherRequest(locationAbstractId, "current");
        r.clientItem = "selectLocationTask";
        WeatherLoadTask task = new WeatherLoadTask(r);
        task.setName(task.getName() + " from onLocationInfoKnown.SelectLocationTask");
        task.setTimeoutMs(2000);
        task.setUserCanRetryAfterError(false);
        add(task, true);

        landscapeId = landscapeIdOverride != null ? landscapeIdOverride : YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId(locationAbstractId);
        stage.getModel().getLocation().select(locationAbstractId);
    }

    @Override
    protected void doFinish(AsyncTask2 event) {
        super.doFinish(event);
        // On cancel, the stage stays hidden and the download is cancelled from a posted function.
        // That function re-checks that the task is still set and running, since the info listener
        // may clear the field first.
        if (isCancelled()) {
            if (locationInfoDownloadTask != null) {
                SystemContext.getInstance().taskRunner.post(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        return cancelDownloadTask();
                    }

                    public Unit cancelDownloadTask() {
                        if (locationInfoDownloadTask != null && locationInfoDownloadTask.isRunning()) {
                            locationInfoDownloadTask.cancel();
                        }
                        return null;
                    }
                });
            }
            return;
        }
        this.stage.setVisible(true);
        // With an error the stage is shown again, but the landscape is not replaced.
        if (getError() != null) return;
        if (landscapeLoadTask != null) {
            stage.setLandscape(landscapeLoadTask.landscape);
        }
    }

    public String getLocationAbstractId() {
        return locationAbstractId;
    }

    public void setLandscapeIdOverride(String id) {
        this.landscapeIdOverride = id;
    }

    private EventListener locationInfoListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onLocationInfoDownloadFinished((Event) e);
        }

        // The field is cleared and the listener removed before success is checked, so a failed
        // download leaves the location unselected.
        public void onLocationInfoDownloadFinished(Event event) {
            LocationInfoDownloadTask t = SelectLocationTask.this.locationInfoDownloadTask;
            SelectLocationTask.this.locationInfoDownloadTask = null;
            t.onFinishSignal.remove(this);
            if (!t.isSuccess()) return;
            selectLocation();
        }
    };
}
