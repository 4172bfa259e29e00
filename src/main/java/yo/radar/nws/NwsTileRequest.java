/*
 * Loads one radar tile image over HTTP as a TileLoadTask. execute builds the URL from the tile's
 * x, y, zoom and period start and end, and fetches it as a Bitmap on the task's executor. On
 * success it encodes the bitmap back to PNG bytes, stores them as the result and counts the load.
 * On failure it marks the task failed; either way it finishes the task and then notifies the
 * listener.
 */
package yo.radar.nws;

import android.graphics.Bitmap;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;

import java.io.ByteArrayOutputStream;

import yo.radar.log.YoLog;
import yo.radar.tile.TileParams;
import yo.radar.tile.geo.TileUrls;
import yo.radar.tile.load.LoadTask;
import yo.radar.tile.load.TileLoadTask;

public class NwsTileRequest extends TileLoadTask {

    public NwsTileRequest(TileParams p) {
        super(p);
    }

    @Override
    public void execute() {
        YoLog.debug("YoRadar::NWSTileRequest", "execute: %s", tile);

        // The request runs on the task's own executor, so the callbacks below run there too.
        AndroidNetworking.get(buildUrl())
                .setExecutor(getExecutor())
                .build()
                .getAsBitmap(new BitmapRequestListener() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG is lossless, so the 70 quality argument has no effect on the stored
                        // bytes.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 70, bos);

                        final byte[] data = bos.toByteArray();

                        setResult(data);
                        setSuccess(true);
                        setFinished(true);

                        // Only successful loads increment the counter shared by load tasks.
                        LoadTask.counter.incrementAndGet();
                        listener.notifyListener(null);
                    }

                    @Override
                    public void onError(ANError error) {
                        // getErrorCode() is logged as the response code.
                        YoLog.debug("YoRadar::NWSTileRequest", "onError: response code=%d, request=%s", error.getErrorCode(), getTile());
                        // No result is set on error, so whatever result the task held before is
                        // left as it was.
                        setSuccess(false);
                        setFinished(true);

                        listener.notifyListener(null);
                    }
                });
    }

    /**
     * Both ends of the period go into the URL, unlike the Foreca request, which uses only the
     * start.
     */
    public String buildUrl() {
        return TileUrls.buildUrl(
                tile.getTileX(),
                tile.getTileY(),
                tile.getZoom(),
                tile.getPeriod().getStartMillis(),
                tile.getPeriod().getEndMillis()
        );
    }
}
