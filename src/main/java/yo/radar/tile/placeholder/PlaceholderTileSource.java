/*
 * Produces a PNG tile for any x, y and zoom by drawing the coordinates as text plus a border on a
 * tile-sized bitmap. The bytes are cached per coordinate, so repeat requests reuse them until
 * clear empties the map.
 */
package yo.radar.tile.placeholder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.map.overlay.TileProvider2;
import yo.radar.log.TileConfig;

public class PlaceholderTileSource implements TileProvider2 {
	private Map<String, byte[]> cache = new ConcurrentHashMap<>();

	@Override
	public byte[] getTile(int x, int y, int zoom) {
		String key = formatKey(x, y, zoom);
		byte[] data = this.cache.get(key);
		// Lookup and put are separate steps, so two threads missing together may both render, and
		// the later put wins.
		if (data == null) {
			data = renderPlaceholder(x, y, zoom);
			this.cache.put(key, data);
		}
		return data;
	}

	private byte[] renderPlaceholder(int x, int y, int z) {
		Bitmap bitmap = Bitmap.createBitmap(TileConfig.tileSize, TileConfig.tileSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(-1996488705);
		Paint paint = new Paint();
		paint.setColor(-65536);
		paint.setAlpha(255);
		paint.setTextSize(20.0f);
		canvas.drawText(formatKey(x, y, z), 100.0f, 100.0f, paint);
		paint.setColor(-16777216);
		paint.setAlpha(255);
		paint.setStrokeWidth(2.0f);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(0.0f, 0.0f, TileConfig.tileSize, TileConfig.tileSize, paint);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
		byte[] byteArray = baos.toByteArray();
		// Recycling after compress frees the bitmap's pixels, since the encoded bytes no longer
		// need it.
		bitmap.recycle();
		return byteArray;
	}

	/**
	 * For example 3, 5, 6, which is also the drawn label.
	 */
	private static String formatKey(int x, int y, int zoom) {
		return String.format("%d, %d, %d", Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(zoom));
	}

	public void clear() {
		this.cache.clear();
	}
}
