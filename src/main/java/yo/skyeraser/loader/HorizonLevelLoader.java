/*
 * Runs the horizon search on a loader thread as soon as loading starts, and setPhotoSource must be
 * called first. The result is both written into the default view's manifest and returned as an
 * Integer.
 */
package yo.skyeraser.loader;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.PhotoData;

/**
 * Finds the horizon of a photo whose sky is erased and stores it in the landscape's default view,
 * in the real photo's pixels: the lowest row of the mask that is at least half sky. Without a
 * mask, or with no such row, the middle of the photo is taken.
 */
public class HorizonLevelLoader extends AsyncTaskLoader<Object> {
    private PhotoData photoData;

    public HorizonLevelLoader(Context context) {
        super(context);
    }

    public void setPhotoSource(PhotoData photoData) {
        this.photoData = photoData;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        Bitmap photo = photoData.thumbnail;
        int sampleSize = Math.max(1, photoData.sampleSize);
        // Fallback level: half the thumbnail height in whole pixels, then scaled up. A 601 px
        // thumbnail with sample size 4 gives 300 * 4 = 1200.
        int level = photo.getHeight() / 2 * sampleSize;
        Bitmap mask = photoData.fullBitmap;
        if (mask != null && !mask.isRecycled()) {
            int w = mask.getWidth();
            int[] row = new int[w];
            // Scanning from the bottom up makes the first qualifying row the lowest one.
            for (int y = mask.getHeight() - 1; y >= 0; y--) {
                mask.getPixels(row, 0, w, 0, y, w, 1);
                int sky = 0;
                for (int pixel : row) {
                    // Any pixel with non-zero alpha counts as sky.
                    if ((pixel >>> 24) != 0) {
                        sky++;
                    }
                }
                // At least half the row must be sky: a 400 px wide row needs 200 sky pixels.
                if (sky * 2 >= w) {
                    // The bottom edge of that row (y + 1) is mapped from mask rows to thumbnail
                    // rows, then to real pixels. Row 899 in a 1200 row mask over a 600 px
                    // thumbnail with sample size 4 gives round(900 * 0.5) * 4 = 1800.
                    level = Math.round((y + 1) * (float) photo.getHeight() / mask.getHeight()) * sampleSize;
                    break;
                }
            }
        }
        LandscapeViewManifest view = photoData.landscapeInfo.getManifest().getDefaultView();
        view.setHorizonLevel(level);
        return level;
    }
}
