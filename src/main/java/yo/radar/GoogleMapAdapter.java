/*
 * Adapts the Google Maps SDK to the MapView interface, translating between the rs.lib map types
 * and Google types through the Companion converter. Calls follow a fixed order: createMap puts a
 * SupportMapFragment into a container, loadMap asks it for the map asynchronously, and the ready
 * callback stores the GoogleMap, sets mapReady and dispatches true on the ready signal. Almost
 * every other method reads the stored map and throws UninitializedPropertyAccessException if
 * called before that callback, so callers should wait for the ready signal. The projection and
 * UI-settings wrappers fetch the live map on each call rather than holding Google objects.
 */
package yo.radar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import rs.lib.map.CameraPosition2;
import rs.lib.map.LatLng2;
import rs.lib.map.LatLngBounds2;
import rs.lib.map.MapView;
import rs.lib.map.MarkerOptions2;
import rs.lib.map.Projection2;
import rs.lib.map.UiSettings2;
import rs.lib.map.VisibleRegion2;
import rs.lib.map.overlay.TileOverlay2;
import rs.lib.map.overlay.TileOverlayOptions2;
import rs.lib.signal.Signal;
import rs.lib.util2.ActivityLauncher;

public final class GoogleMapAdapter implements MapView {
    /**
     * Shared stateless converter between the LatLng2/LatLngBounds2 types and Google's
     * LatLng/LatLngBounds; the null argument selects the constructor that only delegates to the
     * private one.
     */
    public static final CoordinateConverter Companion = new CoordinateConverter(null);
    private final Context context;
    /**
     * Set by createMap; loadMap throws if it is still unset.
     */
    private SupportMapFragment mapFragment;
    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(GoogleMapAdapter.class), "uISettings", "getUiSettings2()Lrs/lib/map/UiSettings2;"))};
    /**
     * Returned by getReadyEvents; the ready callback in loadMap dispatches true on it once the map
     * exists.
     */
    private final Signal<Boolean> flagEvents;
    private final Signal<CameraPosition2> cameraEvents;
    /**
     * Null until the ready callback runs; each access goes through a null check that throws
     * UninitializedPropertyAccessException naming map.
     */
    private GoogleMap map;
    /**
     * Built by UiSettingsFactory on the first getUiSettings2 call and reused afterwards; Kotlin's
     * lazy with no mode argument synchronizes that first build.
     */
    private final Lazy uiSettingsLazy = LazyKt.lazy(new UiSettingsFactory());
    /**
     * True once the ready callback has stored the map; dispose checks it, so disposing an adapter
     * whose map never loaded does nothing instead of throwing.
     */
    private boolean mapReady;

    public GoogleMapAdapter(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        this.flagEvents = new Signal<>();
        this.cameraEvents = new Signal<>();
    }

    // Wrapper around the map's UI settings, created on first use
    @Override
    public UiSettings2 getUiSettings2() {
        // Reading the lazy holder runs UiSettingsFactory.invoke the first time only.
        Lazy lazy = this.uiSettingsLazy;
        KProperty kProperty = delegatedProperties[0];
        return (UiSettings2) lazy.getValue();
    }

    // The SupportMapFragment follows its activity's lifecycle by itself.
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setMapType(int type) {
        // type is passed straight to Google, so it should be one of the GoogleMap.MAP_TYPE_
        // constants.
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        googleMap.setMapType(type);
    }

    @Override
    public void requestPermission(Activity activity, int requestCode) {
        // ActivityLauncher is told about the request before the system dialog is shown; the result
        // arrives in the activity's onRequestPermissionsResult under the same requestCode.
        ActivityLauncher.onPermissionsRequested(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    @Override
    public boolean isEnabled() {
        // Any status other than SUCCESS, such as services missing, disabled or needing an update,
        // counts as not enabled; this check does not need the map to be loaded.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void setMinZoom(int zoom) {
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        // The int is widened to the float the SDK expects, so 3 becomes 3.0f.
        googleMap.setMinZoomPreference(zoom);
    }

    @Override
    public void setMaxZoom(int zoom) {
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        googleMap.setMaxZoomPreference(zoom);
    }

    @Override
    public Projection2 getProjection2() {
        // A new wrapper is made per call, but each method asks the map for its projection at the
        // moment it runs, so results follow the current camera rather than the camera when the
        // wrapper was created.
        return new Projection2() {
            @Override
            public LatLng2 fromScreenLocation(Point point) {
                Intrinsics.checkParameterIsNotNull(point, "point");
                CoordinateConverter converter = GoogleMapAdapter.Companion;
                // Screen pixels relative to the map view become a Google LatLng, which is then
                // copied into a LatLng2.
                LatLng latLng = GoogleMapAdapter.getMap(GoogleMapAdapter.this).getProjection().fromScreenLocation(point);
                Intrinsics.checkExpressionValueIsNotNull(latLng, "map.projection.fromScreenLocation(point)");
                return converter.toGeoPoint(latLng);
            }

            @Override
            public Point toScreenLocation(LatLng2 latLng) {
                Intrinsics.checkParameterIsNotNull(latLng, "latLng");
                Point point = GoogleMapAdapter.getMap(GoogleMapAdapter.this).getProjection().toScreenLocation(GoogleMapAdapter.Companion.toLatLng(latLng));
                Intrinsics.checkExpressionValueIsNotNull(point, "map.projection.toScreenL\u2026rtToGoogleLatLng(latLng))");
                return point;
            }

            @Override
            public VisibleRegion2 getVisibleRegion() {
                // The bounds and all four corners come from one VisibleRegion, so they describe
                // the same camera state.
                Projection projection = GoogleMapAdapter.getMap(GoogleMapAdapter.this).getProjection();
                Intrinsics.checkExpressionValueIsNotNull(projection, "projection");
                VisibleRegion visibleRegion = projection.getVisibleRegion();
                LatLngBounds latLngBounds = visibleRegion.latLngBounds;
                Intrinsics.checkExpressionValueIsNotNull(latLngBounds, "region.latLngBounds");
                LatLngBounds2 bounds = GoogleMapAdapter.Companion.toGeoBounds(latLngBounds);
                LatLng farRight = visibleRegion.farRight;
                Intrinsics.checkExpressionValueIsNotNull(farRight, "region.farRight");
                LatLng2 farRightPoint = GoogleMapAdapter.Companion.toGeoPoint(farRight);
                LatLng nearRight = visibleRegion.nearRight;
                Intrinsics.checkExpressionValueIsNotNull(nearRight, "region.nearRight");
                LatLng2 nearRightPoint = GoogleMapAdapter.Companion.toGeoPoint(nearRight);
                LatLng nearLeft = visibleRegion.nearLeft;
                Intrinsics.checkExpressionValueIsNotNull(nearLeft, "region.nearLeft");
                LatLng2 nearLeftPoint = GoogleMapAdapter.Companion.toGeoPoint(nearLeft);
                LatLng farLeft = visibleRegion.farLeft;
                Intrinsics.checkExpressionValueIsNotNull(farLeft, "region.farLeft");
                LatLng2 farLeftPoint = GoogleMapAdapter.Companion.toGeoPoint(farLeft);
                // Corners are passed as far-right, near-right, near-left, far-left, the order in
                // which they were read above.
                return new VisibleRegion2(bounds, farRightPoint, nearRightPoint, nearLeftPoint, farLeftPoint);
            }
        };
    }

    @Override
    public CameraPosition2 getCameraPosition() {
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        LatLng latLng = cameraPosition.target;
        // A missing target makes this throw an Error rather than return null, so callers never
        // receive a position without a target.
        if (latLng != null) {
            LatLng2 geoPoint = Companion.toGeoPoint(latLng);
            float zoom = cameraPosition.zoom;
            // Only target and zoom are kept; bearing and tilt from the Google position are
            // dropped.
            return new CameraPosition2(geoPoint, zoom);
        }
        throw new Error("Target null");
    }

    @Override
    public float getMinZoom() {
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        // The level is read from the SDK at call time, not from a stored value.
        return googleMap.getMinZoomLevel();
    }

    @Override
    public float getMaxZoom() {
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        return googleMap.getMaxZoomLevel();
    }

    @Override
    public Signal<Boolean> getReadyEvents() {
        return this.flagEvents;
    }

    @Override
    public Signal<CameraPosition2> getCameraEvents() {
        return this.cameraEvents;
    }

    @Override
    public void dispose() {
        // Before the ready callback the map field is null, so clearing is skipped rather than
        // throwing.
        if (this.mapReady) {
            GoogleMap googleMap = this.map;
            if (googleMap == null) {
                Intrinsics.throwUninitializedPropertyAccessException("map");
            }
            // clear removes the markers, tile overlays and other shapes that were added to the
            // map.
            googleMap.clear();
        }
    }

    // Places a new map fragment into the given container of the activity
    @Override
    public void createMap(Activity activity, int containerId) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        // The cast requires an AppCompatActivity; any other Activity throws ClassCastException
        // here.
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        SupportMapFragment supportMapFragment = new SupportMapFragment();
        // replace drops any fragment already in containerId; commit is asynchronous, so the
        // fragment attaches later, but it is stored at once so loadMap can be called next.
        appCompatActivity.getSupportFragmentManager().beginTransaction().replace(containerId, supportMapFragment).commit();
        this.mapFragment = supportMapFragment;
    }

    @Override
    public void loadMap() {
        SupportMapFragment supportMapFragment = this.mapFragment;
        if (supportMapFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapFragment");
        }
        // Must follow createMap; the callback runs on the main thread once the map is available,
        // which can be after this method has returned.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public final void onMapReady(GoogleMap googleMap) {
                GoogleMapAdapter googleMapAdapter = GoogleMapAdapter.this;
                Intrinsics.checkExpressionValueIsNotNull(googleMap, "it");
                // The map is stored and the flag set before dispatching, so ready-signal listeners
                // can call any map method straight away.
                GoogleMapAdapter.setMap(googleMapAdapter, googleMap);
                GoogleMapAdapter.setMapReady(GoogleMapAdapter.this, true);
                GoogleMapAdapter.this.getReadyEvents().dispatch(true);
            }
        });
    }

    @Override
    public TileOverlay2 addTileOverlay(TileOverlayOptions2 tileOverlayOptions) {
        Intrinsics.checkParameterIsNotNull(tileOverlayOptions, "tileOverlayOptions");
        TileOverlayOptions googleTileOverlayOptions = new TileOverlayOptions();
        googleTileOverlayOptions.visible(tileOverlayOptions.isVisible());
        googleTileOverlayOptions.transparency(tileOverlayOptions.getTransparency());
        // Tiles are fetched lazily: each time the map needs one, this adapter asks the options'
        // tile provider for its bytes.
        googleTileOverlayOptions.tileProvider(new TileProviderAdapter(tileOverlayOptions));
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        TileOverlay tileOverlay = googleMap.addTileOverlay(googleTileOverlayOptions);
        // The returned handle is the only way to hide, remove or refresh this overlay later.
        return new TileOverlayHandle(tileOverlay);
    }

    @Override
    public void animateToPosition(LatLng2 target, int zoom) {
        Intrinsics.checkParameterIsNotNull(target, "target");
        // The int zoom becomes the camera's float zoom; bearing and tilt stay at the builder's
        // defaults of zero.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(Companion.toLatLng(target)).zoom(zoom).build());
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        // moveCamera applies the update at once, with no transition.
        googleMap.moveCamera(cameraUpdate);
    }

    @Override
    public void applyStyle(Context context, int styleResId) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // styleResId must name a raw resource holding map-style JSON; loadRawResourceStyle throws
        // Resources.NotFoundException if it cannot be read.
        MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(context, styleResId);
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        googleMap.setMapStyle(style);
    }

    @Override
    public void addMarker(MarkerOptions2 markerOptions) {
        Intrinsics.checkParameterIsNotNull(markerOptions, "markerOptions");
        // The icon comes from the drawable resource id carried in the options.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(markerOptions.getIconResId());
        MarkerOptions googleMarkerOptions = new MarkerOptions();
        // Every marker is drawn at 90 percent opacity, whatever the options hold.
        googleMarkerOptions.alpha(0.9f);
        googleMarkerOptions.position(Companion.toLatLng(markerOptions.getPosition()));
        googleMarkerOptions.icon(icon);
        GoogleMap googleMap = this.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        // The Marker Google returns is not kept, so single markers cannot be removed later; only
        // dispose clears them, together with everything else on the map.
        googleMap.addMarker(googleMarkerOptions);
    }

    @Override
    public void attach(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        // Unlike most methods this needs only the context, not the loaded map.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context);
        // Google's helper shows an error dialog for a failing status, and a resolution result
        // returns to the activity under request code 11.
        GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, status, 11);
    }

    /**
     * Holds no state, so the single Companion instance is shared by the adapter and its inner
     * classes.
     */
    public static final class CoordinateConverter {
        private CoordinateConverter() {
        }

        public CoordinateConverter(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final LatLng toLatLng(LatLng2 point) {
            Intrinsics.checkParameterIsNotNull(point, "point");
            // Only latitude and longitude are copied; Google's LatLng clamps latitude to -90..90
            // and wraps longitude into -180..180, so longitude 190 becomes -170.
            return new LatLng(point.getLatitude(), point.getLongitude());
        }

        public final LatLng2 toGeoPoint(LatLng latLng) {
            Intrinsics.checkParameterIsNotNull(latLng, "point");
            return new LatLng2(latLng.latitude, latLng.longitude);
        }

        public final LatLngBounds2 toGeoBounds(LatLngBounds latLngBounds) {
            Intrinsics.checkParameterIsNotNull(latLngBounds, "bounds");
            LatLng northeast = latLngBounds.northeast;
            Intrinsics.checkExpressionValueIsNotNull(northeast, "bounds.northeast");
            LatLng2 geoPoint = toGeoPoint(northeast);
            LatLng southwest = latLngBounds.southwest;
            Intrinsics.checkExpressionValueIsNotNull(southwest, "bounds.southwest");
            // LatLngBounds2 receives northeast first, then southwest.
            return new LatLngBounds2(geoPoint, toGeoPoint(southwest));
        }
    }

    /**
     * Builds the UiSettings2 wrapper once, on the first call to getUISettings. Each setter fetches
     * the map's UiSettings at call time, so it too requires a ready map.
     */
    final class UiSettingsFactory extends Lambda<UiSettings2> implements Function0<UiSettings2> {
        UiSettingsFactory() {
            super(0);
        }

        @Override
        public final UiSettings2 invoke() {
            return new UiSettings2() {
                @Override
                public void setZoomControlsEnabled(boolean enabled) {
                    UiSettings uiSettings = GoogleMapAdapter.getMap(GoogleMapAdapter.this).getUiSettings();
                    Intrinsics.checkExpressionValueIsNotNull(uiSettings, "map.uiSettings");
                    uiSettings.setZoomControlsEnabled(enabled);
                }

                @Override
                public void setScrollGesturesEnabled(boolean enabled) {
                    GoogleMapAdapter.getMap(GoogleMapAdapter.this).getUiSettings().setScrollGesturesEnabled(enabled);
                }

                @Override
                public void setCompassEnabled(boolean enabled) {
                    GoogleMapAdapter.getMap(GoogleMapAdapter.this).getUiSettings().setCompassEnabled(enabled);
                }

                @Override
                public void setZoomGesturesEnabled(boolean enabled) {
                    UiSettings uiSettings = GoogleMapAdapter.getMap(GoogleMapAdapter.this).getUiSettings();
                    Intrinsics.checkExpressionValueIsNotNull(uiSettings, "map.uiSettings");
                    uiSettings.setZoomGesturesEnabled(enabled);
                }
            };
        }
    }

    /**
     * Static accessor used by the anonymous inner classes, with the same uninitialized check as
     * the instance methods.
     */
    public static final GoogleMap getMap(GoogleMapAdapter googleMapAdapter) {
        GoogleMap googleMap = googleMapAdapter.map;
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
        }
        return googleMap;
    }

    /**
     * Called only from the ready callback in loadMap.
     */
    public static final void setMap(GoogleMapAdapter googleMapAdapter, GoogleMap googleMap) {
        googleMapAdapter.map = googleMap;
    }

    /**
     * Called only from the ready callback, right after setMap, so mapReady is true only once map
     * is set.
     */
    public static final void setMapReady(GoogleMapAdapter googleMapAdapter, boolean ready) {
        googleMapAdapter.mapReady = ready;
    }
}
