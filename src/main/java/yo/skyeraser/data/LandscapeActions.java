/*
 * Contract the sky eraser fragments use to reach their host. getPhotoData reads the current photo,
 * and requestPhotoData delivers it later through PhotoDataCallback. save takes a
 * LandscapeFileResolver.OnAcceptListener as its callback.
 */
package yo.skyeraser.data;

import yo.skyeraser.core.LandscapeFileResolver;
import yo.skyeraser.core.PhotoData;

/**
 * What the sky eraser fragments do with the edited photo through their host: load it, and save it
 * as a landscape.
 */
public interface LandscapeActions {
    interface PhotoDataCallback {
        void onPhotoDataReady(PhotoData photoData);
    }

    PhotoData getPhotoData();

    void requestPhotoData(int requestId, boolean canSave, PhotoDataCallback callback);

    LandscapeFileResolver getFileResolver();

    void save(LandscapeFileResolver.OnAcceptListener callback);
}
