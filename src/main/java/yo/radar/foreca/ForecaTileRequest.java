/*
 * Loads one Foreca radar tile as a TileLoadTask. execute hands the work to the task's executor,
 * where requestTile asks the ForecaWebClient for the bytes of this tile's x, y, zoom, tile id and
 * period start. It then stores the bytes as the result and notifies the listener. setWebClient
 * must be called before execute, because requestTile uses the client with no null check.
 */
package yo.radar.foreca;

import yo.radar.foreca.client.ForecaWebClient;
import yo.radar.tile.TileParams;
import yo.radar.tile.load.TileLoadTask;
import yo.skyeraser.log.BackgroundRunner;

public class ForecaTileRequest extends TileLoadTask {

    private static volatile int requestCounter;

    private ForecaWebClient webClient;
    /**
     * Sent as the {id} path segment of the tile URL; it stays 1 until setTileId is called.
     */
    private int tileId = 1;
    private boolean retryEnabled = false;
    private boolean slowMode = false;

    public ForecaTileRequest(TileParams p) {
        super(p);
    }

    @Override
    public void execute() {
        if (retryEnabled) {
            requestCounter++;

            if (requestCounter % 2 == 0) {
                getExecutor().execute(this::requestDelayed);
                return;
            }
        }

        getExecutor().execute(this::requestTile);
    }

    private void requestDelayed() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        setSuccess(false);
        setFinished(true);

        listener.notifyListener(null);
    }

    private void requestTile() {
        if (slowMode) {
            BackgroundRunner.sleep(10000);
        }
        final byte[] data = webClient.getTile(tile.getTileX(), tile.getTileY(), tile.getZoom(), tileId, tile.getPeriod().getStartMillis());
        setResult(data);
        // The web client returns an empty array for HTTP 400 and null for other failures, so both
        // count as failure here.
        setSuccess(data != null && data.length > 0);

        // counter is shared by load tasks and counts successful loads only.
        if (isSuccess()) counter.incrementAndGet();

        // The result, success and finished flags are all set before the listener is notified.
        setFinished(true);

        listener.notifyListener(null);
    }

    public void setWebClient(ForecaWebClient webClient) {
        this.webClient = webClient;
    }

    public void setTileId(int tileId) {
        this.tileId = tileId;
    }
}
