/*
 * Decides what to show for each tile and what to download, drawing on three sources. These are
 * cached tiles, tiles upsampled by the TileGenerator from a loaded lower-zoom ancestor, and tiles
 * stitched from subtiles at the layer's minimum zoom. getTile answers at once with the best data
 * available and stores a loading tile while downloads run. handleDownloaded stores each finished
 * download and completes the waiting tiles it unblocks, reporting them through the TileListener.
 * Capabilities must be loaded before getTile, since its zoom checks read them.
 */
package yo.radar.tile.compose;

import java.util.ArrayList;
import java.util.List;

import rs.lib.collect.ListUtils;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.log.YoLog;
import yo.radar.tile.TileParams;
import yo.radar.tile.load.TileLoadTask;

public class TileRepository {
	private int baseZoom;
	private CapabilitiesData capabilities;
	private TileCache tileCache;
	private int counter;
	private boolean debug;
	private TileDownloader downloader;
	private boolean disposed;
	private boolean enabled;
	/**
	 * Base-zoom ancestor being downloaded, mapped to the deeper tiles to upsample from it.
	 */
	private TileDependencies pendingParents;
	/**
	 * Tile below the minimum zoom, mapped to the subtiles downloaded to stitch it.
	 */
	private TileDependencies pendingSubtiles;
	private TileGenerator tileGenerator;
	private TileListener listener;
	private byte[] loadingTile;
	private int maxZoom;
	private byte[] missingTile;
	private boolean simulateErrors;
	private boolean throttled;

	public interface CapabilitiesListener {
		void onLoadingFinished(CapabilitiesData capabilitiesData);
	}

	public TileRepository() {
		this.pendingParents = new TileDependencies();
		this.pendingSubtiles = new TileDependencies();
		this.baseZoom = 4;
		this.maxZoom = 9;
		this.debug = YoLog.debug;
		this.simulateErrors = false;
		this.throttled = false;
		this.enabled = true;
	}

	/**
	 * Goes through getTile, so a miss can still queue downloads and count toward throttling; the
	 * listener fires only for a loaded tile whose high-res flag matches.
	 */
	public void requestCachedTile(TileParams params, TileListener listener) {
		TileData data = getTile(params);
		if (data != null && data.state == 2 && params.isHighRes() == data.tile.isHighRes()) {
			listener.onTileReady(data);
		}
	}

	public TileData getTile(TileParams params) {
		synchronized (this) {
			TileData thisTileData;
			boolean wouldUpSample = false;
			// when throttled, every second request gets the missing tile
			if (this.throttled) {
				// Example: calls one, three and five pass with counter 1, while calls two and four
				// reset it to 0 and get the missing tile.
				this.counter++;
				if (this.counter % 2 == 0) {
					this.counter = 0;
					TileData tileData = new TileData(params, 3, this.missingTile);
					return tileData;
				}
			}
			if (hasValidTile(params)) {
				TileData tile = this.tileCache.get(params);
				return tile;
			}
			TileParams cachedParent = findCachedParent(params);
			if (cachedParent != null) {
				wouldUpSample = true;
			}
			thisTileData = this.tileCache.get(params);
			TileData generated;
			// A cached placeholder with no loaded ancestor is returned as is, so a failed tile is
			// not requested again here.
			if (thisTileData == null || !thisTileData.isPlaceholder() || wouldUpSample) {
				boolean needsDownload;
				// An ancestor replaces the download unless high-res data was asked for. Example: a
				// plain zoom 6 tile with a loaded zoom 4 ancestor needs none, though missing
				// subtiles below can still force one.
				if (!wouldUpSample || params.isHighRes()) {
					needsDownload = true;
				} else {
					needsDownload = false;
				}
				// At or above the minimum zoom no stitching is tried, and the cached entry,
				// possibly null, is the starting point.
				if (isAtMinZoom(params)) {
					generated = thisTileData;
				} else {
					generated = composeFromSubtiles(params);
					if (generated == null) {
						needsDownload = true;
					} else {
						needsDownload = false;
						// params is the caller's object, and marking it high-res also skips the
						// upsampling step below.
						params.setHighRes(true);
						storeTile(generated);
					}
				}
				if (wouldUpSample && !params.isHighRes()) {
					generated = generateZoomedTile(params, cachedParent);
				}
				if (needsDownload) {
					queueDownload(params);
					if (generated == null) {
						generated = new TileData(params, 1, this.loadingTile);
					}
					// Only an empty or placeholder slot is filled, so a loaded or requested entry
					// is not overwritten.
					TileData thisTile = this.tileCache.get(generated.tile);
					if (thisTile == null || thisTile.isPlaceholder()) {
						storeTile(generated);
					}
				}
				// When throttled, a loaded result is swapped for the missing tile in what the
				// caller receives.
				if (!this.throttled || generated == null || !generated.isLoaded()) {
					return generated;
				}
				generated = new TileData(params, 3, this.missingTile);
				return generated;
			}
			return thisTileData;
		}
	}

	/**
	 * Returns null at the first absent or unloaded subtile; otherwise all are stitched in
	 * getSubtiles order into a loaded tile.
	 */
	private TileData composeFromSubtiles(TileParams highRes) {
		boolean allSubsLoaded = true;
		List<TileParams> subtiles = getSubtiles(highRes);
		List<TileData> processQueue = new ArrayList<>(subtiles.size());
		for (int i = 0; i < subtiles.size(); i++) {
			TileData subData = this.tileCache.get(subtiles.get(i));
			if (subData == null || !subData.isLoaded() || subData.isPlaceholder()) {
				allSubsLoaded = false;
				break;
			}
			processQueue.add(subData);
		}
		if (!allSubsLoaded) {
			return null;
		}
		byte[] tData = TileProcessor.stitch(processQueue);
		YoLog.debug("YoRadar::TileRepository", "getHigherResTileData: creating tile %s", highRes);
		return new TileData(highRes, tData);
	}

	private TileData generateZoomedTile(TileParams thisTile, TileParams parent) {
		TileData parentData = this.tileCache.get(parent);
		TileData thisTileData;
		// A generated tile is stored at once; an unloaded ancestor yields a missing tile that is
		// not stored.
		if (parentData.isLoaded()) {
			YoLog.debug("YoRadar::TileRepository", "getTile: generating tile for: %s", thisTile);
			thisTileData = this.tileGenerator.generateTile(thisTile, parentData);
			storeTile(thisTileData);
		} else {
			thisTileData = new TileData(thisTile, 3, this.missingTile);
		}
		if (thisTileData == null) {
			YoLog.warning("YoRadar::TileRepository", "getTile: problem creating zoomed tile %s for %s", thisTile);
		}
		return thisTileData;
	}

	private void queueDownload(TileParams thisTile) {
		TileParams downloadParam;
		// High-res tiles and those at or below the base zoom are fetched directly. Deeper tiles
		// fetch their base-zoom ancestor and wait in pendingParents, so with base zoom 4 a zoom 7
		// tile queues its zoom 4 ancestor.
		if (thisTile.isHighRes() || thisTile.getZoom() <= this.baseZoom) {
			downloadParam = thisTile;
		} else {
			// The listener is called without a null check, so setListener must precede getTile.
			this.listener.onTileRequested(thisTile);
			TileParams parent = baseAncestor(thisTile);
			this.pendingParents.addDependent(parent, thisTile);
			downloadParam = parent;
		}
		// If that download is already pending, nothing is requested, not even subtiles.
		if (!this.downloader.isPending(downloadParam)) {
			List<TileParams> requesting = new ArrayList<>();
			requesting.add(downloadParam);
			// Below the minimum zoom the list is cleared, so neither the tile nor its ancestor is
			// fetched. Instead each unloaded, non-pending subtile is flagged high-res, requested
			// and recorded under this tile.
			if (!isAtMinZoom(thisTile)) {
				requesting.clear();
				this.listener.onTileRequested(thisTile);
				List<TileParams> children = getSubtiles(thisTile);
				for (int i = 0; i < children.size(); i++) {
					TileParams childParam = children.get(i);
					childParam.setHighRes(true);
					TileData childData = this.tileCache.get(childParam);
					if ((childData == null || !childData.isLoaded()) && !this.downloader.isPending(childParam)) {
						requesting.add(childParam);
						this.pendingSubtiles.addDependent(thisTile, childParam);
					}
				}
			}
			for (TileParams req : requesting) {
				YoLog.debug("YoRadar::TileRepository", "downloadTile: %s", req);
				this.listener.onTileRequested(req);
				this.downloader.requestTile(req);
			}
		}
	}

	private boolean isAtMinZoom(TileParams thisTile) {
		// With minZoom 5, zoom 5 gives true and zoom 4 false.
		return this.capabilities.getImageData(thisTile.getLayer().getLayerId()).extent.minZoom <= thisTile.getZoom();
	}

	private boolean hasValidTile(TileParams params) {
		TileData tileData = this.tileCache.get(params);
		boolean tileValid = tileData != null && tileData.isLoaded();
		if (!tileValid) {
			return false;
		}
		// A cached high-res tile serves any request, but a cached plain tile serves only a plain
		// one.
		if (tileData.tile.isHighRes() || params.isHighRes() == tileData.tile.isHighRes()) {
			return true;
		}
		return false;
	}

	private TileParams findCachedParent(TileParams params) {
		TileParams parent = null;
		if (params == null) {
			return null;
		}
		if (params.getZoom() <= this.baseZoom) {
			return null;
		}
		// the zoom is lowered before each lookup
		int z = params.getZoom();
		// With base zoom 4 and a zoom 6 request, zooms 5, 4 and 3 are checked in turn, stopping at
		// the first loaded ancestor.
		while (z >= this.baseZoom) {
			z--;
			TileParams mightHave = this.tileGenerator.getAncestor(params, z);
			TileData data = this.tileCache.get(mightHave);
			if (data != null && data.isLoaded()) {
				parent = mightHave;
				break;
			}
		}
		return parent;
	}

	private TileParams baseAncestor(TileParams thisTile) {
		return this.tileGenerator.getAncestor(thisTile, this.baseZoom);
	}

	public void setDownloader(TileDownloader d) {
		// Clearing the old listener keeps that downloader's later results away from this
		// repository.
		if (this.downloader != null) {
			this.downloader.setListener(null);
		}
		this.downloader = d;
		if (this.downloader != null) {
			this.downloader.setListener(req -> onTileDownloaded(req));
		}
	}

	private void onTileDownloaded(TileLoadTask req) {
		handleDownloaded(req);
	}

	private void handleDownloaded(TileLoadTask req) {
		// updateDirectTile stores the download first, so notifyWaiting can read it as the parent
		// and updateWaitingSmaller sees it among subtiles.
		updateDirectTile(req);
		notifyWaiting(req);
		updateWaitingSmaller(req);
	}

	private void updateWaitingSmaller(TileLoadTask req) {
		boolean reqOk = req.isSuccess();
		byte[] data = req.getResult();
		TileParams reqParams = req.getTile();
		TileParams parent = null;
		List<TileParams> subtiles = null;
		synchronized (this) {
			parent = this.pendingSubtiles.findParent(reqParams);
			if (parent != null) {
				subtiles = this.pendingSubtiles.getDependents(parent);
			}
		}
		if (parent != null) {
			boolean placeHolder = false;
			List<TileData> processQueue = new ArrayList<>();
			boolean outstanding = false;
			for (int i = 0; i < subtiles.size(); i++) {
				TileParams p = subtiles.get(i);
				TileData subTileData = peekTile(p);
				// An absent or still requested subtile makes the parent wait. Only recorded
				// subtiles are checked, but stitching reads every getSubtiles entry from the
				// cache.
				if (subTileData == null || subTileData.isRequested()) {
					outstanding = true;
					break;
				}
				if (subTileData.isPlaceholder()) {
					placeHolder = true;
				}
				processQueue.add(subTileData);
			}
			if (!outstanding) {
				YoLog.debug("YoRadar::TileRepository", "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s", parent);
				byte[] tData = null;
				if (!placeHolder) {
					YoLog.debug("YoRadar::TileRepository", "updateWaitingSmallerZoomRequestsTileData: creating tile %s", parent);
					List<TileData> subDatas = ListUtils.map(getSubtiles(parent), new ListUtils.Mapper<TileParams, TileData>() {
						@Override
						protected TileData transform() {
							return loadTile();
						}

						protected TileData loadTile() {
							return TileRepository.this.tileCache.get(value);
						}
					});
					tData = TileProcessor.stitch(subDatas);
				}
				// If any subtile is a placeholder, createTileData yields the missing tile with
				// state 3.
				TileData tileData = createTileData(!placeHolder, tData, parent);
				parent.setHighRes(true);
				if (this.listener != null) {
					this.listener.onTileReady(tileData);
				}
				synchronized (this) {
					// Entries go only once the parent completes, so each finished subtile re-runs
					// this check.
					this.pendingSubtiles.removeDependents(parent);
				}
			}
		}
	}

	private List<TileParams> getSubtiles(TileParams highRes) {
		return TileProcessor.subdivide(highRes, this.capabilities.getImageData(highRes.getLayer().getLayerId()).extent.minZoom);
	}

	private void notifyWaiting(TileLoadTask req) {
		boolean reqOk = req.isSuccess();
		byte[] data = req.getResult();
		TileParams reqParams = req.getTile();
		List<TileParams> dependents = null;
		synchronized (this) {
			dependents = this.pendingParents.getDependents(reqParams);
		}
		if (dependents != null && !dependents.isEmpty()) {
			for (int i = 0; i < dependents.size(); i++) {
				TileParams target = dependents.get(i);
				// With null data this first yields a missing tile. On success the target entry is
				// evicted and replaced by a tile generated from the stored ancestor.
				TileData tileData = createTileData(reqOk, null, target);
				boolean hasData = data != null && data.length > 0;
				if (reqOk && hasData) {
					evictTile(target);
					TileData parentData = this.tileCache.get(reqParams);
					tileData = this.tileGenerator.generateTile(target, parentData);
					storeTile(tileData);
				}
				if (this.listener != null) {
					this.listener.onTileReady(tileData);
				}
			}
			synchronized (this) {
				this.pendingParents.removeDependents(reqParams);
			}
		}
	}

	private void updateDirectTile(TileLoadTask req) {
		boolean reqOk = req.isSuccess();
		byte[] data = req.getResult();
		TileParams reqParams = req.getTile();
		reqParams.setHighRes(true);
		TileData tileData = createTileData(reqOk, data, reqParams);
		if (this.listener != null) {
			this.listener.onTileReady(tileData);
		}
	}

	/**
	 * Success needs a successful request and non-empty data, so reqOk true with a zero-length
	 * array gives state 3. The result is stored only with non-empty bytes, and simulateErrors
	 * fails calls at an even millisecond.
	 */
	private TileData createTileData(boolean reqOk, byte[] data, TileParams reqParams) {
		byte[] responseData = data;
		boolean responseOk = reqOk;
		boolean hasData = data != null && data.length > 0;
		if (responseOk && !hasData) {
			responseOk = false;
		}
		if (!responseOk) {
			responseData = this.missingTile;
		}
		if (this.simulateErrors && System.currentTimeMillis() % 2 == 0) {
			responseData = this.missingTile;
			responseOk = false;
		}
		hasData = responseData != null && responseData.length > 0;
		TileData tileData = new TileData(reqParams, responseData);
		if (responseOk) {
			tileData.timestamp = System.currentTimeMillis();
			tileData.state = 2;
		} else {
			tileData.state = 3;
		}
		if (hasData) {
			storeTile(tileData);
		}
		return tileData;
	}

	private synchronized void storeTile(TileData tileData) {
		this.tileCache.put(tileData);
	}

	public void setLoadingTile(byte[] loadingTile) {
		this.loadingTile = loadingTile;
	}

	public void setMissingTile(byte[] missingTile) {
		this.missingTile = missingTile;
	}

	public void setListener(TileListener listener) {
		this.listener = listener;
	}

	public void setTileCache(TileCache tileCache) {
		this.tileCache = tileCache;
	}

	public void setTileGenerator(TileGenerator tileGenerator) {
		this.tileGenerator = tileGenerator;
	}

	public void loadCapabilities(CapabilitiesListener capabilitiesListener) {
		// After dispose the result is dropped, and otherwise it is stored before the caller's
		// listener runs.
		this.downloader.loadCapabilities(data -> onCapabilitiesLoaded(capabilitiesListener, data));
	}

	private void onCapabilitiesLoaded(CapabilitiesListener l, CapabilitiesData d) {
		if (!this.disposed) {
			storeCapabilities(d);
			l.onLoadingFinished(d);
		}
	}

	private void storeCapabilities(CapabilitiesData capabilityData) {
		this.capabilities = capabilityData;
	}

	public void dispose() {
		this.disposed = true;
	}

	public boolean isTileReady(TileParams thisTile) {
		TileData tileData = peekTile(thisTile);
		// Only state 2 counts, whatever the high-res flag.
		if (tileData == null || tileData.state != 2) {
			return false;
		}
		return true;
	}

	public int getBaseZoom() {
		return this.baseZoom;
	}

	public CapabilitiesData getCapabilities() {
		return this.capabilities;
	}

	public TileData peekTile(TileParams thisTile) {
		return this.tileCache.get(thisTile);
	}

	public void evictTile(TileParams params) {
		this.tileCache.remove(params);
	}
}
