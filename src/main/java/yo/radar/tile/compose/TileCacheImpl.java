/*
 * Keeps tile data in one lazily created map that every caller of getInstance shares. The map is
 * keyed by tile position, zoom, period, provider and layer. setInitTime records when the cached
 * set began and wipes it if a new start time falls outside the keep time. clearWhenExpired arms a
 * Timer for the time remaining, and when it fires the timer is detached and the map emptied.
 */
package yo.radar.tile.compose;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import yo.radar.log.YoLog;
import yo.radar.tile.TileParams;

public class TileCacheImpl implements TileCache {
	private static TileCacheImpl instance = null;
	private Timer check;
	private long initTime;
	private long keepTime;
	/**
	 * One listener instance is kept so that cancelClear removes exactly the object
	 * clearWhenExpired added.
	 */
	private EventListener<Event> listener = event -> onTimerFired(event);
	private Map<String, TileData> tiles;

	public interface TileFilter {
		boolean matches(TileData tileData);
	}

	public static synchronized TileCacheImpl getInstance() {
		TileCacheImpl tileCacheImpl = null;
		synchronized (TileCacheImpl.class) {
			if (instance == null) {
				instance = new TileCacheImpl();
			}
			tileCacheImpl = instance;
		}
		return tileCacheImpl;
	}

	private TileCacheImpl() {
		this.tiles = new ConcurrentHashMap<>();
	}

	@Override
	public synchronized TileData get(TileParams tile) {
		return this.tiles.get(keyOf(tile));
	}

	@Override
	public synchronized void put(TileData tileData) {
		this.tiles.put(keyOf(tileData.tile), tileData);
	}

	@Override
	public void remove(TileParams tile) {
		this.tiles.remove(keyOf(tile));
	}

	/**
	 * The key omits the high-res flag, so a high-res and a plain tile at one position share a slot
	 * and put replaces either. Example: x=3, y=5, zoom 6, provider id 2 and layer index 0 give
	 * 3_5_6_<period>_2_0.
	 */
	public static String keyOf(TileParams tile) {
		return String.format(Locale.US, "%d_%d_%d_%s_%d_%d", new Object[]{Integer.valueOf(tile.getTileX()), Integer.valueOf(tile.getTileY()), Integer.valueOf(tile.getZoom()), tile.getPeriod().toString(), Integer.valueOf(tile.getLayer().getProvider().getId()), Integer.valueOf(tile.getLayer().getIndex())});
	}

	public void setKeepTime(long time) {
		YoLog.debug("TileCacheImpl", "setTileCacheKeepTime: %d", Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(time)));
		this.keepTime = time;
	}

	public void setInitTime(long initTime) {
		YoLog.debug("TileCacheImpl", "setInitTime: initTime=%d, prev=%d", Long.valueOf(initTime), Long.valueOf(this.initTime));
		// A zero start time means none is recorded yet, so the new one is taken. Example with
		// keepTime 600000 and a stored 1000000: a new 1300000 is in range and the stored time
		// stays, while a new 1700000 is not, so tiles are cleared and 1700000 is stored.
		if (this.initTime != 0) {
			boolean isValid;
			if (initTime - this.initTime < this.keepTime) {
				isValid = true;
			} else {
				isValid = false;
			}
			YoLog.debug("TileCacheImpl", "setInitTime: cache valid=%b", Boolean.valueOf(isValid));
			if (!isValid) {
				clearAndCancelTimer();
			} else {
				return;
			}
		}
		this.initTime = initTime;
	}

	public long getInitTime() {
		return this.initTime;
	}

	public void cancelClear() {
		YoLog.debug("TileCacheImpl", "cancelClear");
		if (this.check != null) {
			YoLog.debug("TileCacheImpl", "cancelClear: stopping timer");
			this.check.stop();
			this.check.getEventDispatcher().remove(this.listener);
			// Nulling the field lets the next clearWhenExpired create a new timer; with no timer
			// armed nothing happens.
			this.check = null;
		}
	}

	public void clearWhenExpired() {
		long elapsed = System.currentTimeMillis() - this.initTime;
		// Example: keepTime 600000, initTime 1000000 and now 1450000 give elapsed 450000 and delay
		// 150000, so the timer is set for 150 s; at now 1700000 the delay is negative and tiles go
		// at once.
		long delay = this.keepTime - elapsed;
		if (delay <= 0) {
			YoLog.debug("TileCacheImpl", "clearWhenExpired: clearing now ...", new Object[0]);
			clearAndCancelTimer();
			return;
		}
		// without a positive elapsed time the full keep time is used
		if (elapsed <= 0) {
			delay = this.keepTime;
		}
		YoLog.debug("TileCacheImpl", "clearWhenExpired: clear after %d sec", Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(delay)));
		this.check = new Timer(delay, 1);
		this.check.getEventDispatcher().add(this.listener);
		this.check.start();
	}

	public void clearAndCancelTimer() {
		YoLog.debug("TileCacheImpl", "clearCacheAndCancelTimer: items=%d", Integer.valueOf(this.tiles.size()));
		// The timer is stopped first so it does not fire after this explicit clear.
		cancelClear();
		this.tiles.clear();
	}

	public void removeMatching(TileFilter filter) {
		// ConcurrentHashMap's key iterator tolerates removal during the loop; if another thread
		// removes an entry between iteration and get, the filter receives null.
		for (String key : this.tiles.keySet()) {
			if (filter.matches(this.tiles.get(key))) {
				this.tiles.remove(key);
			}
		}
	}

	public int size() {
		return this.tiles.size();
	}

	private void onTimerFired(Event event) {
		clearAndCancelTimer();
	}
}
