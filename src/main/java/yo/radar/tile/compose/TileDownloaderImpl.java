/*
 * Turns tile requests into TileLoader tasks, runs them through a TileCallback queue and hands each
 * finished task to the listener. Tiles in flight are tracked by key so callers can skip repeat
 * requests. setLoader and setQueue must precede requestTile, and setQueue routes queue results
 * into finishRequest. Only one capabilities load runs at a time, and any callback arriving after
 * shutdown is dropped.
 */
package yo.radar.tile.compose;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.log.YoLog;
import yo.radar.tile.TileParams;
import yo.radar.tile.load.LoadTask;
import yo.radar.tile.load.TileCallback;
import yo.radar.tile.load.TileLoadTask;
import yo.radar.tile.load.TileLoader;

public class TileDownloaderImpl implements TileDownloader {
	/**
	 * Volatile so a shutdown is seen by callbacks running on other threads.
	 */
	private volatile boolean cancelled;
	private LoadTask capabilitiesRequest;
	private TileLoader loader;
	private TileRequestListener listener;
	private AtomicInteger pendingCount = new AtomicInteger();
	private Map<String, LoadTask> pending = new ConcurrentHashMap<>();
	private TileCallback queue;

	public void shutdown() {
		this.cancelled = true;
		this.listener = null;
		this.queue.cancelAll();
		this.pending.clear();
		this.pendingCount.set(0);
	}

	@Override
	public void requestTile(TileParams req) {
		TileLoadTask task = this.loader.createTask(req);
		// The key is stored before queueing because finishRequest ignores absent keys, and a task
		// could otherwise finish first. A second request for the same key replaces the stored task
		// and still raises the count.
		this.pending.put(keyOf(req), task);
		this.pendingCount.incrementAndGet();
		this.queue.add(task);
	}

	@Override
	public boolean isPending(TileParams tile) {
		return this.pending.containsKey(keyOf(tile));
	}

	@Override
	public void setListener(TileRequestListener listener) {
		this.listener = listener;
	}

	@Override
	public void loadCapabilities(final TileRepository.CapabilitiesListener listener) {
		boolean capsLoading = this.capabilitiesRequest != null;
		YoLog.debug("TileDownloaderImpl", "loadCapabilities: capsLoading=%b", Boolean.valueOf(capsLoading));
		// A caller arriving while a capabilities load is running waits for that load instead of starting a second one.
		if (capsLoading) {
			// The captured task is read in the callback because onCapabilitiesLoaded may already
			// have nulled capabilitiesRequest when it runs.
			final LoadTask running = this.capabilitiesRequest;
			running.onFinishSignal.addOnce((EventListener<Event>) event -> {
				if (!this.cancelled) {
					listener.onLoadingFinished((CapabilitiesData) running.getResult());
				}
			});
			return;
		}
		this.capabilitiesRequest = this.loader.createCapabilitiesTask();
		this.capabilitiesRequest.onFinishSignal.addOnce((EventListener<Event>) event -> onCapabilitiesLoaded(listener, event));
		this.capabilitiesRequest.start();
	}

	private void onCapabilitiesLoaded(TileRepository.CapabilitiesListener listener, Event event) {
		CapabilitiesData d = (CapabilitiesData) this.capabilitiesRequest.getResult();
		// Cleared before the cancel check, so a later loadCapabilities starts a new load instead
		// of joining a finished one.
		this.capabilitiesRequest = null;
		if (this.cancelled) {
			return;
		}
		listener.onLoadingFinished(d);
	}

	private static String keyOf(TileParams req) {
		// Layer and provider are left out, so tiles differing only in those count as one pending
		// request.
		return String.format(Locale.US, "%d_%d_%d_%s", new Object[]{Integer.valueOf(req.getTileX()), Integer.valueOf(req.getTileY()), Integer.valueOf(req.getZoom()), req.getPeriod().toString()});
	}

	public void setQueue(TileCallback queue) {
		this.queue = queue;
		this.queue.setListener(task -> onQueueResult(task));
	}

	private void onQueueResult(TileLoadTask task) {
		finishRequest(task);
	}

	/**
	 * Synchronized so completions arriving together update pending and the counter one at a time.
	 * Results after shutdown or for keys no longer pending are dropped; only cacheable tasks lower
	 * the counter, and a negative count throws.
	 */
	private synchronized void finishRequest(TileLoadTask task) {
		if (!this.cancelled) {
			String key = keyOf(task.getTile());
			if (this.pending.containsKey(key)) {
				this.pending.remove(key);
				if (task.isCacheable()) {
					this.pendingCount.decrementAndGet();
					if (this.pendingCount.get() < 0) {
						throw new RuntimeException("counter negative " + this.pendingCount.get());
					}
				}
				if (this.listener != null) {
					this.listener.onRequestFinished(task);
				}
			}
		}
	}

	public void setLoader(TileLoader loader) {
		this.loader = loader;
	}
}
