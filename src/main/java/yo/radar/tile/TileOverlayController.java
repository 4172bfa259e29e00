package yo.radar.tile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.map.CameraPosition2;
import rs.lib.map.LatLng2;
import rs.lib.map.LatLngBounds2;
import rs.lib.map.MapView;
import rs.lib.map.VisibleRegion2;
import rs.lib.map.overlay.TileOverlay2;
import rs.lib.map.overlay.TileOverlayOptions2;
import rs.lib.collect.ListUtils;
import rs.lib.util3.CrashReporter;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.signal.Signal;
import org.apache.commons.lang3.StringUtils;
import rs.lib.util.Utils;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ImageData;
import yo.radar.log.LogSetup;
import yo.radar.log.YoLog;
import yo.radar.tile.compose.TileCacheImpl;
import yo.radar.tile.compose.TileData;
import yo.radar.tile.compose.TileDownloaderImpl;
import yo.radar.tile.compose.TileListener;
import yo.radar.tile.compose.TileProcessor;
import yo.radar.tile.compose.TileRepository;
import yo.radar.tile.placeholder.PlaceholderTileSource;
import yo.radar.tile.geo.TileCoord;
import yo.radar.tile.geo.TileGeometry;
import yo.radar.tile.geo.TileRange;
import yo.radar.tile.geo.TileUrls;
import yo.radar.tile.load.LoadTask;
import yo.radar.tile.load.TileCallback;
import yo.radar.tile.load.TileLoader;
import yo.radar.tile.view.TileTouchListener;

public class TileOverlayController {

    public static final long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final long ANIM_DELAY = 350;

    private final TileUrls.Region locationCategory;

    private boolean paused;

    private final Context context;
    private final TileCacheImpl tileManager;
    private final TileDownloaderImpl tileRequester;
    private final TileRepository tileProvider;
    private final TileTouchHandler overlayView;
    private boolean playing;
    private MapView mapView;
    private List<TimeMoment> timeMoments;
    private Map<String, TileOverlayWrapper> overlays;
    private int zoom;
    private TimeMoment lastMoment;
    private boolean awaitingTiles;
    private TimeMoment currentMoment;

    public Signal<Object> readyEvent = new Signal<>();
    public Signal<Event> loadingEvent = new Signal<>();
    public Signal<Event> loadingFinishedEvent = new Signal<>();
    public Signal<Event> loadErrorEvent = new Signal<>();
    public Signal<Event> playEvent = new Signal<>();
    public Signal<Event> stopEvent = new Signal<>();
    private Map<String, TileData> loadedTiles;
    private TileStateRegistry tileStatuses;
    private boolean loadingStarted;
    private final SwitchTask switchTask;
    private TimeMomentListener timeMomentListener;
    private PlaceholderTileSource debugLayer;
    private TileOverlay2 debugOverlay;
    private long lastInteractionTime;
    @Deprecated
    private boolean highResRequested;
    private Timer idleTimer;
    private boolean idleTimerCancelling;
    private EventListener<CameraPosition2> cameraListener;
    private boolean disposed;
    private byte[] styleData;
    private Handler handler = new Handler(SystemContext.getInstance().getMainHandler().getLooper());
    private final int variant;

    /**
     * A variant of 0 selects the NWS product and host for
     * UNITED_STATES, and any other value selects the Foreca ones.
     */
    public TileOverlayController(MapView mapView, TimeMomentListener timeMomentListener, TileUrls.Region locationCategory, int variant) {
        this.context = SystemContext.getInstance().getContext();
        LogSetup.init(this.context);

        this.timeMomentListener = timeMomentListener;
        this.mapView = mapView;
        this.locationCategory = locationCategory;
        this.variant = variant;
        loadedTiles = new HashMap<>();
        tileStatuses = new TileStateRegistry();
        // Resets the shared request counter so getRequestCount reports requests made since this
        // controller was built.
        LoadTask.counter.set(0);

        // init state
        timeMoments = new ArrayList<>();
        // Concurrent map, so removeOverlays can remove entries through the entry-set iterator
        // while other code reads the map.
        this.overlays = new ConcurrentHashMap<>();

        // init fields
        this.zoom = TileGeometry.toInt(mapView.getCameraPosition().getZoom());

        this.tileManager = TileCacheImpl.getInstance();
        // The tile cache is a shared singleton; a clear scheduled by an earlier dispose is
        // cancelled so this controller can reuse cached tiles.
        this.tileManager.cancelClear();

        // tile requester
        TileCallback tileCallback = new TileCallback();
        tileCallback.setEnabled(true);

        TileLoader loader = new TileLoader();
        loader.setHandler(new Handler());
        loader.setCallback(tileCallback);

        TileDownloaderImpl tileRequester = new TileDownloaderImpl();
        tileRequester.setQueue(tileCallback);
        tileRequester.setLoader(loader);
        this.tileRequester = tileRequester;

        TileRepository tileProvider = new TileRepository();
        tileProvider.setTileCache(tileManager);
        tileProvider.setDownloader(tileRequester);
        tileProvider.setTileGenerator(new TileProcessor());

        // These callbacks read the handler field when they run, not when they are created, so they
        // post to whichever Handler the field holds at that moment.
        tileProvider.setListener(new TileListener() {
            @Override
            public void onTileRequested(TileParams tileParams) {
                handler.post(() -> onTileLoading(tileParams));
            }

            @Override
            public void onTileReady(TileData tileData) {
                handler.post(() -> onTileDataLoaded(tileData));
            }
        });
        this.tileProvider = tileProvider;

        // Replaces the handler built on the SystemContext handler thread with one on the
        // constructing thread's looper; every later post, postDelayed and removeCallbacks uses
        // this one.
        this.handler = new Handler();

        mapView.getUiSettings2().setCompassEnabled(false);

        overlayView = new TileTouchHandler(mapView.getProjection2(), (latLng, timeMoment, bounds) -> tileParamsAt(latLng, timeMoment, bounds));
        overlayView.setClickListener(p -> onTileClick(p));

        tileManager.setKeepTime(ForecastStyle.CACHE_KEEP_TIME);
        tileManager.setInitTime(System.currentTimeMillis());

        // A placeholder moment at the cache init time, so currentMoment and lastMoment are never
        // null before capabilities arrive; setupCurrentMoment replaces it.
        TimeMoment timeMoment = new TimeMoment(tileManager.getInitTime());
        timeMoment.product = getWeatherLayer();
        timeMoments.add(timeMoment);
        setCurrentMoment(timeMoment);
        lastMoment = timeMoment;

        switchTask = new SwitchTask();

        YoLog.debug("YoRadar::TileOverlayController", "init: locationCat=%s", this.locationCategory);
        TileUrls.setLocationCategory(this.locationCategory);
    }

    /**
     * Returns null when the point maps to no tile, or when the repository holds no data for that
     * tile yet.
     */
    private TileParamsWithState tileParamsAt(LatLng2 latLng, TimeMoment timeMoment, LatLngBounds2 bounds) {
        TileCoord coord = TileGeometry.tileAt(latLng, bounds, this.zoom);
        if (coord == null) return null;
        TileParams tileParams = new TileParams(coord, timeMoment, timeMoment.product);
        TileData data = this.tileProvider.peekTile(tileParams);
        if (data == null) return null;

        return new TileParamsWithState(tileParams, data.state);
    }

    private void onTileClick(TileParamsWithState p) {
        this.invalidateErrorTiles(p);
    }

    /**
     * True while any overlay still has tiles in flight; used to decide whether loading has
     * finished and whether the idle timer may act.
     */
    private boolean anyOverlayHasTiles() {
        for (String overlayId: this.overlays.keySet()) {
            TileOverlayWrapper overlay = this.overlays.get(overlayId);
            if (overlay.hasTiles()) return true;
        }
        return false;
    }

    /**
     * Also tells the touch handler which period to resolve taps against, so the two never
     * disagree.
     */
    private void setCurrentMoment(TimeMoment timeMoment) {
        Utils.assertNotNull(timeMoment, "Current moment can't be null");

        this.currentMoment = timeMoment;
        this.overlayView.setTilePeriod(timeMoment);
    }

    public TileTouchListener getOverlayView() {
        return overlayView;
    }

    /**
     * Any explicit selection stops playback first, even when the same moment is chosen again.
     */
    public void showMoment(TimeMoment timeMoment) {
        YoLog.info("YoRadar::TileOverlayController", "showOverlayForTimeMoment: moment=%s, currentMoment=%s", timeMoment, this.currentMoment);

        this.stopPlayback();

        // TimeMoment.equals decides sameness here, while overlays are looked up by toString; both
        // must identify the same moment.
        if (timeMoment.equals(this.currentMoment)) return;
        this.hideOverlay(this.currentMoment);
        this.setCurrentMoment(timeMoment);

        this.showOverlay(timeMoment);

        // Counts as user interaction, which delays high-res loading by the idle timer for 2000 ms.
        this.lastInteractionTime = System.currentTimeMillis();
        this.ensureIdleTimer();
    }

    private void showOverlay(TimeMoment timeMoment) {
        YoLog.debug("YoRadar::TileOverlayController", "showOverlay: moment=%s", timeMoment);
        TileOverlayWrapper overlay = this.overlays.get(momentKey(timeMoment));
        if (overlay == null) {
            YoLog.debug("YoRadar::TileOverlayController", "showOverlay: overlay NOT found!!!");
            return;
        }

        // Marks the overlay as emptied once every visible tile of the moment is ready, which is
        // what isMomentReady and findNextMomentToLoad test.
        if (!overlay.isEmptied() && this.isMomentLoaded(timeMoment)) overlay.setEmptied(true);

        overlay.show();
    }

    /**
     * Checks the tiles visible at the current zoom only; after a pan or zoom a moment may stop
     * counting as loaded. An empty visible set counts as loaded.
     */
    private boolean isMomentLoaded(TimeMoment moment) {
        List<TileCoord> visibleTiles = this.getVisibleTiles();
        for (int i = 0; i < visibleTiles.size(); i++) {
            TileParams params = new TileParams(visibleTiles.get(i), moment, moment.product);
            if (!this.tileProvider.isTileReady(params)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Three cases: capabilities needed but not fetched yet, so fetch them and finish in
     * onCapabilitiesLoaded; already fetched, so rebuild moments right away; provider without
     * capabilities, reported as unsupported.
     */
    public void showOverlays() {
        YoLog.debug("YoRadar::TileOverlayController", "showOverlays");

        Utils.processWorkerQueue();

        if (this.getProvider().hasCapabilities() && this.tileProvider.getCapabilities() == null) {
            this.loadingEvent.dispatch(null);
            this.tileProvider.loadCapabilities((data) -> this.onCapabilitiesLoaded(data));
        } else if (this.getProvider().hasCapabilities()) {
            CapabilitiesData data = this.tileProvider.getCapabilities();
            // Moments are rebuilt from scratch each time; addOverlay adds them back one by one.
            this.removeOverlays();
            boolean currentMomentOK = this.setupCurrentMoment(data);
            if (!currentMomentOK) {
                this.loadErrorEvent.dispatch(null);
                return;
            }
            boolean ok = this.applyTimeMoments(data);
            if (ok) {
                this.onTilesReady();
            }
        } else {
            this.reportUnsupported();
        }
    }

    private void onCapabilitiesLoaded(CapabilitiesData data) {
        this.loadingFinishedEvent.dispatch(null);
        this.removeOverlays();
        boolean currentMomentOK = this.setupCurrentMoment(data);
        if (!currentMomentOK) {
            this.loadErrorEvent.dispatch(null);
            return;
        }
        boolean ok = this.applyTimeMoments(data);
        YoLog.info("YoRadar::TileOverlayController", "onCapabilitiesLoaded: ok=%b", ok);
        if (ok) {
            this.onTilesReady();
        }
    }

    /**
     * Order matters: the idle timer and the first tile requests must exist before listeners react
     * to readyEvent.
     */
    private void onTilesReady() {
        this.ensureIdleTimer();
        this.loadInitialTiles();
        this.readyEvent.dispatchEmpty();
    }

    /**
     * On success the current and last moment become the capabilities' current time, flagged isNow.
     * Every false return leaves the previous current moment in place.
     */
    private boolean setupCurrentMoment(CapabilitiesData data) {
        if (data == null) {
            YoLog.warning("YoRadar::TileOverlayController", "onCapabilitiesLoaded: caps null");
            this.loadErrorEvent.dispatch(null);
            return false;
        }

        this.getProvider();
        ForecaProduct product = this.getWeatherLayer();
        ImageData imageData = data.getImageData(product.getLayerId());
        if (imageData == null) {
            YoLog.warning("YoRadar::TileOverlayController", "onCapabilitiesLoaded: no image data for layer %d", product.getLayerId());
            this.loadErrorEvent.dispatch(null);
            return false;
        } else if (imageData.times.getCurrent() == null) {
            YoLog.warning("YoRadar::TileOverlayController", "onCapabilitiesLoaded: current time null");
            this.loadErrorEvent.dispatch(null);
            return false;
        }

        // The index is checked against available.size() only after getDate has already been called
        // with it.
        int i = imageData.times.current;
        Date date = imageData.times.getDate(i);
        Utils.assertNotNull(date, "date null for " + imageData.times.available.get(i));
        if (date == null) {
            YoLog.warning("YoRadar::TileOverlayController", "onCapabilitiesLoaded: imageData date null for current time position");
            return false;
        } else if (i > imageData.times.available.size() - 1) {
            YoLog.warning("YoRadar::TileOverlayController", "onCapabilitiesLoaded: imageData date null for future positions");
            return false;
        } else {
            TimeMoment now = new TimeMoment(date.getTime());
            now.product = product;
            now.isNow = true;

            this.lastMoment = now;
            this.setCurrentMoment(this.lastMoment);
            return true;
        }
    }

    /**
     * Overlays are added for every moment before the result is returned, so false for an empty
     * moment list still leaves the map zoom limits set.
     */
    private boolean applyTimeMoments(CapabilitiesData data) {
        if (data == null) {
            YoLog.warning("YoRadar::TileOverlayController", "onCapabilitiesLoaded: caps null");
            this.loadErrorEvent.dispatch(null);
            return false;
        }

        ForecaProduct product = this.getWeatherLayer();
        ImageData imageData = data.getImageData(product.getLayerId());
        if (imageData == null) {
            YoLog.warning("YoRadar::TileOverlayController", "onCapabilitiesLoaded: no image data");
            this.loadErrorEvent.dispatch(null);
            return false;
        } else if (imageData.times.getCurrent() == null) {
            YoLog.warning("YoRadar::TileOverlayController", "onCapabilitiesLoaded: current time null");
            this.loadErrorEvent.dispatch(null);
            return false;
        }

        // Map zoom is limited to the layer extent, so zoomIn and zoomOut clamp to the same range
        // that isHighResAvailable accepts.
        int maxZoom = imageData.extent.maxZoom;
        int minZoom = imageData.extent.minZoom;
        YoLog.info("YoRadar::TileOverlayController", "onCapabilitiesLoaded: setting maxZoom=%d, minZoom=%d", maxZoom, minZoom);
        this.mapView.setMaxZoom(maxZoom);
        this.mapView.setMinZoom(minZoom);

        // Stops at the first overlay the map refuses to add; moments already added stay in
        // timeMoments and overlays.
        List<TimeMoment> timeMoments = TimeMomentPicker.buildFromCapabilities(product, data);
        boolean ok = true;
        for (TimeMoment t: timeMoments) {
            ok = addOverlay(t, false);
            if (!ok) {
                break;
            }
        }

        if (!ok) {
            this.loadErrorEvent.dispatchEmpty();
            return false;
        }

        YoLog.info("YoRadar::TileOverlayController", "onCapabilitiesLoaded: %s",
                StringUtils.join("timeMoments=", Integer.toString(this.timeMoments.size()),
                "times=", Integer.toString(imageData.times.available.size()),
                "current=", Integer.toString(imageData.times.current)));

        // currentMoment here was set by setupCurrentMoment and must have had an overlay added
        // above, or showOverlay only logs.
        this.showOverlay(this.currentMoment);
        // Listens for every camera event, with one listener however often the moments are applied.
        if (cameraListener == null) {
            cameraListener = (p) -> this.onCameraMoved(p);
            mapView.getCameraEvents().add(cameraListener);
        }

        this.initDebugOverlay();
        return !timeMoments.isEmpty();
    }

    private void onCameraMoved(CameraPosition2 p) {
        this.onCameraChange(p);
    }

    /**
     * Each moment gets its own map overlay drawn at 0.4 opacity and keyed by momentKey; a second
     * moment with the same key replaces the first wrapper in the map.
     */
    private boolean addOverlay(TimeMoment timeMoment, boolean visible) {
        YoLog.debug("YoRadar::TileOverlayController", "addOverlay: time=%s, visible=%b, myZoom=%d", timeMoment.getTimeText(), visible, this.zoom);
        TileDataProvider tileProvider = new TileDataProvider(this.tileProvider, timeMoment, timeMoment.product);
        tileProvider.setData(this.styleData);
        if (DebugFlags.enabled) {
            tileProvider.setHandler(this.handler);
        }

        this.timeMoments.add(timeMoment);
        // The list is re-sorted after every insert, so indexes passed to onMomentSelected always
        // follow time order.
        Collections.sort(this.timeMoments, (p1, p2) -> compareMoments(p1, p2));

        TileOverlayOptions2 options = new TileOverlayOptions2(tileProvider, 0.4f, visible);
        TileOverlay2 overlay = mapView.addTileOverlay(options);
        if (overlay == null) return false;

        TileOverlayWrapper wrapper = new TileOverlayWrapper(overlay);
        wrapper.setEmptied(this.isMomentLoaded(timeMoment));
        this.overlays.put(momentKey(timeMoment), wrapper);

        return true;
    }

    /**
     * Compares by sign instead of casting the long difference to int, so an int overflow of the
     * difference cannot flip the order.
     */
    private static int compareMoments(TimeMoment p1, TimeMoment p2) {
        long dt = p1.getTimeMillis() - p2.getTimeMillis();
        if (dt < 0) return -1;
        else if (dt > 0) return 1;

        return 0;
    }

    private void reportUnsupported() {
        DebugLog.logCrash(new IllegalStateException("Not supported!"));
        this.loadErrorEvent.dispatchEmpty();
    }

    private void initDebugOverlay() {
        if (DebugFlags.enabled && this.debugLayer == null) {
            this.debugLayer = new PlaceholderTileSource();
            TileOverlayOptions2 options = new TileOverlayOptions2(this.debugLayer, 1f, false);
            this.debugOverlay = this.mapView.addTileOverlay(options);
        }
    }

    /**
     * Evicts every loaded tile whose recorded state is ERROR, not just the tapped one, then
     * redraws the tapped tile's moment so the evicted tiles are requested again.
     */
    private void invalidateErrorTiles(TileParamsWithState tp) {
        YoLog.info("YoRadar::TileOverlayController", "invalidateErrorTiles: tileParams=%s", tp);
        if (this.timeMomentListener != null) {
            this.handler.post(() -> this.notifyDataChanged());
        }

        for (String k: this.loadedTiles.keySet()) {
            TileParams tileParams = this.loadedTiles.get(k).tile;
            TileState state = this.tileStatuses.getState(tileParams);
            if (state == TileState.ERROR) {
                this.tileProvider.evictTile(tileParams);
            }
        }
        this.resetTileOverlay(tp.getPeriod());
    }

    private void notifyDataChanged() {
        this.loadingEvent.dispatch(null);
    }

    private void hideOverlay(TimeMoment timeMoment) {
        YoLog.debug("YoRadar::TileOverlayController", "hideOverlay: moment=%s", timeMoment);
        TileOverlayWrapper overlay = this.overlays.get(momentKey(timeMoment));
        if (overlay == null) {
            YoLog.debug("YoRadar::TileOverlayController", "hideOverlay: overlay NOT found!!!");
            return;
        }
        overlay.setVisible(false);
    }

    /**
     * Zoom is increased by one and clamped to the rounded map maximum.
     */
    public void zoomIn() {
        int max = Math.round(this.mapView.getMaxZoom());
        int zoom = this.zoom+1;
        this.zoom = Math.min(zoom, max);
        YoLog.debug("YoRadar::TileOverlayController", "zoomIn: zoom to %d", this.zoom);
        CameraPosition2 position = this.mapView.getCameraPosition();
        this.mapView.animateToPosition(position.getTarget(), this.zoom);
    }

    public void zoomOut() {
        int zoom = this.zoom-1;
        int min = Math.round(mapView.getMinZoom());
        this.zoom = Math.max(zoom, min);
        YoLog.debug("YoRadar::TileOverlayController", "zoomOut: zoom to %d", this.zoom);
        CameraPosition2 position = this.mapView.getCameraPosition();
        this.mapView.animateToPosition(position.getTarget(), this.zoom);
    }

    /**
     * Only a change of the integer tile zoom counts; fractional zoom changes within the same level
     * leave playback running.
     */
    private void onCameraChange(CameraPosition2 position) {
        int newZoom = TileGeometry.toInt(position.getZoom());
        boolean changed = newZoom != this.zoom;
        YoLog.info("YoRadar::TileOverlayController", "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", this.zoom, newZoom, position.getZoom(), changed);
        if (changed) {
            DebugLog.logCrashlytics(String.format("zoomChanged: %d", newZoom));
            this.zoom = newZoom;
            this.stopPlayback();

            if (this.timeMomentListener != null) {
                int index = this.timeMoments.indexOf(this.currentMoment);
                // The current moment must be in timeMoments; if it is not, the index sent to the
                // listener would be -1, so this fails loudly instead.
                if (index == -1) {
                    String message = StringUtils.join("Current moment index -1", "",
                            "currentMoment=", String.valueOf(this.currentMoment),
                            "momentCount=", Integer.toString(this.timeMoments.size()));
                    throw new RuntimeException(message);
                }
                this.timeMomentListener.onMomentSelected(this.currentMoment, this.timeMoments.size(), index);
            }
        } else if (this.playing) {
            this.hideAllOverlays();
        }
        lastInteractionTime = System.currentTimeMillis();
        ensureIdleTimer();
    }

    private void hideAllOverlays() {
        ListUtils.forEach(this.overlays.keySet(), new ListUtils.IndexedBody<String>() {
            @Override
            public void run() {
                TileOverlayWrapper wrapper = overlays.get(getItem());
                wrapper.setEmptied(false);
            }
        });
    }

    /**
     * Removes the overlays from the map as well as from the map of wrappers; removeOverlayData
     * only drops the wrappers.
     */
    private void removeOverlays() {
        YoLog.debug("YoRadar::TileOverlayController", "removeOverlays");
        Iterator<Map.Entry<String, TileOverlayWrapper>> iterator = this.overlays.entrySet().iterator();
        for (; iterator.hasNext(); ) {
            TileOverlayWrapper wrapper = iterator.next().getValue();
            wrapper.removeOverlay();
            iterator.remove();
        }
        this.timeMoments.clear();
    }

    private void removeOverlayData() {
        YoLog.debug("YoRadar::TileOverlayController", "removeOverlayData");

        // Hides the current overlay and restores lastMoment before the wrappers are dropped,
        // because hideOverlay needs the wrapper.
        this.hideOverlay(this.currentMoment);
        this.setCurrentMoment(this.lastMoment);
        this.overlays.clear();
        this.timeMoments.clear();
    }

    private void scheduleTimeMomentSwitch() {
        this.handler.postDelayed(this.switchTask, ANIM_DELAY);
    }

    /**
     * Walks forward from the moment after the current one, wrapping to 0 at the end, and stops at
     * the first ready moment. If the walk returns to the current index, that index is returned
     * even if it is not ready. With a single moment the start index already equals the current
     * index.
     */
    private int nextReadyMomentIndex() {
        final int currentIndex = this.timeMoments.indexOf(this.currentMoment);
        int index = currentIndex + 1;
        if (index > this.timeMoments.size() - 1) index = 0;

        while (!this.isMomentReady(this.timeMoments.get(index))) {
            if (index == currentIndex) {
                // processed all moments
                index = currentIndex;
                break;
            } else if (index >= this.timeMoments.size()-1) {
                index = 0;
            } else {
                index++;
            }
        }

        return index;
    }

    /**
     * Assumes every moment in timeMoments has an overlay; a missing wrapper throws a
     * NullPointerException.
     */
    private boolean isMomentReady(TimeMoment timeMoment) {
        TileOverlayWrapper overlay = this.overlays.get(momentKey(timeMoment));
        return overlay.isEmptied() && this.isMomentLoaded(timeMoment);
    }

    /**
     * Pending posts and the switch task are removed first, so no queued callback runs against the
     * half-torn-down state below.
     */
    public void dispose() {

        this.handler.removeCallbacksAndMessages(null);
        this.cancelIdleTimer();
        this.playEvent.clear();
        this.stopEvent.clear();

        this.stopPlayback();

        this.tileProvider.setListener(null);
        this.tileProvider.dispose();

        // Cleanup happens in dependency order: repository listener first, then the downloader,
        // then overlays, then the shared cache, which keeps only loaded tiles (those isTileOk
        // rejects) until they expire.
        this.tileRequester.requestTile(null);
        this.tileRequester.shutdown();

        this.removeOverlays();
        this.removeOverlayData();
        this.tileManager.removeMatching((d) -> isTileOk(d));
        this.tileManager.clearWhenExpired();

        this.mapView.onResume();
        if (this.cameraListener != null) this.mapView.getCameraEvents().remove(this.cameraListener);
        this.loadErrorEvent.clear();
        this.readyEvent.clear();
        this.loadingEvent.clear();
        this.loadingFinishedEvent.clear();

        this.loadedTiles.clear();
        if (this.debugLayer != null) this.debugLayer.clear();

        this.disposed = true;
    }

    /**
     * Rejects only tiles whose state value is 2; every other state is kept.
     */
    private static boolean isTileOk(TileData d) {
        return d.state != 2;
    }

    /**
     * Returns null when all four corners are (0,0), which this code treats as no visible region.
     */
    private VisibleRegion2 getCameraBounds() {
        VisibleRegion2 visibleRegion = this.mapView.getProjection2().getVisibleRegion();

        LatLng2 zeroCoord = new LatLng2(0.0, 0.0);
        if (visibleRegion.getFarLeft().equals(zeroCoord) &&
                visibleRegion.getNearLeft().equals(zeroCoord) &&
                visibleRegion.getNearRight().equals(zeroCoord) &&
                visibleRegion.getFarRight().equals(zeroCoord)) {
            return null;
        }

        return visibleRegion;
    }

    /**
     * The assertion reports a double play in debug builds; the guard keeps release builds from
     * restarting playback.
     */
    public void play() {
        YoLog.info("YoRadar::TileOverlayController", "onPlayClick");
        Utils.assertFalse(this.playing, "Already playing");
        if (this.playing) return;

        this.logPlayerAction("play");
        this.playing = true;
        // The idle timer is stopped for playback so high-res loading does not compete with
        // animation loads.
        this.cancelIdleTimer();

        this.playEvent.dispatchEmpty();
        TimeMomentListener listener = this.timeMomentListener;
        if (listener != null) {
            listener.onPlay();
        }

        TimeMoment moment = this.findNextMomentToLoad();
        if (moment != null) {
            this.requestTimeMomentTiles(moment);
        }

        // Schedules the first frame switch after ANIM_DELAY and reports the current moment's
        // position to the listener. timeMomentListener is used without a null check here.
        this.selectMoment(this.currentMoment);
    }

    /**
     * At most one idle timer exists; calling this again while one runs does nothing.
     */
    private void ensureIdleTimer() {
        Utils.processWorkerQueue();

        if (this.idleTimer != null) return;
        this.startIdleTimer();
    }

    private void startIdleTimer() {
        YoLog.debug("YoRadar::TileOverlayController", "startIdleTimer");
        Utils.processWorkerQueue();

        Utils.assertNull(this.idleTimer, "RsTimer NOT null");
        // Ticks every 300 ms; onTimerTick waits for 2000 ms without interaction before acting.
        this.idleTimer = new Timer(300L);
        this.idleTimer.getEventDispatcher().add(this.idleTimerListener);
        idleTimer.start();
    }

    public void cancelIdleTimer() {
        Utils.processWorkerQueue();

        if (this.idleTimer == null || this.idleTimerCancelling) return;
        YoLog.debug("YoRadar::TileOverlayController", "cancelIdleTimer");
        this.idleTimer.stop();
        // Dispatches once more after stopping; the tick handler sees idleTimer still set at that
        // point and runs its checks one last time before the field is cleared.
        this.idleTimerCancelling = true;
        this.idleTimer.getEventDispatcher().dispatchEmpty();
        this.idleTimerCancelling = false;

        this.idleTimer = null;
    }

    public void setPrimaryTileData(byte[] data) {
        this.tileProvider.setLoadingTile(data);
    }

    /**
     * The same bytes serve as the repository's missing-tile image and as data for overlays created
     * later by addOverlay; overlays already created keep what they were given.
     */
    public void setTileData(byte[] data) {
        this.tileProvider.setMissingTile(data);
        this.styleData = data;
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
        handler.post(() -> this.onResumed());
    }

    private void onResumed() {
        this.performWhenIdle();
    }

    /**
     * Loads high-res tiles for the visible area once the current overlay has nothing in flight. It
     * returns early, keeping the idle timer running, while tiles are loading.
     */
    private void performWhenIdle() {
        YoLog.debug("YoRadar::TileOverlayController", "performWhenIdle");
        Utils.assertNotNull(this.getCurrentOverlay(), "Current overlay null");
        if (this.getCurrentOverlay() == null) {
            CrashReporter.Companion.logException(new IllegalStateException("Current overlay null"));
            return;
        }
        if (DebugFlags.enabled) Toast.makeText(this.context, "Idle ...", Toast.LENGTH_SHORT).show();

        if (this.isTilesLoading()) {
            YoLog.debug("YoRadar::TileOverlayController", "performWhenIdle: tiles loading");
            return;
        }
        // The timer is cancelled before the high-res checks, so a zoom outside the extent or an
        // empty request list still ends idle polling until ensureIdleTimer is called again.
        this.cancelIdleTimer();

        if (!this.isHighResAvailable(this.currentMoment)) {
            YoLog.debug("YoRadar::TileOverlayController", "performWhenIdle: high res NOT available");
            return;
        }

        List<TileParams> requests = this.collectHighResTileParams();
        if (requests.isEmpty()) return;

        this.requestHighResTiles(requests);
    }

    private boolean isTilesLoading() {
        TileOverlayWrapper wrapper = this.getCurrentOverlay();
        return wrapper.hasTiles();
    }

    private TileOverlayWrapper getCurrentOverlay() {
        String currentMomentKey = momentKey(this.currentMoment);
        return this.overlays.get(currentMomentKey);
    }

    /**
     * Requires capabilities to be loaded and to contain the product's layer; either missing
     * throws.
     */
    private boolean isHighResAvailable(TimeMoment timeMoment) {
        CapabilitiesData caps = this.tileProvider.getCapabilities();
        ImageData data = caps.getImageData(timeMoment.product.getLayerId());
        return this.zoom <= data.extent.maxZoom && this.zoom >= data.extent.minZoom;
    }

    private List<TileParams> collectHighResTileParams() {
        List<TileCoord> visibleTiles = this.getVisibleTiles();
        List<TileParams> params = new ArrayList<>();
        boolean hasLoadingTiles = false;
        for (int i = 0; i < visibleTiles.size(); i++) {
            TileCoord c = visibleTiles.get(i);
            TileParams p = new TileParams(c, this.currentMoment, this.currentMoment.product);

            // Tiles still at low resolution, or never given a state, are upgraded; loading and
            // error tiles are left alone.
            if (this.tileStatuses.getState(p) == TileState.LOADED_LOW_RES || this.tileStatuses.getState(p) == TileState.DEFAULT) {
                p.setHighRes(true);
                params.add(p);
            }

            if (this.tileStatuses.getState(p) == TileState.LOADING) {
                hasLoadingTiles = true;
            }
        }

        if (params.isEmpty() && params.isEmpty()) {
            YoLog.debug("YoRadar::TileOverlayController", "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=%b", hasLoadingTiles);
        }

        return params;
    }

    /**
     * The overlay key comes from the first element only, so every element must share one period;
     * an empty list throws.
     */
    private void requestHighResTiles(List<TileParams> params) {
        YoLog.info("YoRadar::TileOverlayController", "requestHighResTiles: %d", params.size());

        String overlayKey = momentKey(params.get(0).getPeriod());
        TileOverlayWrapper currentOverlay = this.overlays.get(overlayKey);

        Utils.assertFalse(currentOverlay.hasTiles(), "Overlay is already loading");
        this.highResRequested = true;
        // Each tile is counted as in flight before any request is made, so a synchronous cache hit
        // cannot find the overlay empty and end loading early.
        ListUtils.forEach(params, new ListUtils.IndexedBody<TileParams>() {
            @Override
            public void run() {
                Utils.assertFalse(tileStatuses.getState(item) == TileState.ERROR, "Error stated NOT allowed");
                onTileLoading(item);
            }
        });

        TileListener listener = new TileListener() {

            @Override
            public void onTileRequested(TileParams tileParams) {
                if (disposed) return;
                onTileLoading(tileParams);
            }

            @Override
            public void onTileReady(TileData tileData) {
                if (disposed) return;
                onTileDataLoaded(tileData);
            }
        };

        for (int i = 0; i < params.size(); i++) {
            TileParams p = params.get(i);
            tileProvider.requestCachedTile(p, listener);
        }
    }

    public boolean isPlaying() {
        return this.playing;
    }

    /**
     * The provider name is used as the analytics event name, with the action as its only
     * parameter.
     */
    private void logPlayerAction(String action) {
        String providerName = this.getProvider().getName();
        Bundle bundle = new Bundle();
        bundle.putString("action", action);

        SystemContext ctx = SystemContext.getInstance();
        ctx.firebaseAnalytics.logEvent(providerName, bundle);
    }

    /**
     * Requests moments from the current one forward and stops at the first one already emptied or
     * still loading; earlier moments are left for playback to fetch.
     */
    private void loadInitialTiles() {
        YoLog.debug("YoRadar::TileOverlayController", "loadInitialTiles");
        int fromIndex = this.timeMoments.indexOf(this.currentMoment);
        int toIndex = this.timeMoments.size()-1;
        for (
                int i = fromIndex;
                i <= toIndex;
                i++) {
            TimeMoment moment = this.timeMoments.get(i);
            TileOverlayWrapper overlay = this.overlays.get(momentKey(moment));
            if (overlay.isEmptied() || overlay.hasTiles())  break;
            this.requestTimeMomentTiles(moment);
        }
    }

    /**
     * The caller thread must run the worker queue before visible tiles and overlay state are read.
     */
    private void requestTimeMomentTiles(TimeMoment timeMoment) {
        Utils.processWorkerQueue();

        YoLog.debug("YoRadar::TileOverlayController", "requestTimeMomentTiles: %s", timeMoment);

        List<TileCoord> visibleTiles = this.getVisibleTiles();
        YoLog.debug("YoRadar::TileOverlayController", "requestTimeMomentTiles: visibleTiles=%d", visibleTiles.size());
        // Kept true while requests are being issued, so tiles that finish during the loop do not
        // report loading finished. It is cleared just before the last request, so that response
        // can end the cycle.
        this.awaitingTiles = true;

        YoLog.debug("YoRadar::TileOverlayController", "requestTimeMomentTiles: requesting tile load %s", timeMoment);
        TileOverlayWrapper wrapper = this.overlays.get(momentKey(timeMoment));
        Utils.assertNotNull(wrapper, "wrapper null for " + timeMoment);
        if (wrapper == null) {
            DebugLog.logSevere("overlay wrapper null for " + timeMoment);
            return;
        }

        List<TileParams> tileParams = new ArrayList<>(visibleTiles.size());
        for (int i = 0; i < visibleTiles.size(); i++) {
            TileParams p = new TileParams(visibleTiles.get(i), timeMoment, timeMoment.product);

            // Tiles recorded as ERROR are skipped until invalidateErrorTiles evicts them.
            if (this.tileStatuses.getState(p) == TileState.ERROR) {
                DebugLog.logSevereFormatted("YoRadar::TileOverlayController", "requestTimeMomentTiles: skipping %s", p);
                continue;
            }

            int baseZoom = this.tileProvider.getBaseZoom();
            // At the repository's base zoom every tile is requested in high resolution directly.
            if (this.zoom == baseZoom) {
                p.setHighRes(true);
            }
            tileParams.add(p);
            // Counted as in flight before the request, for the same reason as in
            // requestHighResTiles.
            this.onTileLoading(p);
        }

        TileListener listener = new TileListener() {

            @Override
            public void onTileRequested(TileParams tileParams) {
                if (disposed) return;
                onTileLoading(tileParams);
            }

            @Override
            public void onTileReady(TileData tileData) {
                if (disposed) return;
                onTileDataLoaded(tileData);
            }
        };

        for (int i = 0; i < tileParams.size(); i++) {
            if (i == tileParams.size()-1) {
                this.awaitingTiles = false;
            }
            TileParams p = tileParams.get(i);
            tileProvider.requestCachedTile(p, listener);
        }
    }

    private void onTileLoading(TileParams p) {
        Utils.processWorkerQueue();

        // loadingEvent fires once per loading cycle; the flag is cleared when loading finishes in
        // onTileDataLoaded.
        if (!this.loadingStarted) {
            this.loadingEvent.dispatch(null);
            this.loadingStarted = true;
        }
        String overlayKey = momentKey(p.getPeriod());
        TileOverlayWrapper wrapper = this.overlays.get(overlayKey);
        Utils.assertNotNull(
                wrapper,
                String.format("Overlay null for %s", p));
        // A tile for a moment whose overlay was removed is dropped, so it is never counted as in
        // flight.
        if (wrapper == null) return;

        this.tileStatuses.setState(p, TileState.LOADING);
        wrapper.addTile(p);
    }

    private void onTileDataLoaded(TileData data) {
        Utils.processWorkerQueue();
        if (this.disposed) return;

        this.lastInteractionTime = System.currentTimeMillis();
        TimeMoment timeMoment = data.tile.getPeriod();
        TileOverlayWrapper wrapper = this.overlays.get(momentKey(timeMoment));
        Utils.assertNotNull(wrapper, String.format("No such overlay %s", timeMoment.toString()));
        if (wrapper == null) return;

        this.tileStatuses.setState(data.tile, TileState.fromTileData(data));
        // Keyed by the cache key, so a tile loaded again replaces its earlier entry.
        this.loadedTiles.put(TileCacheImpl.keyOf(data.tile), data);
        wrapper.removeTile(data.tile);

        boolean anyLoading = this.anyOverlayHasTiles();
        int currentZoom = this.zoom;
        int tileZoom = data.tile.getZoom();
        // A tile from an earlier zoom only counts toward finishing; it cannot redraw or advance
        // playback.
        if (tileZoom != currentZoom) {
            if (!anyLoading) {
                this.loadingFinishedEvent.dispatch(null);
                this.loadingStarted = false;
            }
            return;
        }

        // Redraws a visible overlay once its tiles have all been marked ready, so the new tile
        // becomes visible.
        if (wrapper.isEmptied() && wrapper.isShown()) {
            this.resetTileOverlay(timeMoment);
        }

        if (anyLoading || this.awaitingTiles) return;
        // During playback, finishing one moment starts the next unloaded one; posting it lets this
        // callback return first.
        if (this.playing) {
            final TimeMoment moment = this.findNextMomentToLoad();

            if (moment == null) {
                YoLog.debug("YoRadar::TileOverlayController", "onTileDataLoaded: loading finished");
                this.loadingFinishedEvent.dispatch(null);
                this.loadingStarted = false;

            } else {
                this.handler.post(() -> this.requestMomentTilesLater(moment));
            }
        } else {
            YoLog.debug("YoRadar::TileOverlayController", "onTileDataLoaded: loading finished");
            this.loadingFinishedEvent.dispatch(null);
            this.loadingStarted = false;

            this.ensureIdleTimer();
            if (this.highResRequested) {
                this.highResRequested = false;
            }
        }
    }

    private void requestMomentTilesLater(TimeMoment moment) {
        this.requestTimeMomentTiles(moment);
    }

    /**
     * Returns the current moment if it is not fully loaded. Otherwise it searches from the current
     * moment to the end, then from the start up to the current one. It returns null when every
     * moment is loaded, which ends loading during playback.
     */
    private TimeMoment findNextMomentToLoad() {
        String currentMomentKey = this.momentKey(this.currentMoment);
        TileOverlayWrapper wrapper = this.overlays.get(currentMomentKey);
        if (wrapper == null) {
            String message = StringUtils.join("Current overlay can't be null", "",
                    "overlayCount=", Integer.toString(this.overlays.size()),
                    "currentMoment=", String.valueOf(this.currentMoment),
                    "momentCount=", Integer.toString(this.timeMoments.size()));
            throw new RuntimeException(message);
        }

        if (!wrapper.isEmptied() || !this.isMomentLoaded(this.currentMoment)) {
            return this.currentMoment;
        }

        int currentIndex = this.timeMoments.indexOf(this.currentMoment);
        TimeMoment nextLoaded = null;
        if (currentIndex < this.timeMoments.size() - 1) {
            // The tail starts at the current index itself; the head excludes it.
            List<TimeMoment> tail = this.timeMoments.subList(currentIndex, this.timeMoments.size());
            nextLoaded = ListUtils.first(tail, new ListUtils.Filter<TimeMoment>() {
                @Override
                protected boolean condition() {
                    TileOverlayWrapper nextOverlay = overlays.get(momentKey(item));
                    return !nextOverlay.isEmptied() || !isMomentLoaded(item);
                }
            });
        }

        if (nextLoaded == null && currentIndex > 0) {
            // find moment out of a scope
            List<TimeMoment> head = this.timeMoments.subList(0, currentIndex);
            nextLoaded = ListUtils.first(head, new ListUtils.Filter<TimeMoment>() {
                @Override
                protected boolean condition() {
                    TileOverlayWrapper nextOverlay = overlays.get(momentKey(item));
                    return !nextOverlay.isEmptied() || !isMomentLoaded(item);
                }
            });
        }

        return nextLoaded;
    }

    /**
     * Lists every tile in the camera's tile range at the current zoom: x runs from the range
     * minimum to its maximum, and y from the maximum's y to the minimum's y. Each returned tile
     * carries this.zoom.
     */
    private List<TileCoord> getVisibleTiles() {
        VisibleRegion2 cameraBounds = getCameraBounds();
        if (cameraBounds == null) return new ArrayList<>();
        TileRange tileRange = TileGeometry.tileRange(cameraBounds.getBounds(), this.zoom);
        TileCoord firstTile = tileRange.getNortheastTile();
        TileCoord secondTile = tileRange.getSouthwestTile();
        List<TileCoord> tileCoords = new ArrayList<>();

        for (int x = secondTile.x; x <= firstTile.x; x++) {
            for (int y = firstTile.y; y <= secondTile.y; y++) {
                tileCoords.add(new TileCoord(x, y, this.zoom));
            }
        }
        return tileCoords;
    }

    public void onPauseClick() {
        YoLog.debug("YoRadar::TileOverlayController", "onPauseClick");
        this.stopPlayback();
        this.ensureIdleTimer();
        this.lastInteractionTime = System.currentTimeMillis();
    }

    public void stop() {
        this.stopPlayback();
    }

    /**
     * Safe to call when not playing; stopEvent only fires on a real transition, but the switch
     * task and awaitingTiles are always reset.
     */
    private void stopPlayback() {
        if (this.playing) {
            YoLog.info("YoRadar::TileOverlayController", "stop");
            this.stopEvent.dispatch(null);
        }
        this.playing = false;
        this.handler.removeCallbacks(this.switchTask);
        this.awaitingTiles = false;
    }

    private void resetTileOverlay(TimeMoment timeMoment) {
        YoLog.debug("YoRadar::TileOverlayController", "resetTileOverlay: moment=%s", timeMoment);
        TileOverlayWrapper overlay = this.overlays.get(momentKey(timeMoment));
        if (overlay == null) {
            YoLog.debug("YoRadar::TileOverlayController", "resetTileOverlay: overlay NOT found!");
            return;
        }
        overlay.reset();
    }

    /**
     * Overlay identity rests on TimeMoment.toString, so two moments with equal text share one
     * overlay.
     */
    private static final String momentKey(TimeMoment moment) {
        return moment.toString();
    }

    private void selectMoment(TimeMoment timeMoment) {
        this.scheduleTimeMomentSwitch();
        int index = this.timeMoments.indexOf(timeMoment);
        this.timeMomentListener.onMomentSelected(timeMoment, this.timeMoments.size(), index);
    }

    public List<TimeMoment> getTimeMoments() {
        return this.timeMoments;
    }

    public int getTileCount() {
        return this.tileManager.size();
    }

    public ForecaProduct getWeatherLayer() {
        switch (this.locationCategory) {
            case UNITED_STATES: {
                if (this.variant == 0) return ForecaProduct.NWS_RADAR;
                return ForecaProduct.FORECA_NA_RADAR;
            }
            case AUSTRALIA: {
                return ForecaProduct.FORECA_AUSTRALIA_RADAR;
            }
            case JAPAN: {
                return ForecaProduct.FORECA_JAPAN_RADAR;
            }
            case EU:
                return ForecaProduct.FORECA_EU_RADAR;
            default: {
                return ForecaProduct.FORECA_PRECIP_FORECAST_15MIN;
            }
        }
    }

    public RadarProvider getProvider() {
        switch (this.locationCategory) {
            case UNITED_STATES: {
                if (this.variant == 0) return RadarProvider.NWS_RADAR;
                return RadarProvider.FORECA;
            }
            default: {
                return RadarProvider.FORECA;
            }
        }
    }

    public int getRequestCount() {
        return LoadTask.counter.get();
    }

    public void resetCurrentOverlay() {
        this.resetTileOverlay(this.currentMoment);
    }

    public void toggleDebugOverlay() {
        if (this.debugOverlay != null) {
            this.debugOverlay.setVisible(!this.debugOverlay.isVisible());
        }
    }

    /**
     * Runs on the handler every ANIM_DELAY ms while playing, moving to the next ready moment, or
     * staying on the current one when none is ready. It reschedules itself until stopPlayback
     * removes it.
     */
    private class SwitchTask implements Runnable {
        @Override
        public void run() {
            if (!playing) {
                YoLog.debug("YoRadar::TileOverlayController", "scheduleTimeMomentSwitch: run: playback stopped");
                return;
            }
            int currentIndex = timeMoments.indexOf(currentMoment);
            int index = nextReadyMomentIndex();
            YoLog.debug("YoRadar::TileOverlayController", "scheduleTimeMomentSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex, index);
            hideOverlay(currentMoment);
            setCurrentMoment(timeMoments.get(index));
            showOverlay(currentMoment);
            if (timeMomentListener != null) {
                timeMomentListener.onMomentSelected(currentMoment, timeMoments.size(), index);
            }

            scheduleTimeMomentSwitch();
        }
    }

    private EventListener<Event> idleTimerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            onTimerTick(event);
        }

        public void onTimerTick(Event event) {
            Utils.assertNotNull(TileOverlayController.this.idleTimer, "RsTimer null");
            if (TileOverlayController.this.idleTimer == null) {
                return;
            }

            // Any interaction in the last 2000 ms postpones idle work; the timer keeps ticking and
            // checks again.
            if (System.currentTimeMillis() - TileOverlayController.this.lastInteractionTime < 2000L) {
                return;
            }

            if (TileOverlayController.this.paused) return;

            // With tiles in flight, the timer is cancelled instead of waiting. onTileDataLoaded
            // restarts it once loading finishes outside playback.
            if (TileOverlayController.this.anyOverlayHasTiles()) {
                TileOverlayController.this.cancelIdleTimer();
                return;
            }

            TileOverlayController.this.handler.post(() -> this.runIdle());
        }

        private void runIdle() {
            TileOverlayController.this.performWhenIdle();
        }
    };
}
