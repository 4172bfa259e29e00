/*
 * Creates load tasks for tiles and for the capabilities data, choosing the request type by the
 * tile's provider. One ForecaWebClient is shared by every Foreca tile task and by the capabilities
 * task. setCallback must run before createCapabilitiesTask, which reads its executor, and
 * setHandler must run before that task finishes, since it posts its notification through the
 * handler.
 */
package yo.radar.tile.load;

import android.os.Handler;

import rs.lib.util3.DebugFlags;
import yo.radar.foreca.ForecaTileRequest;
import yo.radar.foreca.client.ForecaWebClient;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.nws.NwsTileRequest;
import yo.radar.tile.ForecaProduct;
import yo.radar.tile.TileParams;

public class TileLoader {
    private final ForecaWebClient capabilities = new ForecaWebClient();
    private TileCallback callback;
    private Handler handler;

    public TileLoadTask createTask(TileParams tile) {
        ForecaProduct product = tile.getLayer();
        // The task gets its own copy of the params, so later changes to the caller's instance do
        // not reach it.
        TileParams copy = new TileParams(tile);
        TileLoadTask task;
        // Provider id 1 gets a Foreca request with the shared client and the product's layer id;
        // any other provider gets an NWS request.
        if (product.getProvider().getId() == 1) {
            ForecaTileRequest request = new ForecaTileRequest(copy);
            task = request;
            request.setWebClient(capabilities);
            request.setTileId(product.getLayerId());
        } else {
            task = new NwsTileRequest(copy);
        }
        task.setProduct(product);
        return task;
    }

    public LoadTask createCapabilitiesTask() {
        LoadTask task = new LoadTask() {
            @Override
            public void start() {
                getExecutor().execute(() -> loadCapabilities());
            }

            private void loadCapabilities() {
                boolean debug = DebugFlags.enabled;
                CapabilitiesData cap = capabilities.getCapabilities();
                // The result and flags are set before the notification is posted, so the listener
                // sees a finished task; null capabilities mean failure.
                setResult(cap);
                setSuccess(cap != null);
                setFinished(true);
                handler.post(() -> listener.notifyListener(null));
            }
        };
        task.setExecutor(this.callback.getExecutor());
        return task;
    }

    public void setCallback(TileCallback callback) {
        this.callback = callback;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
