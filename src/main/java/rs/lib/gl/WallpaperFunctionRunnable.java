/*
 * Runs a Function0 as a Runnable for the wallpaper engine queue and discards whatever invoke
 * returns.
 */
package rs.lib.gl;

import kotlin.jvm.functions.Function0;

final class WallpaperFunctionRunnable implements Runnable {
    final Function0 lambda;

    @Override
    public final void run() {
        this.lambda.invoke();
    }

    WallpaperFunctionRunnable(Function0 lambda) {
        super();
        this.lambda = lambda;
    }
}
