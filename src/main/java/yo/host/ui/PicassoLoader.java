/*
 * Loads an image from a path or URL into an ImageView with Picasso, scaled to fit the view. The
 * given resource is shown until the image arrives, and success or failure is only logged.
 */
package yo.host.ui;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;

public class PicassoLoader {
    public static void loadImage(Context context, String path, int placeholderId, ImageView imageView) {
        Picasso picasso = Picasso.get();
        boolean debug = DebugFlags.picassoLog;
        picasso.load(path).fit().placeholder(placeholderId).into(imageView, new Callback() {
            public void onSuccess() {
                DebugLog.logDebug("loadWithPicasso(), onSuccess()");
            }

            public void onError(Exception e) {
                DebugLog.logSevere("loadWithPicasso(), image loading, onError()");
            }
        });
    }
}
