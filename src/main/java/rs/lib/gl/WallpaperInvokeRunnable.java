/*
 * Runs a Function0 as a Runnable; the RsRunnable path reaches the wallpaper engine queue through
 * this class.
 */
package rs.lib.gl;

import kotlin.jvm.functions.Function0;

final class WallpaperInvokeRunnable implements Runnable {
    private final Function0 function;

    @Override
    public final void run() {
        this.function.invoke();
    }

    WallpaperInvokeRunnable(Function0 function) {
        super();
        this.function = function;
    }
}
