/*
 * Stand-in for Google Maps behind the radar's own map interface (rs.lib.map.MapView): the maps
 * SDK needs Google Play services, which do not run here (Robolectric). A plain map in Web Mercator
 * tile geometry with no base imagery: a camera (centre and zoom), a projection and visible region
 * over the view's size, markers, and tile overlays. Like Google Maps, each visible overlay asks its
 * provider for the tiles in view on a worker thread, keeps them until its tile cache is cleared,
 * and draws them in the order added, at the overlay's transparency.
 */
package rs.lib.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.map.overlay.TileOverlay2;
import rs.lib.map.overlay.TileOverlayOptions2;
import rs.lib.signal.Signal;

/**
 * Renders a blank Web Mercator map on a plain View. The camera is a target and a zoom, and
 * origin() turns them into the world pixel of the view's top left corner; the projection, the
 * visible region and all drawing measure from that corner. A tile overlay queues the tiles in view
 * on one shared worker thread when it is added, shown or cleared, or when animateToPosition moves
 * the camera. Decoded bitmaps are stored on the main thread and the view then redraws. onDraw
 * paints a flat colour, then the overlays in the order added, then the markers, each with its
 * icon's bottom centre on its position.
 */
public class PlainMapView implements MapView {
	private static final int TILE = 256;

	private final Context context;
	private final Signal<Boolean> readyEvents = new Signal<>();
	private final Signal<CameraPosition2> cameraEvents = new Signal<>();
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();
	private final List<MarkerOptions2> markers = new ArrayList<>();
	private final ExecutorService tileThread = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());
	private MapCanvas view;
	private LatLng2 target = new LatLng2(0, 0);
	private float zoom = 2, minZoom = 0, maxZoom = 21;

	public PlainMapView(Context context) {
		this.context = context;
	}

	/**
	 * The map's view, placed by createMap into its container.
	 */
	public View getView() {
		return view;
	}

	@Override
	public void createMap(Activity activity, int containerId) {
		view = new MapCanvas(activity);
		ViewGroup container = activity.findViewById(containerId);
		container.removeAllViews();
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void loadMap() {
		main.post(() -> readyEvents.dispatch(true));
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void attach(Activity activity) {
	}

	@Override
	public void requestPermission(Activity activity, int requestCode) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void dispose() {
		for (Overlay o : overlays) o.remove();
		markers.clear();
		tileThread.shutdownNow();
	}

	/**
	 * The map type is ignored, so no base imagery is ever shown, unlike Google Maps, which
	 * switches between its map types.
	 */
	@Override
	public void setMapType(int type) {
	}

	@Override
	public void applyStyle(Context context, int resourceId) {
	}

	@Override
	public void setMinZoom(int zoom) {
		minZoom = zoom;
	}

	@Override
	public void setMaxZoom(int zoom) {
		maxZoom = zoom;
	}

	@Override
	public float getMinZoom() {
		return minZoom;
	}

	@Override
	public float getMaxZoom() {
		return maxZoom;
	}

	@Override
	public void animateToPosition(LatLng2 position, int zoom) {
		// The camera jumps at once and its event is posted straight away, whereas Google Maps'
		// animateCamera moves the camera over time.
		target = position;
		this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
		for (Overlay o : overlays) o.requestTiles();
		if (view != null) view.invalidate();
		CameraPosition2 camera = getCameraPosition();
		main.post(() -> cameraEvents.dispatch(camera));
	}

	@Override
	public CameraPosition2 getCameraPosition() {
		return new CameraPosition2(target, zoom);
	}

	@Override
	public void addMarker(MarkerOptions2 options) {
		markers.add(options);
		if (view != null) view.invalidate();
	}

	@Override
	public TileOverlay2 addTileOverlay(TileOverlayOptions2 options) {
		Overlay overlay = new Overlay(options);
		overlays.add(overlay);
		overlay.requestTiles();
		return overlay;
	}

	@Override
	public UiSettings2 getUiSettings2() {
		// Every setter here is ignored and this view has no gestures, zoom controls or compass,
		// unlike the UiSettings of Google Maps.
		return new UiSettings2() {
			@Override
			public void setScrollGesturesEnabled(boolean value) {
			}

			@Override
			public void setZoomGesturesEnabled(boolean value) {
			}

			@Override
			public void setZoomControlsEnabled(boolean value) {
			}

			@Override
			public void setCompassEnabled(boolean value) {
			}
		};
	}

	@Override
	public Projection2 getProjection2() {
		return new Projection2() {
			@Override
			public VisibleRegion2 getVisibleRegion() {
				int[] size = size();
				LatLng2 farLeft = fromScreenLocation(new Point(0, 0));
				LatLng2 farRight = fromScreenLocation(new Point(size[0], 0));
				LatLng2 nearLeft = fromScreenLocation(new Point(0, size[1]));
				LatLng2 nearRight = fromScreenLocation(new Point(size[0], size[1]));
				LatLngBounds2 bounds = new LatLngBounds2(farRight, nearLeft);
				return new VisibleRegion2(bounds, farRight, nearRight, nearLeft, farLeft);
			}

			@Override
			public Point toScreenLocation(LatLng2 location) {
				double[] world = toWorld(location);
				double[] origin = origin();
				return new Point((int) Math.round(world[0] - origin[0]), (int) Math.round(world[1] - origin[1]));
			}

			@Override
			public LatLng2 fromScreenLocation(Point point) {
				double[] origin = origin();
				return fromWorld(origin[0] + point.x, origin[1] + point.y);
			}
		};
	}

	@Override
	public Signal<Boolean> getReadyEvents() {
		return readyEvents;
	}

	@Override
	public Signal<CameraPosition2> getCameraEvents() {
		return cameraEvents;
	}

	// ---------------------------------------------------------------- Web Mercator

	private int[] size() {
		if (view != null && view.getWidth() > 0) return new int[] {view.getWidth(), view.getHeight()};
		return new int[] {context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels};
	}

	private double worldSize() {
		return TILE * Math.pow(2, Math.floor(zoom));
	}

	private double[] toWorld(LatLng2 p) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.getLatitude()))));
		double x = (p.getLongitude() + 180) / 360;
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return new double[] {x * worldSize(), y * worldSize()};
	}

	private LatLng2 fromWorld(double x, double y) {
		double lon = x / worldSize() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize()))));
		return new LatLng2(lat, lon);
	}

	/**
	 * World pixel of the view's top left corner.
	 */
	private double[] origin() {
		double[] centre = toWorld(target);
		int[] size = size();
		return new double[] {centre[0] - size[0] / 2.0, centre[1] - size[1] / 2.0};
	}

	// ---------------------------------------------------------------- overlays and drawing

	private class Overlay implements TileOverlay2 {
		private final TileOverlayOptions2 options;
		private final Map<String, Bitmap> tiles = new ConcurrentHashMap<>();
		private final Map<String, Boolean> requested = new ConcurrentHashMap<>();
		private volatile boolean visible;
		private volatile boolean removed;

		Overlay(TileOverlayOptions2 options) {
			this.options = options;
			this.visible = options.isVisible();
		}

		void requestTiles() {
			if (!visible || removed) return;
			int z = (int) Math.floor(zoom), n = 1 << z;
			double[] origin = origin();
			int[] size = size();
			for (int x = (int) Math.floor(origin[0] / TILE); x <= (int) Math.floor((origin[0] + size[0]) / TILE); x++) {
				for (int y = Math.max(0, (int) Math.floor(origin[1] / TILE)); y <= Math.min(n - 1, (int) Math.floor((origin[1] + size[1]) / TILE)); y++) {
					String key = z + "/" + x + "/" + y;
					if (requested.putIfAbsent(key, true) != null) continue;
					int tileX = ((x % n) + n) % n, tileY = y;
					tileThread.execute(() -> load(key, tileX, tileY, z));
				}
			}
		}

		private void load(String key, int x, int y, int z) {
			byte[] data = options.getTileProvider().getTile(x, y, z);
			Bitmap bitmap = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			main.post(() -> {
				if (removed || !requested.containsKey(key)) return;
				if (bitmap != null) tiles.put(key, bitmap);
				if (view != null) view.invalidate();
			});
		}

		void draw(Canvas canvas, double[] origin) {
			if (!visible || removed) return;
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAlpha(Math.round((1 - options.getTransparency()) * 255));
			int z = (int) Math.floor(zoom);
			for (Map.Entry<String, Bitmap> e : tiles.entrySet()) {
				String[] k = e.getKey().split("/");
				if (Integer.parseInt(k[0]) != z) continue;
				int left = (int) Math.round(Integer.parseInt(k[1]) * TILE - origin[0]), top = (int) Math.round(Integer.parseInt(k[2]) * TILE - origin[1]);
				canvas.drawBitmap(e.getValue(), null, new Rect(left, top, left + TILE, top + TILE), paint);
			}
		}

		@Override
		public void setVisible(boolean visible) {
			this.visible = visible;
			requestTiles();
			if (view != null) view.invalidate();
		}

		@Override
		public boolean isVisible() {
			return visible;
		}

		@Override
		public void clearTileCache() {
			requested.clear();
			tiles.clear();
			requestTiles();
		}

		@Override
		public void remove() {
			removed = true;
			overlays.remove(this);
			tiles.clear();
			if (view != null) view.invalidate();
		}
	}

	private class MapCanvas extends View {
		MapCanvas(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xF0));
			double[] origin = origin();
			for (Overlay o : overlays) o.draw(canvas, origin);
			for (MarkerOptions2 m : markers) {
				Drawable icon = getContext().getDrawable(m.getIconResId());
				if (icon == null) continue;
				Point p = getProjection2().toScreenLocation(m.getPosition());
				int w = Math.max(1, icon.getIntrinsicWidth()), h = Math.max(1, icon.getIntrinsicHeight());
				icon.setBounds(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
				icon.draw(canvas);
			}
		}
	}
}
