/*
 * Lets an RsRunnable take the Function0 path: invoke delegates to runWrapped, which calls the held
 * runnable's run on whichever thread invokes it.
 */
package rs.lib.gl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.core.RsRunnable;

/**
 * Adapts a RsRunnable to Function0 for WallpaperInvokeRunnable. Always yields Unit.
 */
final class WallpaperRunnableLambda extends Lambda implements Function0 {
    final RsRunnable runnable;

    @Override
    public Object invoke() {
        this.runWrapped();
        return Unit.INSTANCE;
    }

    public final void runWrapped() {
        this.runnable.run();
    }

    WallpaperRunnableLambda(RsRunnable runnable) {
        // super(0) sets the Kotlin Lambda arity to zero, matching Function0.
        super(0);
        this.runnable = runnable;
    }
}
