/*
 * Sends a photo to the sky detection server and decodes the reply into a bitmap, returning null
 * instead of throwing in every failure case. The call blocks, so predict must run off the main
 * thread.
 */
package yo.skyeraser.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rs.lib.DebugLog;

/**
 * Asks the sky detection server for the sky mask of a photo: the photo goes up as PNG, the mask
 * comes back as an image. No server address is built in; without one (serverUrl null) or on any
 * failure predict returns null, and the caller offers a retry.
 */
public class SkyEraserWebService {
    public static String serverUrl;

    private static final MediaType PNG = MediaType.get("image/png");

    public Bitmap predict(Bitmap photo) {
        // serverUrl is a shared static; copying it once keeps the null check and the request on
        // the same value.
        String url = serverUrl;
        if (url == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        Request request = new Request.Builder().url(url).post(RequestBody.create(out.toByteArray(), PNG)).build();
        // try-with-resources closes the response and its body on every path.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            byte[] bytes = response.body().bytes();
            // decodeByteArray gives null when the reply is not an image, which reaches the caller
            // like any other failure.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            DebugLog.logSevereTagged("SkyEraserWebService", "predict: " + e);
            return null;
        }
    }
}
