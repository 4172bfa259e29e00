/*
 * Adapts a Kotlin Function0 to Runnable for GLSurfaceView.queueEvent and discards the invoke
 * result.
 */
package rs.lib.gl;

import kotlin.jvm.functions.Function0;

final class InvokeRunnable implements Runnable {
    private final Function0 function;

    @Override
    public final void run() {
        this.function.invoke();
    }

    InvokeRunnable(Function0 function) {
        super();
        this.function = function;
    }
}
