package rs.lib.gl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.util3.Runnable_2;

/**
 * Adapts a Runnable_2 to Function0 for WallpaperInvokeRunnable. Always yields Unit.
 */
final class WallpaperRunnableLambda extends Lambda implements Function0 {
    final Runnable_2 runnable;

    @Override
    public Object invoke() {
        this.runWrapped();
        return Unit.INSTANCE;
    }

    public final void runWrapped() {
        this.runnable.run();
    }

    WallpaperRunnableLambda(Runnable_2 runnable) {
        super(0);
        this.runnable = runnable;
    }
}
