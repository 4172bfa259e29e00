/*
 * Builds the speech recognition intent and checks it with PackageUtils, so the availability check
 * tests the very intent that will be launched.
 */
package rs.lib.android.util;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

public class SpeechRecognitionUtils {
    public static boolean isAvailable(Context context) {
        // Every call builds a new intent; nothing is cached, so a recognizer installed later is
        // found.
        return PackageUtils.canResolve(context, createRecognizerIntent());
    }

    /**
     * Free-form speech; the recognised text comes back in the result's
     * RecognizerIntent.EXTRA_RESULTS.
     */
    public static Intent createRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }
}
