/*
 * Routes work onto a GLSurfaceView's render thread. Each queueEvent overload wraps its argument as
 * a Function0, then as an InvokeRunnable, and passes it to GLSurfaceView.queueEvent. Once clear
 * has dropped the view, new work is refused and reported through DebugLog.analyticsAssert2.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.DebugLog;
import rs.lib.thread.TimedDispatcher;
import rs.lib.util.Utils;
import rs.lib.core.RsRunnable;

public final class GLSurfaceViewThreadController extends TimedDispatcher {
    private GLSurfaceView myView;
    public GLSurfaceViewThreadController(GLSurfaceView view) {
        myView = view;
        DebugLog.logDebug("GLSurfaceViewThreadController()");
    }

    @Override
    public void clear() {
        DebugLog.logDebug("GLSurfaceViewThreadController.dispose()");
        // The view is nulled before super.clear so that any later queueEvent takes the reporting
        // branch instead of reaching a released view.
        this.myView = null;
        super.clear();
    }

    @Override
    public void queueEvent(Function0<Unit> lambda) {
        if (myView == null) {
            // The RuntimeException is never thrown; it only captures the caller's stack for the
            // report, and the event itself is dropped.
            DebugLog.analyticsAssert2("GLSurfaceViewThreadController.queueEvent(), myView is null", Utils.stackTraceToString(new RuntimeException()));
        } else {
            Function0 wrapper = new SurfaceFunctionLambda(lambda);

            this.myView.queueEvent(new InvokeRunnable(wrapper));
        }
    }

    @Override
    public void queueEvent(RsRunnable runnable) {
        if (this.myView == null) {
            DebugLog.analyticsAssert2("GLSurfaceViewThreadController.queueEvent(), myView is null", Utils.stackTraceToString(new RuntimeException()));
        } else {
            Function0 wrapper = new SurfaceRunnableLambda(runnable);

            this.myView.queueEvent(new InvokeRunnable(wrapper));
        }
    }
}
