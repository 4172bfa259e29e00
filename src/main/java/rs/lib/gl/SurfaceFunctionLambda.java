/*
 * Wraps a Function0 in another Function0 that calls it, drops its result and returns
 * Unit.INSTANCE. super(0) gives the Kotlin Lambda an arity of zero.
 */
package rs.lib.gl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SurfaceFunctionLambda extends Lambda implements Function0 {
    final Function0 lambda;

    @Override
    public Object invoke() {
        this.invokeWrapped();
        return Unit.INSTANCE;
    }

    public final void invokeWrapped() {
        this.lambda.invoke();
    }

    SurfaceFunctionLambda(Function0 lambda) {
        super(0);
        this.lambda = lambda;
    }
}
