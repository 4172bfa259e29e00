/*
 * Creates a LandscapeFileResolver from the given context and holds it, so code outside the editor
 * can reach the sky eraser's file locations.
 */
package yo.skyeraser.core;

import android.content.Context;

/**
 * What the sky eraser works with outside the editor: where its landscape files and thumbnails are.
 */
public class EraserEnvironment {
    private final LandscapeFileResolver storage;

    public EraserEnvironment(Context context) {
        storage = new LandscapeFileResolver(context);
    }

    public LandscapeFileResolver getStorage() {
        return storage;
    }
}
