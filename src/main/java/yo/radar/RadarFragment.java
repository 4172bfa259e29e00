/*
 * Shows a weather radar map with an animated tile overlay, a time seek bar, and a strip of
 * forecast icons aligned under the timeline. createContentView reads the launch extras and builds
 * the map and controls; when the map reports ready, onMapReady creates a TileOverlayController,
 * wires its events and asks it to show overlays. When that controller's ready event fires with at
 * least two time moments, tileOverlayListener selects the location, builds the time controls,
 * animates them in and starts parallel current and forecast weather loads. onWeatherLoaded then
 * maps timeline fractions to times to choose one icon per cell. Integer states 1, 3 and 4 pick
 * scene layouts swapped inside tilesContainer, and isDestroyed stops delayed callbacks after
 * onDestroyView.
 */
package yo.radar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.crashlytics.android.Crashlytics;
import android.transition.Scene;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.map.LatLng2;
import rs.lib.map.MapView;
import rs.lib.map.MarkerOptions2;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.calendar.Strings;
import rs.lib.collect.ListUtils;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.CompositeTask;
import rs.lib.time.DateUtil;
import org.apache.commons.lang3.StringUtils;
import rs.lib.util.DisplayUtils;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.settings.UnlockManager;
import yo.host.ui.StoreHelper;
import yo.lib.android.BaseFragment;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.radar.log.IconMetrics;
import yo.radar.log.MapIconDrawable;
import yo.radar.log.YoLog;
import yo.radar.tile.RadarProvider;
import yo.radar.tile.RadarSettings;
import yo.radar.tile.TileOverlayController;
import yo.radar.tile.TimeMomentListener;
import yo.radar.tile.TimeMoment;
import yo.radar.tile.geo.TileUrls;
import yo.radar.tile.view.MapTouchInterceptView;
import yo.radar.tile.view.RadarPlayButton;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.SeekBarEntry;
import yo.radar.tile.view.TimeLineSeekBar;
import yo.radar.tile.view.WeatherCell;
import yo.radar.tile.view.WeatherCellsBar;
import yo.skyeraser.ui.fragment.HighlightTarget;
import yo.widget.WidgetIconStyler;

public class RadarFragment extends BaseFragment {
    /**
     * Transparent view over the control area whose height is matched to control_wrapper in
     * animateControlsIn; gestures that begin outside the play button drive the timeline seek bar.
     */
    private View touchInterceptor;
    private WeatherIconPicker weatherIconPicker;
    private String myBaseUrl;
    private String myNetworkId;
    private String myContentProviderId;
    /**
     * One cell per timeline slice, built by prepareWeatherCells and handed to the cells bar by
     * applyWeatherCells; stays null until the first weather load completes.
     */
    private List<WeatherCell> weatherCells;
    private MapTouchInterceptView mapTouchInterceptView;
    private Location location;
    /**
     * Set once weather loading has finished; until then onLoadingFinished leaves the loading scene
     * in place.
     */
    private boolean dataReady;

    private RadarTimeControlBar timeControlBar;
    private ViewGroup tilesContainer;
    /**
     * Starts at -1 so the first switchState(1) is never skipped as a repeat.
     */
    private int currentState;
    private Handler handler;
    private TileOverlayController tileOverlayController;
    /**
     * Set first in onDestroyView; the repeating debug refreshes and late tile and weather
     * callbacks check it and bail out.
     */
    private boolean isDestroyed;
    private TextView memInfoText;
    private TextView tileInfoText;
    private int zoomLevel;
    private int minZoom;
    private int maxZoomStart;
    /**
     * Number of cells the narrow screen width is divided into when sizing weather cells; fixed at
     * 10 by the constructor.
     */
    private final int tileCountLimit;
    private TileUrls.Region locationCat;
    private MapView mapController;
    private Button retryButton;
    /**
     * Non-null only while a weather load runs; onWeatherLoaded clears it and onDestroyView cancels
     * it.
     */
    private CompositeTask loadTaskGroup;
    private View bottomSection;
    private TextView timeBadge;
    private SeekBar timeSeekBar;
    /**
     * Starts as the portrait top button; updateTimeControls swaps in the control bar's button in
     * landscape when unlocked, and isOutsideControl tests touches against whichever is current.
     */
    private RadarPlayButton playButton;
    private int displayMode;
    private boolean isLandscape;
    private RadarPlayButton portraitPlayButton;
    private View legendView;
    private String locationId;
    private Button buyButton;
    private int apiVersion;
    private boolean pendingUpdate;
    /**
     * True once onMapReady has positioned the camera; onStart calls loadMap only while it is
     * false, and onDestroyView resets it.
     */
    private boolean mapReady;

    /**
     * Defaults only; createContentView replaces apiVersion and locationCat from intent extras. The
     * Handler binds to the constructing thread's looper and posts the once-per-second debug
     * refreshes.
     */
    public RadarFragment() {
        tileCountLimit = 10;
        weatherIconPicker = new WeatherIconPicker();
        myBaseUrl = null;
        myNetworkId = null;
        myContentProviderId = null;
        apiVersion = 1;
        currentState = -1;
        handler = new Handler();
        minZoom = 0;
        maxZoomStart = minZoom;
        zoomLevel = 9;
        displayMode = 1;
        pendingUpdate = false;

        locationCat = TileUrls.Region.UNITED_STATES;

        setRetainInstance(false);
        setLogTag("RadarFragment");
    }


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Extras are read before any view work because RadarSettings and the later
        // TileOverlayController use them.
        apiVersion = getActivityIntent().getIntExtra("extra_api", 1);

        locationId = getActivityIntent().getStringExtra("extra_resolved_location_id");
        myBaseUrl = getActivityIntent().getStringExtra("extra_base_url");
        myNetworkId = getActivityIntent().getStringExtra("extra_network_id");
        myContentProviderId = getActivityIntent().getStringExtra("extra_content_provider_id");
        // Configured here, before the map and TileOverlayController exist.
        RadarSettings.getInstance().setup(myBaseUrl, myNetworkId, myContentProviderId);
        String locationCatId;
        // Without extra_loc_cat the region falls back to the UNITED_STATES id, matching the
        // constructor default.
        if (getActivityIntent().hasExtra("extra_loc_cat")) {
            locationCatId = getActivityIntent().getStringExtra("extra_loc_cat");
        } else {
            locationCatId = TileUrls.Region.UNITED_STATES.getId();
        }
        locationCat = TileUrls.Region.fromId(locationCatId);
        DebugLog.logDebug(StringUtils.join("radarApi=", Integer.toString(apiVersion), "locationCat=", locationCatId, "locationId=", locationId));

        retryButton = findView(R.id.retry_button);
        retryButton.setText(Strings.get("Retry"));
        retryButton.setOnClickListener(this::onRetry);

        buyButton = findView(R.id.buy_button);
        // The buy button is touched only when the app is locked; otherwise it keeps the visibility
        // set by the layout.
        if (!YoHost.getInstance().getModel().getUnlockManager().isUnlocked()) {
            buyButton.setText(Strings.get("Get Full Version"));
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(this::onBuyClicked);
        }

        mapController = RadarViewFactory.instance.createMapView(getActivity());
        mapController.createMap(getActivity(), R.id.map);
        // addOnce means reloadMap, and through it onMapReady, runs for the first ready event only.
        mapController.getReadyEvents().addOnce(this::reloadMap);

        tilesContainer = findView(R.id.content);
        mapTouchInterceptView = findView(R.id.map_toch_intercept_view);

        YoLog.enabled = true;
        YoLog.debug = DebugFlags.debug;
        YoLog.info("YoRadar::RadarFragment", "onCreate: base url: %s", myBaseUrl);

        // In debug builds the memory and tile panels start here and each reposts itself every 1000
        // ms until isDestroyed is set.
        if (DebugFlags.debug) {
            findView(R.id.debug_info).setVisibility(View.VISIBLE);
            memInfoText = findView(R.id.tv_meminfo);
            updateMemStats();
            tileInfoText = findView(R.id.tv_tile_info);
            updateTileStats();
        }

        // Inflates the main scene at once; currentState is still -1, so the call is not ignored.
        switchState(1);

        portraitPlayButton = findView(R.id.top_button);
        playButton = portraitPlayButton;

        legendView = findView(R.id.control_bar_legend);
        // Orientation chooses which legend and which time badge are used; portrait uses the top
        // play button, landscape hides it.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {
            legendView = findView(R.id.landscape_mode_bottom_legend);
            portraitPlayButton.setVisibility(View.GONE);
        }

        legendView.setVisibility(View.VISIBLE);
        setupLegend(legendView);

        timeControlBar = findView(R.id.control_bar);
        bottomSection = findView(R.id.bottom_section);
        // The inner SeekBar is kept separately so playback callbacks can read its progress
        // directly.
        timeSeekBar = timeControlBar.getSeekBar().getSeekBar().getSeekBar();

        timeBadge = findView(R.id.portrait_time_badge);
        if (isLandscape) {
            timeBadge = findView(R.id.landscape_time_badge);
        }

        Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect);
        // The badge gets a mutated copy of the rounded rectangle, so recolouring it leaves other
        // users of that drawable untouched.
        tintBackground(timeBadge, d, ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent));

        TimeLineSeekBar seekBar = timeControlBar.getSeekBar();

        View touchInterceptor = findView(R.id.touch_interceptor);
        // The listener claims a gesture only if its down event lands outside the play button.
        // myTouching records that claim, so later move and up events of a declined gesture return
        // false at the first check and reach the button. Example: a down on the play button makes
        // isOutsideControl false, returns false with myTouching still false, and the following
        // MOVE is rejected too.
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            private boolean myTouching;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && !myTouching) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!isOutsideControl(event)) {
                            return false;
                        }
                        myTouching = true;
                        // While a claimed gesture lasts, the label is shown and each down or move
                        // jumps the seek bar to the touch point; up hides the label again.
                        seekBar.showLabel();
                        seekBar.seekToTouch(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        myTouching = false;
                        seekBar.hideLabel();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        seekBar.seekToTouch(event);
                        break;
                }
                return true;
            }
        });
        // The local is stored so animateControlsIn can resize it later.
        this.touchInterceptor = touchInterceptor;
        return null;
    }

    /**
     * The retry button is shown only from onNetworkError, a controller event, so the controller
     * exists here; showOverlays starts loading again.
     */
    private void onRetry(View view) {
        YoLog.debug("YoRadar::RadarFragment", "onRetry");

        tileOverlayController.showOverlays();
    }

    private void onBuyClicked(View view) {
        StoreHelper.startUnlock(getActivity(), 3);
    }

    /**
     * The Boolean payload of the ready event is ignored; the map is set up the same way whatever
     * it holds.
     */
    private void reloadMap(Boolean event) {
        onMapReady(mapController);
    }

    /**
     * Builds three legend rows, each a left-to-right gradient of colour stops with rounded
     * corners. The second row on phone layouts is widened to fit its title: swatch width =
     * max(60dp, title width − 2 × base margin). Example: title 200 px, margin 16 px, 60dp = 165 px
     * → max(165, 168) = 168 px.
     */
    private void setupLegend(View legendView) {
        int sectionIds[] = {R.id.section_1, R.id.section_2, R.id.section_3};

        int[][] colors = new int[][]{
                {-16719486, -16725931, -16734911, -16742601, -16749006, -16752856, -5376, -695296, -1376116, -8650628},
                {-14114, -7599511},
                {-12783366, -16449451}
        };
        String[] titles = new String[]{Strings.get("Rain"), Strings.get("Sleet"), Strings.get("Snow")};

        for (int i = 0; i < sectionIds.length; i++) {
            View section = legendView.findViewById(sectionIds[i]);
            View view = section.findViewById(R.id.image);
            int[] colorStops = colors[i];
            // Reverses in place; the arrays are built fresh on each call, so repeated calls never
            // flip them back.
            reverseForRtl(colorStops);
            GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorStops);
            d.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius));
            view.setBackground(d);

            TextView titleView = section.findViewById(R.id.title);
            titleView.setText(titles[i]);
            if (i == 1 && DeviceConfig.phoneLayout) {
                // measure(0, 0) passes UNSPECIFIED specs, giving the title's natural unwrapped
                // width.
                titleView.measure(0, 0);
                int width = titleView.getMeasuredWidth();
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int minWidth = LayoutDirectionUtils.dpToPx(getActivity(), 60);
                int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
                lp.width = Math.max(minWidth, width - margin * 2);
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * Swaps stops from both ends towards the middle when the is_rtl resource is true, so gradients
     * run right to left. Example: [a, b, c] becomes [c, b, a]; with an odd length the middle stop
     * stays put.
     */
    private void reverseForRtl(int[] colorStops) {
        boolean isRtl = getResources().getBoolean(R.bool.is_rtl);
        if (isRtl) {
            for (int i = 0; i < colorStops.length / 2; i++) {
                int a = colorStops[colorStops.length - 1 - i];
                colorStops[colorStops.length - 1 - i] = colorStops[i];
                colorStops[i] = a;
            }
        }
    }

    /**
     * Teardown order matters: isDestroyed is set first so queued posts and late callbacks stop.
     * The weather load is cancelled, and the ready listener is removed before the controller is
     * disposed so a pending ready event cannot reach it. Map touch forwarding is cleared before
     * the map goes, and mapReady is reset so onStart reloads the map on a new view.
     */
    @Override
    public void onDestroyView() {
        YoLog.debug("YoRadar::RadarFragment", "onDestroyView");

        isDestroyed = true;
        // Records the destroyed flag as a custom key, so later crash reports show whether the view
        // had been torn down.
        Crashlytics.setBool("myIsDestroyed", true);

        if (loadTaskGroup != null) {
            loadTaskGroup.cancel();
            loadTaskGroup = null;
        }

        if (tileOverlayController != null) {
            tileOverlayController.readyEvent.remove(tileOverlayListener);
            tileOverlayController.dispose();
            tileOverlayController = null;
        }

        mapTouchInterceptView.setMapTouchInterceptionListener(null);

        if (mapController != null) {
            mapController.dispose();
        }
        mapController = null;
        mapReady = false;

        if (location != null) {
            location.dispose();
            location = null;
        }

        super.onDestroyView();
    }

    /**
     * ensureMapReady returns true on both of its paths, so loadMap runs whenever the map has not
     * yet reached onMapReady.
     */
    @Override
    public void onStart() {
        super.onStart();

        boolean successful = ensureMapReady();
        if (!mapReady && successful) {
            mapController.loadMap();
        }
    }

    /**
     * Playback stops with the fragment, and the play button returns to action state 0, the same
     * state onPlaybackStopped and user seeks set.
     */
    @Override
    public void onStop() {
        if (tileOverlayController != null) {
            tileOverlayController.stop();
        }

        if (timeControlBar != null) {
            playButton.setActionState(0);
        }
        super.onStop();
    }

    /**
     * newDrawable().mutate() gives an independent copy whose colour change does not alter the
     * shared resource state; a drawable that is not a GradientDrawable leaves the view's
     * background unchanged.
     */
    private static void tintBackground(View view, Drawable d, int color) {
        Drawable drawable = d.getConstantState().newDrawable().mutate();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable shapeDrawable = (GradientDrawable) drawable;
            shapeDrawable.setColor(color);
            view.setBackground(shapeDrawable);
        }
    }


    /**
     * Returns true when the raw touch point lies outside the play button's global visible
     * rectangle.
     */
    private boolean isOutsideControl(MotionEvent event) {
        Rect rect = new Rect();
        playButton.getGlobalVisibleRect(rect);

        return !rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * A request for the current state does nothing. Otherwise the state's layout is inflated into
     * tilesContainer as a Scene, and entering it runs onSceneEnter for that state.
     */
    private void switchState(int state) {
        if (state == currentState) {
            return;
        }

        currentState = state;
        int id = layoutForState(state);

        // Any state without a layout maps to id 0 in layoutForState.
        Scene scene = Scene.getSceneForLayout(tilesContainer, id, getActivity());
        runScene(state, scene);
    }

    private void runScene(int state, Scene scene) {
        // Actions are set again on every switch because getSceneForLayout can return the same
        // Scene object for a layout seen before.
        scene.setExitAction(() -> this.onSceneExit(state));
        scene.setEnterAction(() -> this.onSceneEnter(state));
        scene.enter();
    }

    private void onSceneExit(int state) {
        onStateNoop(state);
    }

    private void onSceneEnter(int state) {
        onStateChanged(state);
    }

    /**
     * Runs after the scene's layout is inflated, so views found here belong to the new scene.
     * State 3 hides retry and tints the progress bar, state 1 does nothing, and state 4 reaches
     * unsupported, which throws an Error.
     */
    private void onStateChanged(int state) {
        switch (state) {
            case 3:
                retryButton.setVisibility(View.GONE);
                tintProgressBar();
                break;
            case 1:
                onNoop();
                break;
            case 4:
                unsupported();
                break;
        }
    }

    private void unsupported() {
        throw new Error("NOT implemented");
    }

    /**
     * SRC_IN keeps each drawable's own alpha and fills it with the progress colour, for both the
     * indeterminate and determinate drawables.
     */
    private void tintProgressBar() {
        ProgressBar progressBar = findView(R.id.progress_bar);
        int color = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Divides bytes by 1048576 to get MB; for example, a maxMemory of 268435456 shows as 256.
     * Reposting through refreshMemStats keeps the loop going once a second until isDestroyed is
     * set.
     */
    private void updateMemStats() {
        String text = "Memmory stats." + "\nTotal: " + (Runtime.getRuntime().maxMemory() / 1048576L) + "MB\n" + "Consumed: " + (Runtime.getRuntime().totalMemory() / 1048576) + "MB\n" + "Nimbus support team.";
        memInfoText.setText(text);
        handler.postDelayed(this::refreshMemStats, 1000);
    }

    private void refreshMemStats() {
        if (isDestroyed) {
            return;
        }
        updateMemStats();
    }

    /**
     * Shows zeros until onMapReady creates the controller, and again after onDestroyView clears
     * it.
     */
    private void updateTileStats() {
        int tileCount = tileOverlayController == null ? 0 : tileOverlayController.getTileCount();
        int requestCount = tileOverlayController == null ? 0 : tileOverlayController.getRequestCount();
        String text = "Tiles stats." + "\ntotal count: " + tileCount + "\nrequest count: " + requestCount;
        tileInfoText.setText(text);
        handler.postDelayed(this::refreshTileStats, 1000);
    }

    private void refreshTileStats() {
        if (isDestroyed) {
            return;
        }

        updateTileStats();
    }

    /**
     * Re-attaches the map to the activity only when it is not already enabled; both paths return
     * true.
     */
    private boolean ensureMapReady() {
        if (mapController.isEnabled()) {
            return true;
        }
        mapController.attach(getActivity());
        return true;
    }

    /**
     * Called once the map is ready. Without an activity intent it returns before mapReady is set.
     * Otherwise it centres on the extras' coordinates at zoom 6, using the literal defaults when
     * they are missing. It then adds a marker, creates the TileOverlayController, wires its events
     * and buttons, and calls showOverlays, which leads to the ready event handled by
     * tileOverlayListener.
     */
    public void onMapReady(MapView controller) {
        mapController = controller;
        mapController.getUiSettings2().setZoomControlsEnabled(false);

        boolean isNightMode = getResources().getBoolean(R.bool.isNightMode);
        if (isNightMode) {
            mapController.applyStyle(getActivity(), R.raw.mapstyle_night);
        }
        if (getActivityIntent() == null) {
            return;
        }

        LatLng2 latLng = new LatLng2(getActivityIntent().getDoubleExtra("extra_lat", 40.705311), getActivityIntent().getDoubleExtra("extra_long", -74.2581954));
        mapController.animateToPosition(latLng, 6);
        YoLog.debug("YoRadar::RadarFragment", "onMapReady: locationCat=%s", locationCat);

        mapReady = true;

        LatLng2 position = new LatLng2(latLng.getLatitude(), latLng.getLongitude());
        MarkerOptions2 markerOptions = new MarkerOptions2(R.drawable.ic_map_marker_blue, position, 0.9F);
        mapController.addMarker(markerOptions);

        // Forwards controller callbacks: onPlay goes to onCameraIdle, whose body is empty, and
        // moment selection moves the seek bar through onTileProgress.
        TimeMomentListener tileProgressListener = new TimeMomentListener() {

            @Override
            public void onPlay() {
                RadarFragment.this.onCameraIdle();
            }

            @Override
            public void onMomentSelected(TimeMoment time, int count, int progress) {
                RadarFragment.this.onTileProgress(time, count, progress);
            }
        };
        tileOverlayController = new TileOverlayController(mapController, tileProgressListener, locationCat, apiVersion);
        // Both marker images are PNG bytes from renderMapIcon: the plain one goes to
        // setPrimaryTileData, the one with the refresh glyph to setTileData.
        tileOverlayController.setPrimaryTileData(renderMapIcon(false));
        tileOverlayController.setTileData(renderMapIcon(true));
        tileOverlayController.stopEvent.add(event -> this.onPlaybackStopped(event));
        tileOverlayController.playEvent.add(event -> this.onPlaybackStarted(event));
        tileOverlayController.loadErrorEvent.add(event -> this.onNetworkError(event));
        tileOverlayController.loadingEvent.add(event -> this.onLoadingStarted(event));
        tileOverlayController.loadingFinishedEvent.add(event -> this.onLoadingFinished(event));

        // Map gestures caught by mapTouchInterceptView are passed to the controller's overlay
        // view; onDestroyView clears this link.
        mapTouchInterceptView.setMapTouchInterceptionListener(tileOverlayController.getOverlayView());
        // Runs once; onDestroyView also removes it in case it has not fired yet.
        tileOverlayController.readyEvent.addOnce(tileOverlayListener);

        findView(R.id.reset_tiles).setOnClickListener(v -> onResetTiles(v));
        findView(R.id.show_debug_tiles).setOnClickListener(v -> onShowDebugTiles(v));
        findView(R.id.zoom_in).setOnClickListener(v -> onZoomIn(v));
        findView(R.id.zoom_out).setOnClickListener(view -> onZoomOut(view));

        tileOverlayController.showOverlays();
    }

    /**
     * The badge fades and the play button resets whenever the controller stops playback.
     */
    private void onPlaybackStopped(Event event) {
        hideDateBadge();

        if (timeControlBar != null) {
            playButton.setActionState(0);
        }
    }

    /**
     * The badge shows the moment the seek bar is on when playback begins.
     */
    private void onPlaybackStarted(Event e) {
        int value = timeControlBar.getSeekBar().getSeekBar().getProgress();
        showTimeBadge(value);
    }

    /**
     * Ignored once the fragment is detached. Otherwise it returns to the main scene, whose layout
     * holds the retry button, before making that button visible.
     */
    private void onNetworkError(Event event) {
        if (getActivity() == null) {
            return;
        }

        switchState(1);
        Toast.makeText(getActivity(), Strings.get("Network error"), Toast.LENGTH_LONG).show();
        retryButton.setVisibility(View.VISIBLE);
    }

    private void onLoadingStarted(Event event) {
        YoLog.debug("YoRadar::RadarFragment", "onLoadingStarted");
        switchState(3);
    }

    /**
     * Before weather data exists the loading scene stays up; onWeatherLoaded switches to state 1
     * itself.
     */
    private void onLoadingFinished(Event event) {
        YoLog.debug("YoRadar::RadarFragment", "onLoadingFinished");

        if (!dataReady) {
            return;
        }

        switchState(1);
    }

    private void onResetTiles(View view) {
        tileOverlayController.resetCurrentOverlay();
    }

    private void onShowDebugTiles(View view) {
        tileOverlayController.toggleDebugOverlay();
    }

    private void onZoomIn(View view) {
        tileOverlayController.zoomIn();
    }

    private void onZoomOut(View view) {
        tileOverlayController.zoomOut();
    }

    private void onStateNoop(int state) {
    }


    /**
     * Needs location, which tileOverlayListener creates just before calling this. It sets a main
     * provider on the current and forecast weather, applies them, then runs both requests as one
     * CompositeTask whose finish signal calls onWeatherLoaded.
     */
    private void loadWeather() {
        YoLog.debug("YoRadar::RadarFragment", "loadWeather: %s", locationId);
        CurrentWeather current = location.weather.current;
        ForecastWeather forecast = location.weather.forecast;
        current.setMainProviderId("foreca-nowcasting");
        forecast.setMainProviderId("foreca");
        location.apply();

        loadTaskGroup = new CompositeTask();
        WeatherRequest currentRequest = current.createRequest();
        WeatherLoadTask currentLoadTask = new WeatherLoadTask(currentRequest);
        loadTaskGroup.add(currentLoadTask, true, "parallel");

        WeatherRequest forecastRequest = forecast.createRequest();
        WeatherLoadTask forecastLoadTask = new WeatherLoadTask(forecastRequest);
        loadTaskGroup.add(forecastLoadTask, true, "parallel");

        loadTaskGroup.onFinishSignal.add(event -> this.onWeatherLoaded(event));
        loadTaskGroup.start();
    }

    private void onNoop() {
    }

    /**
     * The success flag is read before the task reference is cleared and is only logged; cells are
     * built in either case from whatever weather the location holds.
     */
    private void onWeatherLoaded(Event event) {
        boolean success = loadTaskGroup.isSuccess();
        loadTaskGroup = null;

        YoLog.debug("YoRadar::RadarFragment", "preparing data finished: success=%b", success);

        // After onDestroyView the controller and views are gone, so nothing more is built.
        if (isDestroyed) {
            return;
        }

        dataReady = true;
        prepareWeatherCells(tileOverlayController.getTimeMoments());
        applyWeatherCells();
        switchState(1);
    }

    /**
     * Shows and slides up the bottom controls. At animation start the touch interceptor takes
     * control_wrapper's height so it covers the controls; in landscape the legend is shown only
     * once the animation ends.
     */
    private void animateControlsIn() {
        bottomSection.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                View wrapper = findView(R.id.control_wrapper);
                ViewGroup.LayoutParams layoutParams = touchInterceptor.getLayoutParams();
                layoutParams.height = wrapper.getHeight();
                touchInterceptor.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (isLandscape) {
                    legendView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        bottomSection.startAnimation(animation);
    }

    /**
     * Play button rules: landscape and unlocked uses the control bar's button, portrait and
     * unlocked shows the top button, and locked shows neither. Debug builds count as unlocked.
     * Called only from tileOverlayListener, which requires at least two moments, so the size − 1
     * divisions below are never zero.
     */
    private void updateTimeControls() {
        UnlockManager unlockManager = YoHost.getInstance().getModel().getUnlockManager();
        boolean unlocked = DebugFlags.debug || unlockManager.isUnlocked();
        boolean showPlayButton = isLandscape && unlocked;
        timeControlBar.setPlayVisible(showPlayButton);

        if (showPlayButton) {
            playButton = timeControlBar.getPlayButton();
        }

        portraitPlayButton.setVisibility(isLandscape || !unlocked ? View.GONE : View.VISIBLE);
        TimeLineSeekBar seekBar = timeControlBar.getSeekBar();
        seekBar.setTimeZone(location.getInfo().getTimeZone());
        List<TimeMoment> moments = tileOverlayController.getTimeMoments();
        // With no moments the seek bar keeps its old values and no play or seek listeners are
        // attached.
        if (moments.isEmpty()) {
            return;
        }

        String liveLabel = Strings.get("LIVE");
        int selectedPosition = ListUtils.indexOf(moments, new ListUtils.Filter<TimeMoment>() {

            @Override
            protected boolean condition() {
                return getItem().isNow;
            }
        });
        seekBar.setMax(moments.size() - 1);
        List<SeekBarEntry> values = new ArrayList<>();
        ListUtils.forEachIndexed(moments, new ListUtils.IndexedBody<TimeMoment>() {
            @Override
            public void run() {
                String leftLabel;
                if (item.isNow) {
                    leftLabel = liveLabel;
                } else {
                    leftLabel = TimeLineSeekBar.formatTime(DateUtil.addHours(item.getTimeMillis(), RadarFragment.this.location.getInfo().getTimeZone()));
                }

                // Each moment sits at index / (count − 1) of the bar; with 5 moments that gives 0,
                // 0.25, 0.5, 0.75 and 1. The moment flagged isNow gets the LIVE label, the rest a
                // time formatted with the location's time zone.
                float position = (float) index / (moments.size() - 1);
                SeekBarEntry entry = new SeekBarEntry(leftLabel, item.isNow, item.getTimeMillis(), position);
                values.add(entry);
            }
        });
        seekBar.setValues(values);
        seekBar.setProgress(selectedPosition);

        // Listeners are added each time this runs; it runs once per controller ready event.
        playButton.playClick.add(e -> onPlayClick(e));
        playButton.pauseClick.add(e -> onPauseEvent(e));

        seekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {

            @Override
            public void onSeekStart(SeekBar seekBar) {
                onStartTrackingTouch(seekBar);
            }

            @Override
            public void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser) {
                onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onSeekStop(SeekBar seekBar) {
                onStopTrackingTouch(seekBar);
            }
        });

        // Cell width and padding are pushed to the cells bar, and the wrapper is relaid out to
        // pick them up.
        CellSize cellSize = computeCellSize();
        WeatherCellsBar weatheCellsBar = seekBar.getWeatheCellsBar();
        weatheCellsBar.setCellWidth((int) cellSize.cellWidth);
        weatheCellsBar.setCellHorizontalPadding((int) cellSize.cellPadding);
        View owner = findView(R.id.control_wrapper);
        owner.requestLayout();
    }

    private void onPlayClick(Event e) {
        tileOverlayController.play();
    }

    private void onPauseEvent(Event e) {
        tileOverlayController.onPauseClick();
    }

    /**
     * Splits the timeline [0, 1] into cellCount equal slices, turns each slice's ends into times
     * through the moment ranges, and picks the forecast interval with the highest precipitation
     * priority for the icon. The cell whose [t0, t1) holds the now moment may use current weather
     * instead. The list is assigned to the field only after every cell is built.
     */
    private void prepareWeatherCells(List<TimeMoment> moments) {
        long ts = System.currentTimeMillis();

        int cellCount = computeCellCount();
        List<WeatherCell> weatherCells = new ArrayList<>(cellCount);
        float iconWidth = 1F / cellCount;
        TimeMoment now = ListUtils.first(moments, new ListUtils.Filter<TimeMoment>() {

            @Override
            protected boolean condition() {
                return item.isNow;
            }
        });

        LocationWeather locationWeather = location.weather;
        CurrentWeather currentWeather = locationWeather.current;
        ForecastWeather forecastWeather = locationWeather.forecast;
        List<TimeRange> timeRanges = buildTimeRanges(moments);
        YoLog.debug("YoRadar::RadarFragment", "prepareWeatherCellsData: %s", StringUtils.join("cellCount=", Integer.toString(cellCount), "iconWidth=", Float.toString(iconWidth), "timeRanges=", Integer.toString(timeRanges.size())));
        for (int i = 0; i < cellCount; i++) {
            float cellStart = i * iconWidth;
            float cellEnd = cellStart + iconWidth;

            // Float steps can leave the last slice ending slightly off 1, which could fall outside
            // every range; forcing exactly 1 keeps the final timeAt inside the last range.
            if (i == cellCount - 1 && cellEnd != 1F) {
                YoLog.debug("YoRadar::RadarFragment", "prepareWeatherCellsData: setting cellEnd to 1.0 instead of %f", cellEnd);
                cellEnd = 1F;
            }

            CellRange cellRange = findCellRange(cellStart, cellEnd, timeRanges);
            long t0 = cellRange.timeAt(cellStart);
            long t1 = cellRange.timeAt(cellEnd);

            // -1 means no range contains cellEnd; strict mode throws, otherwise the method returns
            // before the field is assigned, so the previous cells stay in place.
            if (t1 == -1) {
                if (DebugFlags.strictMode) {
                    throw new IllegalStateException("Range sequences does NOT contain value");
                }
                return;
            }

            WeatherCell cell = new WeatherCell();

            // Half-open test: a now moment exactly at t1 belongs to the next cell.
            boolean isNow = now.getTimeMillis() >= t0 && now.getTimeMillis() < t1;
            List<WeatherInterval> intervals = forecastWeather.findForecastIntervals(t0, t1);
            WeatherInterval mainInterval = pickMainInterval(intervals);
            if (mainInterval != null) {
                cell.iconId = pickWeatherIcon(mainInterval.getWeather());
            }

            cell.isNow = isNow;
            if (isNow) {
                MomentWeather cw = currentWeather.weather;
                boolean applied = cw.have;
                if (applied) {
                    String currentPrecipMode = cw.sky.precipitation.mode;
                    String forecastPrecipMode = mainInterval == null ? null : mainInterval.getWeather().sky.precipitation.mode;
                    // Current weather wins only if it has data, its precipitation mode is
                    // non-null, and the forecast mode is absent or has a priority no higher than
                    // the current one. Example: forecast priority 2, current 3 → current icon;
                    // forecast 3, current 2 → forecast icon kept.
                    applied = currentPrecipMode != null &
                            (forecastPrecipMode == null || currentPrecipMode != null && Cwf.getPrecipPriority(forecastPrecipMode) <= Cwf.getPrecipPriority(currentPrecipMode));
                    // Missing modes are reported as non-fatal exceptions with the weather
                    // attached; the cell is still added.
                    if (currentPrecipMode == null) {
                        Crashlytics.setString("currentWeather", currentWeather == null ? null : currentWeather.toString());
                        Crashlytics.logException(new IllegalStateException("Current precip mode is null"));
                    }

                    if (mainInterval != null && forecastPrecipMode == null) {
                        Crashlytics.setString("forecastInterval", mainInterval == null ? null : mainInterval.toString());
                        Crashlytics.logException(new IllegalStateException("Forecast precip mode is null"));
                    }
                }

                if (applied) {
                    cell.iconId = pickWeatherIcon(cw);
                }
            }
            weatherCells.add(cell);
        }

        // Verbose builds log whether at least one cell ended up with an icon.
        if (DebugFlags.verbose) {
            DebugLog.logDebugFormatted("YoRadar::RadarFragment", "prepareWeatherCellsData: nonEmpty=%b", ListUtils.first(weatherCells, new ListUtils.Filter<WeatherCell>() {
                @Override
                protected boolean condition() {
                    return !item.isEmpty();
                }
            }) != null);
        }

        this.weatherCells = weatherCells;
        DebugLog.logDebugFormatted("YoRadar::RadarFragment", "prepareWeatherCellsData: finished in %d ms", (System.currentTimeMillis() - ts));
    }

    /**
     * Collects, in timeline order, every range that overlaps the slice, and returns null when none
     * does. Example with 4 moments: ranges [0, 1/3], [1/3, 2/3], [2/3, 1]; the slice [0.3, 0.4]
     * overlaps the first two.
     */
    private CellRange findCellRange(float cellStart, float cellEnd, List<TimeRange> timeRanges) {
        CellRange cellRange = null;

        for (int i = 0; i < timeRanges.size(); i++) {
            TimeRange timeRange = timeRanges.get(i);
            boolean overlaps = timeRange.overlaps(cellStart, cellEnd);
            if (overlaps) {
                if (cellRange == null) {
                    cellRange = new CellRange();
                }

                cellRange.addRange(timeRange);
            }
        }

        return cellRange;
    }

    /**
     * n moments give n − 1 ranges of equal width 1/(n − 1), each linking consecutive moments.
     * Needs at least two moments, which tileOverlayListener checks before weather loading starts.
     */
    private List<TimeRange> buildTimeRanges(List<TimeMoment> moments) {
        List<TimeRange> timeRanges = new ArrayList<>();
        float fraction = 1F / (moments.size() - 1);
        for (int j = 0; j <= moments.size() - 2; j++) {
            TimeRange timeRange = new TimeRange();
            timeRange.startTile = moments.get(j);
            timeRange.endTile = moments.get(j + 1);
            timeRange.startFraction = j * fraction;
            timeRange.endFraction = timeRange.startFraction + fraction;
            timeRanges.add(timeRange);
        }

        return timeRanges;
    }

    /**
     * Rounds usable width over the per-cell footprint. Example: 1000 px usable with 90 px cells
     * and 10 px padding → 10 cells.
     */
    private int computeCellCount() {
        CellSize cellSize = computeCellSize();
        return Math.round(computeUsableWidth(false) / cellSize.totalWidth());
    }

    private void applyWeatherCells() {
        timeControlBar.getSeekBar().getWeatheCellsBar().setWeatherCells(weatherCells);
    }

    /**
     * Base cell = narrow-side available width / 10, and portrait never adds padding. In landscape,
     * if the full width fits 10 cells or fewer, there is no padding. Otherwise leftover width is
     * spread as padding when it stays within 30% of a cell; beyond that, padding is 20% of a cell
     * plus the width's remainder shared over the rounded cell count. Example: cell 100, full 1200
     * → padding 20.
     */
    private CellSize computeCellSize() {
        float expectedTimeLineWidth = computeAvailableWidth();
        float expectedCell = expectedTimeLineWidth / tileCountLimit;
        CellSize cs = new CellSize(expectedCell, 0);

        if (!isLandscape) {
            return cs;
        }
        float fullTimeLineWidth = computeUsableWidth(false);
        if (Math.round(fullTimeLineWidth / expectedCell) <= tileCountLimit) {
            return cs;
        }

        // compute padding to use whole size
        float expectedUseWidth = expectedCell * tileCountLimit;
        float remainingWidth = fullTimeLineWidth - expectedUseWidth;
        float padding = remainingWidth / tileCountLimit;
        float paddingCoef = padding / expectedCell;

        if (paddingCoef <= 0.3F) {
            return new CellSize(expectedCell, padding);
        }

        // let's try to fill whole time line width with width and padding
        float paddingCoefMax = 0.2F;
        float paddingMax = expectedCell * paddingCoefMax;
        float totalWidthMax = (expectedCell + paddingMax);
        float remainingWidthMax = fullTimeLineWidth % totalWidthMax;
        float paddingExtra = remainingWidthMax / Math.round(fullTimeLineWidth / totalWidthMax);

        return new CellSize(expectedCell, paddingMax + paddingExtra);
    }

    /**
     * Uses the narrower display side so the base cell size is the same in both orientations, minus
     * twice (9.5dp + 16dp). Example at density 2: 1080 − 102 = 978 px.
     */
    private float computeAvailableWidth() {
        Context context = SystemContext.getInstance().getContext();
        int[] displaySize = DisplayUtils.getDisplaySize(context);
        float displayWidth = Math.min(displaySize[0], displaySize[1]);

        int touchGuideMargin = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float touchGuideWidth = LayoutDirectionUtils.dpToPxFloat(context, 48F);
        float touchGuideMarginValue = LayoutDirectionUtils.dpToPxFloat(context, 9.5F);
        float timeLineMarginValue = LayoutDirectionUtils.dpToPxFloat(context, 16F);

        return displayWidth - (touchGuideMarginValue + timeLineMarginValue) * 2;
    }

    /**
     * When minSize is set, uses the narrow dimension. Otherwise, in landscape, it subtracts the
     * side panel, but only when it is on the right, and then the touch guide area.
     */
    private float computeUsableWidth(boolean minSize) {
        Context context = SystemContext.getInstance().getContext();
        int[] displaySize = DisplayUtils.getDisplaySize(context);
        float displayWidth = displaySize[0];

        if (minSize) {
            displayWidth = Math.min(displaySize[0], displaySize[1]);
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (ActivityLauncher.getSidePanelPosition(context) == ActivityLauncher.SIDE_PANEL_RIGHT) {
                displayWidth -= ActivityLauncher.getSidePanelWidth(context);
            }
        }

        int touchGuideMargin = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float touchGuideWidth = LayoutDirectionUtils.dpToPxFloat(context, 48F);
        float touchGuideMarginValue = LayoutDirectionUtils.dpToPxFloat(context, 9.5F);
        float timeLineMarginValue = LayoutDirectionUtils.dpToPxFloat(context, 16F);

        // The isLandscape field decides these extra subtractions, while the side panel check above
        // reads the current configuration.
        if (isLandscape) {
            displayWidth -= touchGuideMargin;
            displayWidth -= touchGuideWidth;
        }

        // Same 2 × (9.5dp + 16dp) side margins as computeAvailableWidth, so both widths are
        // measured on one basis.
        return displayWidth - (touchGuideMarginValue + timeLineMarginValue) * 2;
    }

    /**
     * The icon id is the style's base resource id plus the picker's offset, so the result depends
     * on those drawables having consecutive ids. One coloured large icon id is then swapped for
     * its plain counterpart.
     */
    private int pickWeatherIcon(MomentWeather weather) {
        int iconId = WidgetIconStyler.getDefaultIconRes("shape") + weatherIconPicker.pickForDayTime(weather, false);
        if (iconId == R.drawable.weather_icons_color_large_15) {
            iconId = R.drawable.weather_icons_large_15;
        }
        return iconId;
    }

    /**
     * Starts from the first interval and replaces it only on a strictly higher precipitation
     * priority, so ties keep the earlier one and an empty list yields null. Example: priorities
     * [1, 3, 3, 2] → index 1.
     */
    private static WeatherInterval pickMainInterval(List<WeatherInterval> intervals) {
        WeatherInterval interval = null;
        if (!intervals.isEmpty()) {
            interval = intervals.get(0);
        }

        if (intervals.size() == 0) {
            return interval;
        }

        for (int i = 0; i < intervals.size(); i++) {
            WeatherInterval next = intervals.get(i);
            if (Cwf.getPrecipPriority(next.getWeather().sky.precipitation.mode) > Cwf.getPrecipPriority(interval.getWeather().sky.precipitation.mode)) {
                interval = next;
            }
        }

        return interval;
    }

    /**
     * Empty body, so the onPlay callback has no effect here.
     */
    public void onCameraIdle() {
    }

    /**
     * Follows playback by moving the seek bar to the controller's progress, unless the view is
     * destroyed or the bar does not exist yet.
     */
    public void onTileProgress(TimeMoment time, int count, int progress) {
        if (isDestroyed) {
            return;
        }
        if (timeControlBar != null) {
            timeControlBar.getSeekBar().setProgress(progress);
        }
    }

    /**
     * Playback pauses while the user drags and resumes in onStopTrackingTouch.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        YoLog.debug("YoRadar::RadarFragment", "onStartTackingTouch");

        tileOverlayController.pause();
    }

    /**
     * progress indexes the moments list, since the bar's max is size − 1. A user seek shows that
     * moment directly and resets the play button; the badge is shown for user seeks and during
     * playback.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isDestroyed) {
            return;
        }

        if (fromUser) {
            pendingUpdate = false;

            List<TimeMoment> moments = tileOverlayController.getTimeMoments();
            TimeMoment moment = moments.get(progress);
            tileOverlayController.showMoment(moment);
            playButton.setActionState(0);
        }

        if (tileOverlayController == null) {
            return;
        }

        boolean show = tileOverlayController.isPlaying() || fromUser;

        if (show) {
            showTimeBadge(progress);
        }
    }

    /**
     * Hides the badge before resuming, so it does not linger after the drag ends.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        YoLog.debug("YoRadar::RadarFragment", "onStopTrackingTouch");

        hideDateBadge();

        tileOverlayController.resume();
    }

    /**
     * Fades out only a visible badge, so repeated stop events do not restart the fade.
     */
    private void hideDateBadge() {
        if (timeBadge.getVisibility() == View.VISIBLE) {
            HighlightTarget.fadeOut(timeBadge);
        }
    }

    /**
     * The LIVE label replaces the time only for the now moment and only when the provider is not
     * NWS_RADAR; otherwise the time is shown in the location's time zone.
     */
    private void showTimeBadge(int progress) {
        List<TimeMoment> moments = tileOverlayController.getTimeMoments();
        TimeMoment moment = moments.get(progress);

        String timeText = TimeLineSeekBar.formatTime(DateUtil.addHours(moment.getTimeMillis(), location.getInfo().getTimeZone()));

        boolean available = tileOverlayController.getProvider() != RadarProvider.NWS_RADAR;
        if (available && moment.isNow) {
            timeText = Strings.get("LIVE");
        }

        timeBadge.setText(timeText);
        timeBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Renders the map marker icon, optionally with the refresh icon on top.
     *
     * @param withRefreshIcon whether with refresh icon
     * @return bytes of resulting maps icon in PNG format
     */
    private byte[] renderMapIcon(boolean withRefreshIcon) {
        Activity activity = getActivity();

        // Without an activity an empty array is returned and no bitmap is created.
        if (activity == null) {
            return new byte[0];
        }

        MapIconDrawable mapIconDrawable = new MapIconDrawable(32);
        Bitmap bitmap = Bitmap.createBitmap(IconMetrics.SIZE, IconMetrics.SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        mapIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mapIconDrawable.draw(canvas);

        if (withRefreshIcon) {
            Drawable refreshIconDrawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
            DrawableCompat.setTint(refreshIconDrawable, 0x70FFFFFF);

            if (refreshIconDrawable != null) {
                // The refresh glyph is inset by IconMetrics.PADDING on every side, so the marker
                // shows around it.
                refreshIconDrawable.setBounds(IconMetrics.PADDING, IconMetrics.PADDING,
                        canvas.getWidth() - IconMetrics.PADDING,
                        canvas.getHeight() - IconMetrics.PADDING);
                refreshIconDrawable.draw(canvas);
            }
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 70 for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
        return stream.toByteArray();
    }

    /**
     * Anything other than 1, 3 or 4 gives 0, which is not a valid layout id.
     */
    private int layoutForState(int state) {
        switch (state) {
            case 1:
                return R.layout.scene_map_main;
            case 3:
                return R.layout.scene_map_loading;
            case 4:
                return R.layout.scene_demo;
            default:
                return 0;
        }
    }


    /**
     * Runs once per controller ready event. A null controller is asserted and logged as a crash
     * with thread info, then the handler returns. Fewer than two moments also stop it, since
     * timeline positions and ranges divide by count − 1. The location must exist before
     * updateTimeControls, which reads its time zone, and before loadWeather.
     */
    private EventListener tileOverlayListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            Utils.assertNotNull(tileOverlayController, "myTileOverlayController is null already");
            if (tileOverlayController == null) {
                DebugLog.logCrash(new IllegalStateException(String.format("%s, isMain=%b", "myTileOverlayController is null already", SystemContext.getInstance().isOnMainThread())));
                return;
            }

            List<TimeMoment> moments = tileOverlayController.getTimeMoments();
            if (moments.size() <= 1) {
                return;
            }

            LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
            location = new Location(lm, "radar");
            location.select(locationId);

            switchState(1);
            updateTimeControls();
            animateControlsIn();
            loadWeather();
        }
    };


    /**
     * Links two consecutive moments with their fraction span on the timeline, so a fraction can be
     * turned into a time.
     */
    private static class TimeRange {
        public float startFraction;
        public float endFraction;
        public TimeMoment startTile;
        public TimeMoment endTile;

        /**
         * Rounds the position to a whole percent, then interpolates linearly. Example: span [0.25,
         * 0.5], times 0 to 600000 ms, fraction 0.3 → 0.05 / 0.25 × 100 = 20 → 600000 × 20 / 100 =
         * 120000 ms.
         */
        public long timeAt(float fraction) {
            long avg = Math.round((fraction - startFraction) / (endFraction - startFraction) * 100);
            long timeDiff = (endTile.getTimeMillis() - startTile.getTimeMillis()) * avg / 100;
            long millis = startTile.getTimeMillis() + timeDiff;
            return millis;
        }

        /**
         * Only the slice's two endpoints are tested against the span, with inclusive bounds.
         */
        public boolean overlaps(float start, float end) {
            return inRange(start, startFraction, endFraction) || inRange(end, startFraction, endFraction);
        }

        /**
         * Inclusive on both ends, so a fraction on a shared boundary lies in both neighbouring
         * ranges; findRange then returns the earlier one.
         */
        public static final boolean inRange(float value, float start, float end) {
            return value >= start && value <= end;
        }
        @Override
        public String toString() {
            return String.format("[%s,%s,%s,%s]", Float.toString(startFraction), Float.toString(endFraction), startTile.getTimeText(), endTile.getTimeText());
        }
    }

    /**
     * Ranges overlapping one cell, in timeline order; timeAt returns -1 when the fraction falls
     * inside none of them.
     */
    private static class CellRange {
        private List<TimeRange> ranges;

        public CellRange() {
            ranges = new ArrayList<>();
        }

        public void addRange(TimeRange timeRange) {
            ranges.add(timeRange);
        }

        public long timeAt(float fraction) {
            TimeRange range = findRange(fraction, ranges);
            if (range == null) {
                return -1;
            }

            return range.timeAt(fraction);
        }

        public static TimeRange findRange(float fraction, List<TimeRange> timeRanges) {
            for (int i = 0; i < timeRanges.size(); i++) {
                TimeRange range = timeRanges.get(i);
                boolean inRange = TimeRange.inRange(fraction, range.startFraction, range.endFraction);
                if (inRange) {
                    return range;
                }
            }

            return null;
        }
    }

    /**
     * Cell width and padding in pixels; totalWidth is one cell's footprint, used by
     * computeCellCount.
     */
    private class CellSize {
        private final float cellWidth;
        private final float cellPadding;

        public CellSize(float cellWidth, float cellPadding) {
            this.cellWidth = cellWidth;
            this.cellPadding = cellPadding;
        }

        public float totalWidth() {
            return cellWidth + cellPadding;
        }
    }
}
