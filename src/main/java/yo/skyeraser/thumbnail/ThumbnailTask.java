/*
 * setLandscapeInfo and setStorage must be called before execute, since doInBackground reads both.
 * A thumbnail file that already exists is returned as is; otherwise LandscapeThumbnailHelper
 * builds one from the uri and size in params. Both signals fire from onPostExecute, on the main
 * thread.
 */
package yo.skyeraser.thumbnail;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

import rs.lib.signal.Signal;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.LandscapeFileResolver;

/**
 * Makes the thumbnail file of a landscape in the background. Params: landscape uri, width, height.
 * onFileReady gets the file when there is one; onFinished is dispatched in every case.
 */
public class ThumbnailTask extends AsyncTask<String, Void, File> {
    public final Signal<File> onFileReady = new Signal<>();
    public final Signal<Object> onFinished = new Signal<>();

    private LandscapeInfo landscapeInfo;
    private LandscapeFileResolver storage;

    public void setLandscapeInfo(LandscapeInfo landscapeInfo) {
        this.landscapeInfo = landscapeInfo;
    }

    public void setStorage(LandscapeFileResolver storage) {
        this.storage = storage;
    }

    @Override
    protected File doInBackground(String... params) {
        File file = storage.thumbnailFile(landscapeInfo);
        if (file.exists()) {
            return file;
        }
        LandscapeThumbnailHelper helper = new LandscapeThumbnailHelper(landscapeInfo.getId());
        // params[1] and params[2] are parsed as decimal ints, so they must hold plain numbers.
        return helper.createThumbnail(Uri.parse(params[0]), landscapeInfo, Integer.parseInt(params[1]), Integer.parseInt(params[2]));
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            onFileReady.dispatch(file);
        }
        // Fires even when file is null, so it marks the end of every run.
        onFinished.dispatch(file);
    }
}
