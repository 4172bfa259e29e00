/*
 * Builds the intents for taking a photo and for picking an image; the caller launches them.
 */
package rs.lib.android.util;

import android.content.Intent;
import android.provider.MediaStore;

public class IntentUtils {
    public static Intent createCameraIntent() {
        // Without EXTRA_OUTPUT, the camera app returns only a small bitmap in the result's "data"
        // extra.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /**
     * Picks one image from any app that holds images.
     */
    public static Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // OPENABLE limits the choice to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
